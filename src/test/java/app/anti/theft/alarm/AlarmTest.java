/*
 * Drives the alarm flows end to end under Robolectric. Tests write stored keys through data(),
 * hand start intents to MyService with deliver, and read the overlay's state. Intents that the app
 * asks to start are taken from the shadow application with nextServiceStart and delivered by hand.
 * Meanwhile idle, press and waitFor advance the main looper, tap keypad buttons and wait on the
 * app's own timers.
 */
package app.anti.theft.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

public class AlarmTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void armedMotionPastSensitivityBringsUpCountdown() {
        // The shadow accelerometer must be added before the service starts, so that
        // getDefaultSensor finds it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking toggles the switch on, which its listener stores as KEY_MOTION "1".
        main.findViewById(R.id.m_switch_motion).performClick();
        main.findViewById(R.id.m_button_alarm).performClick();
        // Two starts are queued, one from onCreate and one from startAlarm. Both are mode None
        // with the alarm set, and the second replaces the first's pending sensor start.
        deliver(nextServiceStart());
        deliver(nextServiceStart());

        // Waiting out the prepare delay runs the scheduled sensor start.
        idle(data().getPrepareDelay() * 1000L);
        // The first reading only sets the baseline; the second raises the axis sum by 2.0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.8f}).build());
        assertFalse(overlay().isCancelled());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{2f, 0f, 9.8f}).build());

        assertTrue(overlay().isCancelled());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        // stopSensors has unregistered the service on detection.
        assertFalse(shadowOf(sensors).hasListener(MyService.instance));
    }

    @Test
    public void alarmPlaysChosenSoundAndOnlyTheRightPinDisarms() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Sound "1" is expected to play R.raw.car at 60 percent of the music stream's maximum.
        data().putString(SavedDataManager.KEY_SOUND, "1");
        data().putString(SavedDataManager.KEY_VOLUME, "60");
        data().putString(SavedDataManager.KEY_ALARM, "1");
        data().putString(SavedDataManager.KEY_ALARM_TS, "1000");

        deliver(modeIntent(AlarmAction.Settings));
        // Keys are digit buttons plus K for OK; entering a PIN on the settings screen stores it
        // and hides the overlay.
        press(overlay(), "2580K");
        assertEquals("2580", data().getString(SavedDataManager.KEY_PIN));
        assertEquals(View.GONE, overlay().getVisibility());
        deliver(modeIntent(AlarmAction.Settings));
        // Pressing OK with nothing typed leaves the stored PIN unchanged.
        press(overlay(), "K");
        assertEquals("2580", data().getString(SavedDataManager.KEY_PIN));

        deliver(modeIntent(AlarmAction.Blocked));
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        MediaPlayer player = ReflectionHelpers.getField(overlay(), "mediaPlayer");
        assertEquals(R.raw.car, shadowOf(player).getSourceResId());
        assertTrue(player.isLooping() && player.isPlaying());
        // Integer percent of the maximum: a maximum of 15 would give 15 * 60 / 100 = 9.
        int loud = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100;
        // The volume is raised on the app's own timer, so the test polls for it.
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == loud);
        assertEquals(loud, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        press(overlay(), "1111K");
        TextView title = overlay().findViewById(R.id.overlay_title);
        assertEquals(context.getString(R.string.wrong_pin), title.getText().toString());
        // A wrong PIN keeps the alarm on.
        assertEquals("1", data().getString(SavedDataManager.KEY_IS_ON_ALARM));

        press(overlay(), "2580K");
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        // The three keys are concatenated, so this passes only if every one of them is empty.
        assertEquals("", data().getString(SavedDataManager.KEY_ALARM)
                + data().getString(SavedDataManager.KEY_IS_ON_ALARM) + data().getString(SavedDataManager.KEY_ALARM_TS));
    }

    @Test
    public void countdownEndsInAlarmUnlessPinEntered() throws Exception {
        data().putString(SavedDataManager.KEY_DELAY_CANCEL, "1");
        data().putString(SavedDataManager.KEY_PIN, "77");

        deliver(modeIntent(AlarmAction.Cancel));
        press(overlay(), "77K");
        // Real time passes for the countdown's timer; after the correct PIN it must not raise the
        // alarm.
        Thread.sleep(1500);
        idle(0);
        assertEquals("", data().getString(SavedDataManager.KEY_IS_ON_ALARM));

        deliver(modeIntent(AlarmAction.Cancel));
        assertTrue(overlay().isCancelled());
        // Without a PIN, the countdown runs out and the alarm is raised.
        waitFor(() -> !overlay().isCancelled());
        assertEquals("1", data().getString(SavedDataManager.KEY_IS_ON_ALARM));
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void chargerPromptActionArmsChargerAndMotion() {
        data().putString(SavedDataManager.KEY_CHARGE, "1");
        data().putString(SavedDataManager.KEY_NOTIFICATION_CHARGE, "1");
        deliver(modeIntent(AlarmAction.None));
        // Takes any start queued so far off the list, so the later check sees the one that the
        // prompt action requests.
        nextServiceStart();

        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(0);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification prompt = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(2, prompt.actions.length);
        assertEquals(context.getString(R.string.notification_charger_and_motion), prompt.actions[1].title);

        // The second action's saved intent is run through NotificationService directly, as tapping
        // it would.
        Intent action = shadowOf(prompt.actions[1].actionIntent).getSavedIntent();
        Robolectric.buildService(NotificationService.class, action).create().startCommand(0, 1);
        assertEquals("11", data().getString(SavedDataManager.KEY_CHARGE) + data().getString(SavedDataManager.KEY_MOTION));
        assertEquals("1", data().getString(SavedDataManager.KEY_ALARM));
        assertEquals(MyService.class.getName(), nextServiceStart().getComponent().getClassName());
        // The prompt is cancelled by its notificationId.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void powerDisconnectedWhileArmedInChargerModeRaisesAlarm() {
        data().putString(SavedDataManager.KEY_CHARGE, "1");
        deliver(modeIntent(AlarmAction.None));
        nextServiceStart();
        data().putString(SavedDataManager.KEY_ALARM, "1");
        // The arming time is set one second in the past.
        data().putString(SavedDataManager.KEY_ALARM_TS, String.valueOf(AppUtils.getTimestampMillis() - 1000));

        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(0);
        Intent start = nextServiceStart();
        assertEquals(AlarmAction.Blocked, start.getSerializableExtra(MyService.EXTRA_MODE));
        deliver(start);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals("1", data().getString(SavedDataManager.KEY_IS_ON_ALARM));
    }

    @Test
    public void earphonesPromptAndUnplugAlarm() {
        data().putString(SavedDataManager.KEY_EAR_PHONES, "1");
        data().putString(SavedDataManager.KEY_NOTIFICATION_EAR_PHONES, "1");
        deliver(modeIntent(AlarmAction.None));
        nextServiceStart();

        // Headset plug with state 1 is a plug-in, which raises the earphones prompt; state 0 below
        // is an unplug.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification prompt = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.notification_earphones), prompt.actions[0].title);
        assertEquals(context.getString(R.string.notification_earphones_and_motion), prompt.actions[1].title);

        data().putString(SavedDataManager.KEY_ALARM, "1");
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        deliver(nextServiceStart());
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }
}
