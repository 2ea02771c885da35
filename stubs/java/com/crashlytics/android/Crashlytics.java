// Stand-in for the crash-reporting service (Crashlytics), which is not served: it keeps the one
// call the app makes and hands each line to the device log instead of a remote report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
