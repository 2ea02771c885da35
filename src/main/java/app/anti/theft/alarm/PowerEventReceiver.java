/*
 * Records charger connect and disconnect times and reacts to each. On connect it stores the start
 * time, clears the end time and shows the charger notification when charge mode and its
 * notification are enabled and MainActivity is not resumed. On disconnect it stores the end time
 * and starts the alarm in Blocked mode if charge mode is armed. It then cancels all of the app's
 * notifications.
 */
package app.anti.theft.alarm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_CHARGE_START_TS, String.valueOf(AppUtils.getTimestampMillis()));
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_CHARGE_END_TS, "");

            if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_CHARGE)
                    && !MainActivity.resumed
                    && SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_NOTIFICATION_CHARGE)
                ) {
                NotificationHelper.showChargerNotification(context);
            }
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            long nowTime = AppUtils.getTimestampMillis();
            long turnOnTs = SavedDataManager.getInstance().getLong(SavedDataManager.KEY_ALARM_TS);
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_CHARGE_END_TS, String.valueOf(nowTime));

            // turnOnTs > 0 requires a stored arm time, which resetOverlay clears; the alarm starts
            // only if it was armed before this moment and both the alarm and charge settings are
            // on.
            if (nowTime > turnOnTs && turnOnTs > 0
                    && SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_ALARM)
                    && SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_CHARGE)) {
                MainActivity.startAlarmServiceWithMode(context, AlarmAction.Blocked);
            }

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }
}
