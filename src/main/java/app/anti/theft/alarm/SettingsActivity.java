/*
 * Settings screen for the alarm. onCreate binds the views and installs their listeners, onResume
 * runs loadSettings to copy stored values from SavedDataManager into the widgets, and the save
 * button checks the email and then writes every widget back through saveSettings before closing.
 * Switch options are stored as the strings "1" and "0" and read back with getBoolean. While the
 * motion panel is open, the activity listens to the accelerometer and vibrates when a reading
 * changes by more than the sensitivity chosen on the motion seek bar. In debug mode the email,
 * coordinates and reboot options are switched off and fixed delays are shown.
 */
package app.anti.theft.alarm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The activity is its own accelerometer listener, so registering and unregistering pass this; only
 * onSensorChanged does any work.
 */
@SuppressWarnings("ConstantConditions")
public class SettingsActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Every view field is bound by findViewById in onCreate and is null before that; loadSettings,
     * saveSettings and the listeners all rely on them being set.
     */
    View demoLayout;
    View scrollLayout;
    View motionLayout;
    View motionBottomLayout;
    View motionTopLayout;
    View sendEmailLayout;
    Button buyButton;
    Button cancelButton;
    Button motionDensityButton;
    Button saveButton;
    TextView percentageText;
    TextView volumeText;
    SwitchCompat chargerSwitch;
    SwitchCompat earphonesSwitch;
    SwitchCompat rebootSwitch;
    SwitchCompat sendEmailSwitch;
    SwitchCompat sendCoordsSwitch;
    SwitchCompat flashlightSwitch;
    SwitchCompat vibroSwitch;
    SwitchCompat showCodeSwitch;
    Spinner soundSpinner;
    EditText cancelDelayEdit;
    EditText motionDelayEdit;
    EditText prepareDelayEdit;
    EditText emailEdit;
    EditText coordsIntervalEdit;
    SeekBar motionSeekBar;
    SeekBar volumeSeekBar;

    /**
     * Shown in the prepare-delay field only in debug mode, next to a fixed cancel delay of 30.
     */
    private final int defaultPrepareDelay = 10;
    /**
     * Set by loadSettings to match the debug-mode check.
     */
    private Boolean demoMode = false;
    /**
     * Reset in onCreate and raised the first time the save prompt appears, so the next back press
     * skips the prompt and takes the default back action, which leaves without saving.
     */
    private int backPressCount = 0;

    /**
     * Non-null only after registerSensor; unregisterSensor sets it back to null, so it also marks
     * whether a listener may be registered.
     */
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * The previous accelerometer reading. It is reset to 0 on each registration, and the lastX
     * check in onSensorChanged then skips vibration for the first new reading.
     */
    private float lastX, lastY, lastZ;

    @SuppressLint("SetTextI18n")
    private void updateMotionDensityText(String text) {
        motionDensityButton.setText(getString(R.string.settings_motion_dencity) + " " + text.replace("%", "") + "%");
    }

    @SuppressLint("SetTextI18n")
    private void updateVolumeText(String text) {
        volumeText.setText(getString(R.string.settings_volume) + " " + text);
    }

    /**
     * The button label is copied from the live percentage text, so it shows the slider value
     * before anything is saved.
     */
    private void hideMotionPanel() {
        motionLayout.setVisibility(View.GONE);
        updateMotionDensityText(percentageText.getText().toString());
        unregisterSensor();
    }

    private void showMotionPanel() {
        motionLayout.setVisibility(View.VISIBLE);
        // The sensor is looked up only after registering, so the second call registers with it
        registerSensor();
        registerSensor();
    }

    private void unregisterSensor() {
        // The null check together with the reset below makes repeated calls harmless, as onStop
        // and hideMotionPanel can both run.
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sensorManager = null;
        }
    }

    private void registerSensor() {
        // Removing any earlier registration first keeps this activity registered at most once.
        unregisterSensor();
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // With the last values at 0, the lastX != 0 test in onSensorChanged fails for the
            // first event, so vibration is skipped until a real previous reading exists.
            lastX = 0;
            lastY = 0;
            lastZ = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every widget to SavedDataManager with no validation of its own; the save button has
     * already checked the email.
     */
    private void saveSettings() {
        if (chargerSwitch.isChecked()) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_NOTIFICATION_CHARGE, "1");
        } else {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_NOTIFICATION_CHARGE, "0");
        }

        if (earphonesSwitch.isChecked()) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_NOTIFICATION_EAR_PHONES, "1");
        } else {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_NOTIFICATION_EAR_PHONES, "0");
        }

        if (rebootSwitch.isChecked()) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_REBOOT, "1");
        } else {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_REBOOT, "0");
        }

        if (sendEmailSwitch.isChecked()) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_SEND_EMAIL, "1");
        } else {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_SEND_EMAIL, "0");
        }

        // Stores "1" only when the switch is on and location permission is held; a checked switch
        // without permission is saved as "0".
        if (sendCoordsSwitch.isChecked() && AppUtils.hasLocationPermission(this)) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_SEND_COORDS, "1");
        } else {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_SEND_COORDS, "0");
        }

        if (flashlightSwitch.isChecked()) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_FLASHLIGHT_ON, "1");
        } else {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_FLASHLIGHT_ON, "0");
        }

        if (vibroSwitch.isChecked()) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_VIBRO_ON, "1");
        } else {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_VIBRO_ON, "0");
        }

        if (showCodeSwitch.isChecked()) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_SHOW_CODE, "1");
        } else {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_SHOW_CODE, "0");
        }

        // The delay, interval and email fields are stored as raw text, so an empty field is saved
        // as an empty string.
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_DELAY_MOTION, motionDelayEdit.getText().toString());
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_INTERVAL_COORDS, coordsIntervalEdit.getText().toString());
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_DELAY_CANCEL, cancelDelayEdit.getText().toString());
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_DELAY_PREPARE, prepareDelayEdit.getText().toString());
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_USER_EMAIL, emailEdit.getText().toString());
        // Seek bar progress ranges from 0 to 100 and is stored as a decimal string; the sound
        // choice is stored as the spinner's position index.
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_MOTION_DENSITY_TO_SHOW, String.valueOf(motionSeekBar.getProgress()));
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_VOLUME, String.valueOf(volumeSeekBar.getProgress()));
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_SOUND, String.valueOf(soundSpinner.getSelectedItemPosition()));
    }

    /**
     * Runs on every onResume, so coming back to the screen re-reads storage and discards unsaved
     * edits; each call also replaces the save and cancel click listeners.
     */
    private void loadSettings() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A valid email is required only when email or coordinate sending is on; otherwise
                // the settings save even if the email field is invalid or empty.
                if ((sendEmailSwitch.isChecked() || sendCoordsSwitch.isChecked())
                        && !AppUtils.isValidEmail(emailEdit.getText().toString())) {
                    AppUtils.showToastWithDuration(getString(R.string.settings_correct_email), true, Toast.LENGTH_LONG);
                } else {
                    saveSettings();
                    finish();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // setChecked triggers change listeners when the state changes; for the coordinates switch
        // below, this means the permission check can also run from here.
        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_NOTIFICATION_CHARGE)) {
            chargerSwitch.setChecked(true);
        } else {
            chargerSwitch.setChecked(false);
        }

        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_NOTIFICATION_EAR_PHONES)) {
            earphonesSwitch.setChecked(true);
        } else {
            earphonesSwitch.setChecked(false);
        }

        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_FLASHLIGHT_ON)) {
            flashlightSwitch.setChecked(true);
        } else {
            flashlightSwitch.setChecked(false);
        }

        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_VIBRO_ON)) {
            vibroSwitch.setChecked(true);
        } else {
            vibroSwitch.setChecked(false);
        }

        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_SHOW_CODE)) {
            showCodeSwitch.setChecked(true);
        } else {
            showCodeSwitch.setChecked(false);
        }

        emailEdit.setText(SavedDataManager.getInstance().getString(SavedDataManager.KEY_USER_EMAIL));
        // setProgress can fire the motion seek bar listener, which rewrites the percentage text,
        // so the stored value is written to that text again afterwards.
        motionSeekBar.setProgress(SavedDataManager.getInstance().getInt(SavedDataManager.KEY_MOTION_DENSITY_TO_SHOW));
        updateMotionDensityText(SavedDataManager.getInstance().getString(SavedDataManager.KEY_MOTION_DENSITY_TO_SHOW));
        percentageText.setText(SavedDataManager.getInstance().getString(SavedDataManager.KEY_MOTION_DENSITY_TO_SHOW) + "%");
        updateVolumeText(SavedDataManager.getInstance().getString(SavedDataManager.KEY_VOLUME) + "%");
        soundSpinner.setSelection(SavedDataManager.getInstance().getSoundIndex());

        // onStop unregisters the sensor, but the panel's visibility is kept, so an open panel
        // needs a new registration when the screen resumes.
        if (motionLayout.getVisibility() == View.VISIBLE) {
            registerSensor();
        }

        motionDelayEdit.setText(String.valueOf(SavedDataManager.getInstance().getMotionDelay()));
        coordsIntervalEdit.setText(String.valueOf(SavedDataManager.getInstance().getCoordsInterval()));
        volumeSeekBar.setEnabled(true);
        // If this changes the progress, the volume listener runs and replaces the text set above
        // with "N%" or the no-sound label.
        volumeSeekBar.setProgress(SavedDataManager.getInstance().getInt(SavedDataManager.KEY_VOLUME));

        if (!AppUtils.isDebugMode()) {
            demoLayout.setVisibility(View.GONE);
            scrollLayout.setVisibility(View.VISIBLE);
            demoMode = false;

            String email = SavedDataManager.getInstance().getString(SavedDataManager.KEY_USER_EMAIL);
            sendEmailSwitch.setEnabled(true);
            // Email sending shows as on only if an email is stored and the flag is set; a stored
            // flag with an empty email shows as off and is saved as "0".
            if (!email.isEmpty() && SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_SEND_EMAIL)) {
                sendEmailSwitch.setChecked(true);
            } else {
                sendEmailSwitch.setChecked(false);
            }

            sendCoordsSwitch.setEnabled(true);
            if (!email.isEmpty() && SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_SEND_COORDS)) {
                sendCoordsSwitch.setChecked(true);
            } else {
                sendCoordsSwitch.setChecked(false);
            }

            rebootSwitch.setEnabled(true);
            if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_REBOOT)) {
                rebootSwitch.setChecked(true);
            } else {
                rebootSwitch.setChecked(false);
            }
            prepareDelayEdit.setEnabled(true);
            cancelDelayEdit.setEnabled(true);
            prepareDelayEdit.setTextColor(getResources().getColor(android.R.color.white));
            cancelDelayEdit.setTextColor(getResources().getColor(android.R.color.white));

            prepareDelayEdit.setText(String.valueOf(SavedDataManager.getInstance().getPrepareDelay()));
            cancelDelayEdit.setText(String.valueOf(SavedDataManager.getInstance().getCancelDelay()));
        } else {
            demoLayout.setVisibility(View.VISIBLE);
            scrollLayout.setVisibility(View.VISIBLE);
            demoMode = true;

            sendEmailSwitch.setEnabled(false);
            sendEmailSwitch.setChecked(false);
            sendCoordsSwitch.setEnabled(false);
            sendCoordsSwitch.setChecked(false);
            rebootSwitch.setEnabled(false);
            rebootSwitch.setChecked(false);
            cancelDelayEdit.setEnabled(false);
            prepareDelayEdit.setEnabled(false);

            prepareDelayEdit.setText(String.valueOf(defaultPrepareDelay));
            cancelDelayEdit.setText(String.valueOf(30));
            prepareDelayEdit.setTextColor(getResources().getColor(R.color.disabled_color));
            cancelDelayEdit.setTextColor(getResources().getColor(R.color.disabled_color));
        }
    }

    private void requestLocationPermission() {
        // The coordinates flag is cleared before the request so it stays off until
        // onRequestPermissionsResult sees a grant; 34 is the request code that handler checks.
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_SEND_COORDS, "0");
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                34
        );
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Back handling runs in this order: in debug mode, leave at once; with the motion panel open,
     * only close the panel; on the first press, ask whether to save; after that, use the default
     * back action.
     */
    public void onBackPressed() {
        if (AppUtils.isDebugMode()) {
            super.onBackPressed();
            return;
        }

        if (motionLayout.getVisibility() == View.VISIBLE) {
            hideMotionPanel();
            return;
        }

        if (backPressCount <= 0) {
            backPressCount++;
            AlertDialog.Builder alert = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                    ? new AlertDialog.Builder(SettingsActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                    : new AlertDialog.Builder(SettingsActivity.this);
            alert.setTitle(getResources().getString(R.string.dialog_confirm));
            alert.setMessage(getResources().getString(R.string.dialog_save_));
            // Yes reuses the save button's handler, so an invalid email shows the toast and keeps
            // the screen open instead of saving.
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    saveButton.performClick();
                }
            });
            // No closes the screen without saving.
            alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            alert.show();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Binds the views, sets the first visibility of the panels and installs the widget listeners;
     * stored values are loaded later in onResume.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        backPressCount = 0;

        cancelButton = findViewById(R.id.s_button_cancel);
        saveButton = findViewById(R.id.s_button_save);
        buyButton = findViewById(R.id.s_button_buy);
        motionDensityButton = findViewById(R.id.s_button_motion_dencity);

        chargerSwitch = findViewById(R.id.s_tButtonCharger);
        earphonesSwitch = findViewById(R.id.s_tButtonEarphones);
        rebootSwitch = findViewById(R.id.s_tButtonReboot);
        sendEmailSwitch = findViewById(R.id.s_tButtonSendEmail);
        sendCoordsSwitch = findViewById(R.id.s_tButtonSendCoords);
        flashlightSwitch = findViewById(R.id.s_tButtonFlashlight);
        vibroSwitch = findViewById(R.id.s_tButtonVibro);
        showCodeSwitch = findViewById(R.id.s_tButtonShowCode);

        cancelDelayEdit = findViewById(R.id.s_edit_delay_cancel);
        motionDelayEdit = findViewById(R.id.s_edit_delay_motion);
        prepareDelayEdit = findViewById(R.id.s_edit_delay_prepare);
        coordsIntervalEdit = findViewById(R.id.s_edit_interval_coords);

        emailEdit = findViewById(R.id.s_edit_email);
        soundSpinner = findViewById(R.id.s_spinnerSound);

        sendEmailLayout = findViewById(R.id.s_ll_send_email);
        motionLayout = findViewById(R.id.s_ll_motion);
        motionBottomLayout = findViewById(R.id.s_ll_motion_bottom);
        motionTopLayout = findViewById(R.id.s_ll_motion_top);
        demoLayout = findViewById(R.id.s_ll_demo);
        scrollLayout = findViewById(R.id.s_ll_sv);
        scrollLayout.setVisibility(View.VISIBLE);
        demoLayout.setVisibility(View.GONE);
        motionLayout.setVisibility(View.GONE);

        percentageText = findViewById(R.id.s_textView_percentage);
        volumeText = findViewById(R.id.s_textView_volume);
        motionSeekBar = findViewById(R.id.s_seekBar_motion_);
        // Both seek bars range from 0 to 100, and that is the range saveSettings stores as a
        // string.
        motionSeekBar.setMax(100);
        motionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                percentageText.setText(String.valueOf(motionSeekBar.getProgress()) + "%");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        volumeSeekBar = findViewById(R.id.s_seekBar_volume);
        volumeSeekBar.setMax(100);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                int percent = volumeSeekBar.getProgress();
                String p = String.valueOf(percent) + "%";
                // A volume of 0 shows a fixed no-sound label; any other value shows as "N%", for
                // example "35%".
                String msg = (percent == 0) ? "Без звука" : p;
                updateVolumeText(msg);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Tapping the area above or below the motion panel closes it, which also stops the
        // accelerometer.
        motionBottomLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideMotionPanel();
            }
        });
        motionTopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideMotionPanel();
            }
        });

        motionDensityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMotionPanel();
            }
        });

        // Photo and coordinate sending are stored by saveSettings; turning coordinates on asks for
        // the location permission.
        sendCoordsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off does nothing here; the stored flag changes only when the
                // settings are saved or a permission result arrives.
                if (!isChecked) {
                    return;
                }

                // A permission request is made only when the permission is missing; when it is
                // already held, the switch simply stays on until saving.
                if (!AppUtils.hasLocationPermission(SettingsActivity.this)) {
                    requestLocationPermission();
                }
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
    }

    protected void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode != 34) return;

        // The flag is cleared first, so a cancelled request, which returns an empty result array,
        // leaves it off.
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_SEND_COORDS, "0");
        if (grantResults.length <= 0) return;

        // Only the first result is checked, which belongs to the fine-location permission in the
        // requested order.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_SEND_COORDS, "1");
        } else {
            AppUtils.showToastMessage(getResources().getString(R.string.button_permissions_camera_all));
        }
    }

    protected void onResume() {
        super.onResume();
        loadSettings();
    }

    /**
     * Each accelerometer event is compared with the previous one to give the user feedback while
     * they tune the sensitivity.
     */
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // The change in the sum of the three axes is used, not the change in vector length.
            // For example, a previous reading of (0.1, 9.7, 0.3), with a sum of 10.1, and a new
            // reading of (1.0, 9.8, 0.5), with a sum of 11.3, give a diff of 1.2; opposite changes
            // on two axes cancel out to 0.
            float diff = x + y + z - lastX - lastY - lastZ;
            // Vibrates for 30 ms when the change is larger than the threshold derived from the
            // motion slider, unless the previous x value is exactly 0, as it is right after
            // registration.
            if (Math.abs(diff) > AppUtils.getFloatPercent(motionSeekBar.getProgress()) && lastX != 0) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(30);
            }

            // The current reading always becomes the baseline, so each comparison is between two
            // consecutive events.
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }

    protected void onStop() {
        super.onStop();
        // Stops accelerometer updates while the screen is not visible; onResume registers again
        // only if the motion panel is still open.
        unregisterSensor();
    }
}
