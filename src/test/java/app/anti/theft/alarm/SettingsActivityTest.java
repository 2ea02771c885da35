/*
 * Runs SettingsActivity through Robolectric to check that Save writes the form to saved data and
 * finishes, and that a later launch loads those values back. It also checks that turning on email
 * sending without a valid address blocks saving with a toast, that the first back press asks for
 * confirmation, and that Cancel saves nothing.
 */
package app.anti.theft.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Each call builds a new activity and runs it to resumed, so a second call reads the form
     * fresh from saved data.
     */
    private static SettingsActivity launch() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void savedValuesLoadBackOnNextLaunch() {
        // Fills one control of each kind: switches, text fields, seek bars and the sound spinner.
        SettingsActivity settings = launch();
        ((SwitchCompat) settings.findViewById(R.id.s_tButtonSendEmail)).setChecked(true);
        ((SwitchCompat) settings.findViewById(R.id.s_tButtonVibro)).setChecked(true);
        ((EditText) settings.findViewById(R.id.s_edit_email)).setText("owner@mail.example");
        ((EditText) settings.findViewById(R.id.s_edit_delay_cancel)).setText("7");
        ((SeekBar) settings.findViewById(R.id.s_seekBar_volume)).setProgress(40);
        ((SeekBar) settings.findViewById(R.id.s_seekBar_motion_)).setProgress(70);
        ((Spinner) settings.findViewById(R.id.s_spinnerSound)).setSelection(4);
        settings.findViewById(R.id.s_button_save).performClick();
        // A valid save finishes the activity.
        assertTrue(settings.isFinishing());

        settings = launch();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.s_tButtonSendEmail)).isChecked());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.s_tButtonVibro)).isChecked());
        // The flashlight switch was never touched, so it must stay off after the round trip.
        assertFalse(((SwitchCompat) settings.findViewById(R.id.s_tButtonFlashlight)).isChecked());
        assertEquals("owner@mail.example", ((EditText) settings.findViewById(R.id.s_edit_email)).getText().toString());
        assertEquals("7", ((EditText) settings.findViewById(R.id.s_edit_delay_cancel)).getText().toString());
        assertEquals(40, ((SeekBar) settings.findViewById(R.id.s_seekBar_volume)).getProgress());
        assertEquals(70, ((SeekBar) settings.findViewById(R.id.s_seekBar_motion_)).getProgress());
        assertEquals(4, ((Spinner) settings.findViewById(R.id.s_spinnerSound)).getSelectedItemPosition());
        // Spinner position 4 is stored as the sound named "sirena".
        assertEquals("sirena", data().getAlarmSoundName());
    }

    @Test
    public void photoSendingWithoutValidEmailShowsToastAndStays() {
        SettingsActivity settings = launch();
        ((SwitchCompat) settings.findViewById(R.id.s_tButtonSendEmail)).setChecked(true);
        settings.findViewById(R.id.s_button_save).performClick();
        // The toast is checked only after pending main-looper work has run.
        idle(0);
        assertEquals(settings.getString(R.string.settings_correct_email), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // The failed save stores no email.
        assertEquals("", data().getString(SavedDataManager.KEY_USER_EMAIL));
    }

    @Test
    public void cancelSavesNothingAndFirstBackPressAsks() {
        data().putString(SavedDataManager.KEY_SEND_EMAIL, "1");
        // The email flag is stored and the location permissions are granted before launch, so the
        // form opens with them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsActivity settings = launch();
        settings.onBackPressed();
        assertEquals(settings.getString(R.string.dialog_confirm),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The first back press only opens the confirm dialog and keeps the activity open.
        assertFalse(settings.isFinishing());

        ((EditText) settings.findViewById(R.id.s_edit_email)).setText("owner@mail.example");
        ((SwitchCompat) settings.findViewById(R.id.s_tButtonSendCoords)).setChecked(true);
        settings.findViewById(R.id.s_button_cancel).performClick();
        assertTrue(settings.isFinishing());
        // Concatenated, both values must be empty: neither the typed email nor a cancel delay was
        // saved.
        assertEquals("", data().getString(SavedDataManager.KEY_USER_EMAIL) + data().getString(SavedDataManager.KEY_DELAY_CANCEL));
        // "1" plus an empty string: the stored email flag survives, and the coordinates switch
        // turned on in the form was not saved.
        assertEquals("1", data().getString(SavedDataManager.KEY_SEND_EMAIL) + data().getString(SavedDataManager.KEY_SEND_COORDS));
    }
}
