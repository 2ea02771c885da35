/*
 * Main screen for choosing triggers and arming. Each of the four switches writes one stored key as
 * "1" or "0", and the arm button flips the stored alarm flag through startAlarm or stopAlarm, then
 * redraws from storage. Every start of MyService goes through startAlarmServiceWithMode, which
 * passes an AlarmAction that the service reads in onStartCommand. onCreate also starts the service
 * in mode None, so it runs whether or not the alarm is armed.
 */
package app.anti.theft.alarm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

public class MainActivity extends AppCompatActivity {

    /**
     * True only between onResume and onPause of a MainActivity; the test base resets it after each
     * test.
     */
    public static boolean resumed = false;

    /**
     * Both actions go to reloadReceiver, so either one makes an open screen reload its controls
     * from storage.
     */
    public static final String reloadAction = "app.anti.theft.alarm.RELOAD";
    public static final String settingsViewAction = "app.anti.theft.alarm.SETTINGS_VIEW";

    private SwitchCompat motionSwitch;
    private SwitchCompat proximitySwitch;
    private SwitchCompat chargerSwitch;
    private SwitchCompat earphonesSwitch;
    private Button alarmButton;

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadControls();
        }
    };

    /**
     * Uses startForegroundService, which obliges MyService to call startForeground; it does so
     * first in every onStartCommand.
     */
    public static void startAlarmServiceWithMode(Context context, AlarmAction mode) {
        Intent intent = new Intent(context, MyService.class);
        intent.putExtra(MyService.EXTRA_MODE, mode);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Arms the alarm with the triggers already stored; shared by the arm button and the prompt's
     * actions.
     */
    public static void startAlarm(Context context) {
        // The flag must be stored before the service start below, because MyService schedules the
        // sensors for mode None only while this flag reads as set.
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_ALARM, "1");
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_ALARM_TS,
                String.valueOf(AppUtils.getTimestampMillis()));
        if (SavedDataManager.getInstance().getInt(SavedDataManager.KEY_FIRST_ALARM_START) == 0) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_FIRST_ALARM_START, "1");
        }
        startAlarmServiceWithMode(context, AlarmAction.None);

        // Without overlay permission the test activity is shown; NEW_TASK is needed because the
        // caller may be a service, such as NotificationService.
        if (!AppUtils.checkOverlayPermission(context)) {
            Intent overlayTest = new Intent(context, OverlayTestActivity.class);
            overlayTest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(overlayTest);
        }
    }

    private void stopAlarm() {
        // Both keys become empty strings. The service keeps running: only its sensors stop and its
        // notification is removed, and even that is skipped when no service instance exists.
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_ALARM, "");
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_ALARM_TS, "");
        if (MyService.instance != null) {
            MyService.instance.stopSensors();
            MyService.instance.stopForegroundMode();
        }
    }

    private void bindSwitch(SwitchCompat trigger, final String key) {
        trigger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked in loadControls also reaches this listener when the state changes, so
                // a reload writes the key back from the value just read.
                SavedDataManager.getInstance().putString(key, isChecked ? "1" : "0");
            }
        });
    }

    private void loadControls() {
        motionSwitch.setChecked(SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_MOTION));
        proximitySwitch.setChecked(SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_PROXIMITY));
        chargerSwitch.setChecked(SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_CHARGE));
        earphonesSwitch.setChecked(SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_EAR_PHONES));
        // The label comes from the stored flag rather than local state, so a reload broadcast also
        // corrects it after arming from a notification.
        alarmButton.setText(SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_ALARM)
                ? R.string.main_disarm : R.string.main_arm);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);

        motionSwitch = findViewById(R.id.m_switch_motion);
        proximitySwitch = findViewById(R.id.m_switch_proximity);
        chargerSwitch = findViewById(R.id.m_switch_charger);
        earphonesSwitch = findViewById(R.id.m_switch_earphones);
        alarmButton = findViewById(R.id.m_button_alarm);
        bindSwitch(motionSwitch, SavedDataManager.KEY_MOTION);
        bindSwitch(proximitySwitch, SavedDataManager.KEY_PROXIMITY);
        bindSwitch(chargerSwitch, SavedDataManager.KEY_CHARGE);
        bindSwitch(earphonesSwitch, SavedDataManager.KEY_EAR_PHONES);

        alarmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_ALARM)) {
                    stopAlarm();
                } else {
                    startAlarm(MainActivity.this);
                }
                loadControls();
            }
        });
        findViewById(R.id.m_button_pin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startAlarmServiceWithMode(MainActivity.this, AlarmAction.Settings);
            }
        });
        findViewById(R.id.m_button_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        IntentFilter filter = new IntentFilter(reloadAction);
        filter.addAction(settingsViewAction);
        registerReceiver(reloadReceiver, filter);

        // The first-run timestamp is written only while the key is still empty, so later launches
        // keep the first value.
        if ("".equals(SavedDataManager.getInstance().getString(SavedDataManager.KEY_WAS_FIRST_RUN))) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_WAS_FIRST_RUN,
                    AppUtils.getTimestampString());
        }
        // Runs on every creation; when the alarm is already armed, this also reschedules the
        // sensor start after the prepare delay.
        startAlarmServiceWithMode(this, AlarmAction.None);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        loadControls();
        // Started on every resume; per BackendTest, a successful send is not repeated on later
        // resumes.
        new IntroEmailTask().execute("");

        if (AppUtils.shouldShowPurchaseDialog()) {
            // Kept in AppUtils.dialog so that onPause can dismiss it through
            // AppUtils.dismissDialog.
            AppUtils.dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.main_trial_over)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        AppUtils.dismissDialog();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }
}
