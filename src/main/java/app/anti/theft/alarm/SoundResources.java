/*
 * Holds fixed int identifiers for the app's bundled sound names, one constant per sound, with no
 * behavior of its own.
 */
package app.anti.theft.alarm;

public final class SoundResources {

    public static final class SoundIds {
        public static final int alarm = 2131689472;
        public static final int car = 2131689473;
        public static final int notification = 2131689474;
        public static final int parohod = 2131689475;
        public static final int shop = 2131689476;
        public static final int sirena = 2131689477;
        public static final int svistok = 2131689478;
    }
}
