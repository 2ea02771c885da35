/*
 * Launches MainActivity through Robolectric and checks how it drives saved data and MyService. The
 * trigger switches and the arm button write their keys, arming starts the service and the overlay
 * test screen, and disarming clears both alarm keys. The tests also check when the trial-over
 * dialog appears on resume and when the overlay permission check passes. Service start intents are
 * read in order with nextServiceStart, and deliver hands one to a MyService whose foreground state
 * is then checked.
 */
package app.anti.theft.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app's start: Robolectric launches MainActivity as the launcher would. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void launchArmsAndDisarmsWithTheChosenTriggers() {
        // setup runs create, start and resume, and that alone must start the service in mode None
        // and store a first-run time.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AlarmAction.None, nextServiceStart().getSerializableExtra(MyService.EXTRA_MODE));
        assertTrue(data().getLong(SavedDataManager.KEY_WAS_FIRST_RUN) > 0);

        main.findViewById(R.id.m_switch_charger).performClick();
        main.findViewById(R.id.m_switch_proximity).performClick();
        // Each switch click stores its trigger as "1".
        assertEquals("1", data().getString(SavedDataManager.KEY_CHARGE));
        assertEquals("1", data().getString(SavedDataManager.KEY_PROXIMITY));

        Button alarm = main.findViewById(R.id.m_button_alarm);
        alarm.performClick();
        assertEquals("1", data().getString(SavedDataManager.KEY_ALARM));
        assertTrue(data().getLong(SavedDataManager.KEY_ALARM_TS) > 0);
        // Arming stores the flag and its time and marks the first alarm start.
        assertTrue(data().isFirstAlarmStart());
        // The arming start is handed to a MyService so that its foreground notification can be
        // checked.
        MyService service = deliver(nextServiceStart());
        assertEquals(OverlayTestActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.main_disarm), alarm.getText().toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        alarm.performClick();
        // Joining the two values checks in one assertion that disarming leaves both the alarm flag
        // and its time empty.
        assertEquals("", data().getString(SavedDataManager.KEY_ALARM) + data().getString(SavedDataManager.KEY_ALARM_TS));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(main.getString(R.string.main_arm), alarm.getText().toString());

        main.findViewById(R.id.m_button_pin).performClick();
        // The pin button goes through the service in Settings mode instead of opening an activity.
        assertEquals(AlarmAction.Settings, nextServiceStart().getSerializableExtra(MyService.EXTRA_MODE));
        main.findViewById(R.id.m_button_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trialDialogOnceRetriesAndPeriodHavePassedUnlessPurchased() {
        // One subscription period plus a minute before now, so the trial has surely run out.
        long longAgo = AppUtils.getTimestampSeconds() - Config.subscriptionPeriodSeconds - 60;
        data().putString(SavedDataManager.KEY_WAS_FIRST_RUN, String.valueOf(longAgo));
        // One launch short of retryCount: the expired trial alone must not bring up the dialog.
        data().putString(SavedDataManager.KEY_TIMES_LAUNCH, String.valueOf(Config.retryCount - 1));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        data().putString(SavedDataManager.KEY_TIMES_LAUNCH, String.valueOf(Config.retryCount));
        // Pausing and resuming reruns the check once the launch count has reached retryCount.
        main.pause().resume();
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.get().getString(R.string.main_trial_over),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        main.pause();
        // Pausing dismisses the dialog.
        assertFalse(dialog.isShowing());

        data().putString(SavedDataManager.KEY_WAS_FIRST_RUN, String.valueOf(AppUtils.getTimestampSeconds()));
        main.resume();
        // getLatestDialog still returns the dismissed dialog, so the check is that nothing is
        // showing after a fresh first-run time.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        main.pause();

        data().putString(SavedDataManager.KEY_WAS_FIRST_RUN, String.valueOf(longAgo));
        data().putString(SavedDataManager.KEY_PURCHASED, "1");
        main.resume();
        // A purchase suppresses the dialog even though the period is long over.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void overlayCheckWaitsForSecondStartAndTheTestOverlaysOk() {
        data().putString(SavedDataManager.KEY_FIRST_ALARM_START, "1");
        // A first alarm start of "1" fails the check, while "2" and "0" both pass.
        assertFalse(AppUtils.checkOverlayPermission(RuntimeEnvironment.getApplication()));
        data().putString(SavedDataManager.KEY_FIRST_ALARM_START, "2");
        assertTrue(AppUtils.checkOverlayPermission(RuntimeEnvironment.getApplication()));
        data().putString(SavedDataManager.KEY_FIRST_ALARM_START, "0");
        assertTrue(AppUtils.checkOverlayPermission(RuntimeEnvironment.getApplication()));

        OverlayTestActivity test = Robolectric.buildActivity(OverlayTestActivity.class).setup().get();
        TestOverlayView overlay = ReflectionHelpers.getField(test, "overlayView");
        assertNotNull(overlay.getParent());
        overlay.findViewById(R.id.button_ok).performClick();
        // idle(0) runs pending work before checking that the activity finishes and the overlay is
        // detached.
        idle(0);
        assertTrue(test.isFinishing());
        assertNull(overlay.getParent());

        TestOverlayView fullHeight = new TestOverlayView(RuntimeEnvironment.getApplication(), true);
        // The constructor's true flag gives a full-height overlay once it is added; it is removed
        // again afterwards.
        fullHeight.addOverlay();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, fullHeight.getLayoutParams().height);
        fullHeight.removeOverlay();
    }
}
