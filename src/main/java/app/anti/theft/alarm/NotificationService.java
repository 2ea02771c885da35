/*
 * Maps the action name onto stored trigger keys, with the two combined actions also turning on
 * motion. It then arms through MainActivity.startAlarm and cancels the prompt by its
 * notificationId extra. The service stops itself after every start, and START_NOT_STICKY means the
 * system does not recreate it with a null intent.
 */
package app.anti.theft.alarm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the actions of NotificationHelper's prompts: turns on the chosen triggers and arms.
 */
public class NotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("ACTION_CHARGER".equals(action) || "ACTION_CHARGER_AND_MOTION".equals(action)) {
                SavedDataManager.getInstance().putString(SavedDataManager.KEY_CHARGE, "1");
            }
            if ("ACTION_EARPHONES".equals(action) || "ACTION_EARPHONES_AND_MOTION".equals(action)) {
                SavedDataManager.getInstance().putString(SavedDataManager.KEY_EAR_PHONES, "1");
            }
            if ("ACTION_CHARGER_AND_MOTION".equals(action) || "ACTION_EARPHONES_AND_MOTION".equals(action)) {
                SavedDataManager.getInstance().putString(SavedDataManager.KEY_MOTION, "1");
            }

            // Arming comes after the keys are written, so the sensor start reads the new triggers.
            MainActivity.startAlarm(this);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without the extra, the id falls back to 0.
            notificationManager.cancel(intent.getIntExtra("notificationId", 0));
        }

        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
