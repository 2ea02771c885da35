/*
 * Holds app-wide settings as static fields: on/off flags, network timeouts in milliseconds, retry
 * limits, service endpoints, and trial and subscription lengths in seconds. The int and String
 * fields are not final, so any code can change them at run time and every later reader sees the
 * new value.
 */
package app.anti.theft.alarm;

public class Config {
    public static final Boolean debugEnabled = true;

    // Build-time flags
    public static final Boolean secondFlag = false;
    public static final Boolean thirdFlag = false;
    public static final Boolean fourthFlag = false;
    public static final Boolean fifthFlag = false;
    public static final Boolean sixthFlag = true;
    public static final Boolean seventhFlag = true;
    public static final Boolean eighthFlag = true;

    /**
     * The connect timeout is 5 * 1000 = 5,000 ms; the read timeout below is 2 * 60 * 1000 =
     * 120,000 ms, which is two minutes.
     */
    public static int connectTimeoutMs = 5 * 1000;
    public static int readTimeoutMs = 2 * 60 * 1000;
    public static int blinkIntervalMs = 500;
    public static int maxRetryCount = 15;
    public static int maxAttempts = 5;

    public static String feedbackUrl = "https://service.example/feedback.php";
    public static String happyUrl = "https://service.example/happy.php";
    public static String uploadUrl = "https://service.example/upload.php?mail=";
    public static String registerUrl = "https://service.example/register.php?mail=";
    /**
     * The other endpoints end in a query parameter ready for a value to be appended, but this one
     * holds brace placeholders for the email and both coordinates.
     */
    public static String gpsUrl = "https://service.example/gps.php?mail={email}&lat={lat}&lng={lng}";
    public static String purchaseUrl = "https://service.example/purchase.php?mail=";
    public static String privacyPolicyUrl = "http://service.example/privacy_policy.html";

    /**
     * 21 * 24 * 3600 = 1,814,400 seconds; the subscription period below is 30 days, or 2,592,000
     * seconds.
     */
    public static int trialPeriodSeconds = 21 * 24 * 3600;
    public static int subscriptionPeriodSeconds = 30 * 24 * 3600;
    public static int retryCount = 3;
}
