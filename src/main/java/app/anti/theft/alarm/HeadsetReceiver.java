/*
 * Reacts to headset plug broadcasts using flags stored in SavedDataManager. Plugging in shows the
 * earphones notification only when earphone guarding and its notification are both on and the main
 * screen is not resumed. Unplugging starts the alarm service in Blocked mode when both the alarm
 * and earphone guarding are on, and then clears all of the app's notifications whether or not the
 * alarm started.
 */
package app.anti.theft.alarm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        // A missing state extra reads as 0, so that broadcast is handled as an unplug.
        int state = intent.getIntExtra("state", 0);
        boolean plugged = state > 0;

        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            if (plugged) {
                if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_EAR_PHONES) && !MainActivity.resumed) {
                    if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_NOTIFICATION_EAR_PHONES)) {
                        NotificationHelper.showEarphonesNotification(context);
                    }
                }
            } else {
                if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_ALARM)) {
                    if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_EAR_PHONES)) {
                        MainActivity.startAlarmServiceWithMode(context, AlarmAction.Blocked);
                    }
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
        }
    }
}
