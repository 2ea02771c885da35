/*
 * Static helpers shared by the alarm code. They post toasts to the main thread, probe the overlay
 * permission and cache a positive result in SavedDataManager, and generate PINs. They also check
 * permissions and email addresses and build the identity values (Android ID, language, URL-encoded
 * device string) that the send tasks append to their request URLs. The only mutable state is the
 * cached overlay tester and the public dialog field that dismissDialog closes.
 */
package app.anti.theft.alarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.SecureRandom;

public class AppUtils {


    /**
     * Created on the first overlay probe that gets past the version checks and reused afterwards,
     * so it keeps the context passed on that first call.
     */
    private static TestOverlayView overlayChecker = null;

    /**
     * Reads a static int field by reflection; getInt ignores its argument for a static field. Any
     * failure, such as an unknown name or a non-int type, is printed and yields 0, so callers
     * cannot tell an absent field from one that holds 0.
     */
    public static int getStaticIntField(String fieldName, Class<?> fieldOwner) {
        try {
            Field field = fieldOwner.getDeclaredField(fieldName);
            return field.getInt(field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Computes 100 minus percent in float and truncates to int, e.g. 25 gives (75 / 100f) * 100 =
     * 75.
     */
    public static int toInvertedPercent(int percent) {
        return (int) (((100 - percent) / 100f) * 100);
    }

    /**
     * Divides the inverted value by ten, e.g. 25 becomes 75 and then 7.5f.
     */
    public static float getFloatPercent(int percent) {
        return (float) AppUtils.toInvertedPercent(percent) / 10;
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static void clearActivity(Activity activity) {
        return;
    }

    public static void logMessage(String message) {
        return;
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void showToastMessage(String message) {
        showToast(message, false);
    }

    public static void showToast(final String message, final boolean isLongMessage) {

        // A long message uses LENGTH_LONG and any other uses LENGTH_SHORT.
        showToastWithDuration(message, isLongMessage, isLongMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /**
     * Posting to the main looper lets background code such as the AsyncTasks show a toast. Only
     * duration sets the display time here; isLongMessage is not read. The application context is
     * used, so no activity is needed.
     */
    public static void showToastWithDuration(final String message, final boolean isLongMessage, final int duration) {
        try {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    Context context = MyApplication.appContext;
                    Toast.makeText(context, message, duration).show();
                }
            });
            logMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "1" saved by an earlier success makes this return true at once. Otherwise the live test
     * runs only after the stored alarm-start value reaches 2, e.g. a value of 1 returns false
     * without probing. Success is saved so later calls skip the test.
     */
    public static boolean checkOverlayPermission(Context context) {
        boolean overlayIsTested =
                SavedDataManager.getInstance().getBoolean(
                        SavedDataManager.KEY_WAS_CHECKED_OVERLAY);

        if (overlayIsTested) {
            return true;
        }

        int activateTimes = SavedDataManager
                .getInstance().getInt(
                        SavedDataManager.KEY_FIRST_ALARM_START);
        if (activateTimes >= 2) {
            if (canDrawOverlays(context)) {
                SavedDataManager.getInstance().putString(
                        SavedDataManager.KEY_WAS_CHECKED_OVERLAY, "1");
                return true;
            }
        }
        return false;
    }

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 there is no runtime overlay permission, so the answer is true without any
        // test.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (context == null) {
                return false;
            }
            // Only on API 23 exactly is the settings flag read and logged to Crashlytics, and a
            // false flag ends the check there. On later versions only the live view test decides.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                boolean canDraw = Settings.canDrawOverlays(context);
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "overlay", "v 6.0: canDraw: " + canDraw);
                if (!canDraw) {
                    return false;
                }
            }
            if (overlayChecker == null) {
                overlayChecker = new TestOverlayView(context, true);
            }
            return overlayChecker.testOverlay();
        }
    }

    /**
     * Draws four digits from SecureRandom and then prefixes the first digit again, so the result
     * has five characters, e.g. digits "3710" become "33710".
     */
    public static String generatePin() {
        SecureRandom random = new SecureRandom();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            digits.append(random.nextInt(10));
        }
        String pin = digits.toString();
        char first = pin.charAt(0);
        pin = first + pin;
        return pin;
    }

    /**
     * Returns the directory that holds the stored photo path, e.g. "/a/b/p.jpg" gives "/a/b". It
     * expects a stored path that has a parent directory.
     */
    public static File getPhotoFolder() {
        String path = SavedDataManager.getInstance().getString(
                SavedDataManager.KEY_PHOTO_PATH);
        File f = new File(path);
        return new File(f.getParent());
    }

    /**
     * Maps a sound name to the int constant of the same name on SoundResources.SoundIds; unknown
     * names give 0.
     */
    public static int getResourceId(String fieldName) {
        return getStaticIntField(fieldName, SoundResources.SoundIds.class);
    }
    /**
     * Both fine and coarse location must be granted; either one alone gives false.
     */
    public static boolean hasLocationPermission(Context context){
        int fineLocation = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Null or empty input is rejected before the platform email pattern is applied to the whole
     * string.
     */
    public final static boolean isValidEmail(String target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target)
                    .matches();
        }
    }

    /**
     * Falls back to "en" when there is no application context; otherwise the lang string resource,
     * which Android resolves for the device locale.
     */
    public static String getLanguage() {
        if (MyApplication.appContext == null) {
            return "en";
        }
        return MyApplication.appContext.getResources().getString(R.string.lang);
    }

    /**
     * The result always ends with a slash, so callers can append a file name directly.
     */
    public static String getPhotoDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                MyApplication.appContext.getPackageName() + "/";
    }

    /**
     * Joins manufacturer, model, release and the name of the VERSION_CODES field at index SDK_INT
     * in getFields order. The result is URL-encoded so it can go straight into a query string; an
     * encoding failure yields "".
     */
    public static String getDeviceInfo() {
        String device =
                android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL +
                        " " + android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION_CODES.class
                        .getFields()[android.os.Build.VERSION.SDK_INT].getName();
        try {
            device = URLEncoder.encode(device, "UTF-8");
        } catch (Exception e) {
            device = "";
        }
        return device;
    }

    public static String getTimestampString() {
        // Whole seconds since the epoch as a decimal string, the form that
        // SavedDataManager.getLong parses back.
        Long timestamp = System.currentTimeMillis() / 1000;
        return timestamp.toString();
    }

    public static long getTimestampSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns "" when the context or its resolver is missing, so URL building still gets a string.
     */
    public static String getAndroidId() {
        if (MyApplication.appContext == null ||
                MyApplication.appContext.getContentResolver() == null) {
            return "";
        }
        return Settings.Secure.getString(MyApplication.appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The dialog is due only when all three hold: not purchased, launches at least
     * Config.retryCount, and more than Config.subscriptionPeriodSeconds since the stored first-run
     * seconds. E.g. first run 1000 and now 1000 + period + 1 gives true. A missing first-run value
     * reads as 0, so the elapsed time is the whole epoch time.
     */
    public static boolean shouldShowPurchaseDialog() {
        boolean purchased = SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_PURCHASED);
        if (purchased) {
            return false;
        }
        int launches = SavedDataManager.getInstance().getInt(SavedDataManager.KEY_TIMES_LAUNCH);
        if (launches < Config.retryCount) {
            return false;
        }
        long firstRun = AppUtils.getTimestampSeconds() - SavedDataManager.getInstance().getInt(SavedDataManager.KEY_WAS_FIRST_RUN);

        if (firstRun > Config.subscriptionPeriodSeconds) {
            return true;
        }
        return false;
    }

    /**
     * Public and static so any screen can store the dialog it shows; dismissDialog closes it but
     * leaves the reference set.
     */
    public static AlertDialog dialog = null;

    public static void dismissDialog() {
        if (dialog != null) {
            try {
                // Any exception from dismiss is ignored.
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

}
