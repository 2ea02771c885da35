/*
 * Shows a full-screen system overlay that serves as the alarm lock screen. It has a PIN keypad
 * that either stores a new PIN (Settings mode) or, during an alarm, must match the stored or
 * generated PIN to stop it. showOverlay, or a finished showCancel countdown, leads to
 * onAlarmTriggered. That method adds the overlay, marks the alarm on in SavedDataManager, plays
 * looping sound after the motion delay, attaches the camera and starts MyService. While sound
 * plays, a 10 ms timer keeps reapplying volume and re-adding the overlay. resetOverlay undoes all
 * of this, and timer callbacks check the mode field, the visible flag and KEY_IS_ON_ALARM before
 * acting.
 */
package app.anti.theft.alarm;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmOverlayView extends RelativeLayout {

    protected WindowManager.LayoutParams layoutParams;
    /**
     * Starts as Settings, becomes Cancel in showCancel, Blocked in onAlarmTriggered and None after
     * resetOverlay; the OK handler treats Settings as "store PIN" and every other mode as "verify
     * PIN".
     */
    private AlarmAction mode = AlarmAction.Settings;
    private TextView titleText;
    private TextView pinCounterText;
    private TextView pinTitleText;
    private TextView pinText;
    private Context context;
    private MediaPlayer mediaPlayer;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;
    private AudioManager audioManager;
    private Button okButton;
    private Button cancelPinButton;
    private Button clearButton;
    /**
     * Set by showOverlay and cleared by resetOverlay, separate from the View visibility that
     * addOverlayView and hideOverlay manage; it blocks a second showOverlay and gates each
     * volume-lock tick.
     */
    private Boolean visible = false;
    private Timer volumeTimer = null;
    private TimerTask volumeTask = null;
    /**
     * Music-stream volume captured when the volume lock starts; -1 means none was captured, so
     * resetOverlay restores nothing.
     */
    private int savedVolume = -1;
    private Timer countdownTimer = null;
    private TimerTask countdownTask = null;
    private View pinCounterLayout;
    /**
     * Seconds counted by the countdown task on the Timer thread, reset to 0 at each
     * startCountdown.
     */
    private int elapsedSeconds = 0;
    /**
     * Copied from MainActivity.resumed when the alarm triggers; when true, stopAlarm does not
     * launch the home screen.
     */
    private Boolean skipHome = false;
    private int layoutResId;
    private SurfaceView surfaceView;
    private Button digitButton0;
    private Button digitButton1;
    private Button digitButton2;
    private Button digitButton3;
    private Button digitButton4;
    private Button digitButton5;
    private Button digitButton6;
    private Button digitButton7;
    private Button digitButton8;
    private Button digitButton9;

    public AlarmOverlayView(Context context, int layoutResId) {
        super(context);
        this.context = context;
        this.layoutResId = layoutResId;
        // Long clicks go to onLongPress, which returns false here so the event is not consumed
        // unless a subclass overrides it.
        setLongClickable(true);
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onLongPress();
            }
        });

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // These flags turn the screen on when acquired and keep it on briefly after release;
        // wakeUpAndUnlock acquires it and resetOverlay releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "AntithiefAlarm");

        // Starting detached and GONE lets the first addOverlayView pass its VISIBLE check;
        // inflation must happen here because every mode method uses the views found in findViews.
        hideOverlay();
        inflateLayout();
        setupLayoutParams();
    }

    /**
     * Read once by setupLayoutParams, so an override only takes effect at construction.
     */
    public int getLayoutGravity() {
        return Gravity.CENTER;
    }

    /**
     * Touch hooks called from onTouchEvent; empty here.
     */
    protected void onActionDown(MotionEvent event) {
    }

    protected void onActionUp(MotionEvent event) {
    }

    protected void onActionMove(MotionEvent event) {
    }

    /**
     * Called at the end of setupLayoutParams, after gravity is set, so an override can adjust
     * layoutParams before the view is first added.
     */
    protected void onLayoutParamsReady() {
    }

    /**
     * Each id must exist in the inflated layout, since listeners and visibility are set on these
     * views without null checks.
     */
    protected void findViews() {
        titleText = findViewById(R.id.overlay_title);
        pinText = findViewById(R.id.textView_pin);
        pinTitleText = findViewById(R.id.textView_pin_title);
        pinCounterText = findViewById(R.id.textView_pin_counter);
        surfaceView = findViewById(R.id.surfaceView);

        digitButton0 = findViewById(R.id.button_0);
        digitButton1 = findViewById(R.id.button_1);
        digitButton2 = findViewById(R.id.button_2);
        digitButton3 = findViewById(R.id.button_3);
        digitButton4 = findViewById(R.id.button_4);
        digitButton5 = findViewById(R.id.button_5);
        digitButton6 = findViewById(R.id.button_6);
        digitButton7 = findViewById(R.id.button_7);
        digitButton8 = findViewById(R.id.button_8);
        digitButton9 = findViewById(R.id.button_9);
        okButton = findViewById(R.id.button_ok);
        clearButton = findViewById(R.id.button_c);
        cancelPinButton = findViewById(R.id.button_cancel_pin);
        pinCounterLayout = findViewById(R.id.ll_pin_counter);

        // Appends the button's own label, so the PIN is the text shown on the keys; resetting the
        // title removes any earlier wrong-PIN message.
        View.OnClickListener onDigitClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Button digitButton = (Button) v;
                pinText.append(digitButton.getText());
                showEnterPinTitle();
            }
        };

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final String pin = pinText.getText().toString();
                // The typed value is captured in pin and the field is cleared at once; the check
                // itself runs 50 ms later on the UI thread.
                pinText.setText("");
                int animationDelayMs = 50;

                pinText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mode == AlarmAction.Settings) {
                            // An empty entry in Settings mode keeps the previous PIN but still
                            // resets the overlay.
                            if (!pin.isEmpty()) {
                                SavedDataManager.getInstance().putString(SavedDataManager.KEY_PIN, pin);
                            }
                        } else {
                            String myPin = SavedDataManager.getInstance().getString(SavedDataManager.KEY_PIN);

                            // In any non-Settings mode the entry must equal the stored PIN or
                            // AppUtils.generatePin(); on a mismatch the title shows wrong_pin and
                            // the method returns, leaving the alarm running.
                            if (!pin.equals(myPin) &&
                                    !pin.equals(AppUtils.generatePin())) {
                                titleText.setText(getResources().getString(R.string.wrong_pin));
                                return;
                            }

                            sendActionBroadcast();
                        }

                        resetOverlay();
                    }
                }, animationDelayMs);
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the last character, e.g. "1234" becomes "123"; empty text stays empty.
                String pinString = pinText.getText().toString();
                if (pinString.length() > 0) {
                    pinString = pinString.substring(0, pinString.length() - 1);
                }

                pinText.setText(pinString);
                showEnterPinTitle();
            }
        });

        cancelPinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resetOverlay();
            }
        });

        // Both start hidden; showCancel later shows only the counter.
        cancelPinButton.setVisibility(View.GONE);
        pinCounterLayout.setVisibility(View.GONE);

        digitButton0.setOnClickListener(onDigitClick);
        digitButton1.setOnClickListener(onDigitClick);
        digitButton2.setOnClickListener(onDigitClick);
        digitButton3.setOnClickListener(onDigitClick);
        digitButton4.setOnClickListener(onDigitClick);
        digitButton5.setOnClickListener(onDigitClick);
        digitButton6.setOnClickListener(onDigitClick);
        digitButton7.setOnClickListener(onDigitClick);
        digitButton8.setOnClickListener(onDigitClick);
        digitButton9.setOnClickListener(onDigitClick);
    }

    /**
     * Tears the alarm down. Alarm keys are cleared before timers stop, so any pending delayed
     * playAlarm or overlay add sees the alarm off and returns. mode is reset only near the end, so
     * stopAlarm and the volume restore still see Blocked.
     */
    protected void resetOverlay() {
        // Each UI update swallows its own exception so the rest of the teardown still runs.
        try{pinText.setText("");}catch (Exception e){};
        try{showEnterPinTitle();}catch (Exception e){};

        SavedDataManager.getInstance().putString(SavedDataManager.KEY_FIRST_ALARM_START, "2");
        hideOverlay();

        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.pause();
            mediaPlayer.reset();
        }

        stopCountdown();
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_ALARM_EMPTY, "");
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_IS_ON_ALARM_TS, "");
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_IS_ON_ALARM, "");
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_ALARM, "");
        SavedDataManager.getInstance().putString(SavedDataManager.KEY_ALARM_TS, "");
        stopVolumeLock();
        stopAlarm();

        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.pause();
            mediaPlayer.reset();
        }

        // Puts back the volume captured before the lock forced it; this depends on mode still
        // being Blocked at this point.
        if(mode == AlarmAction.Blocked
                && savedVolume != -1 && audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }

        if (MyService.instance != null) {
            MyService.instance.stopSensors();
        }

        // Clearing visible allows a later showOverlay to run, and releasing the wake lock lets the
        // screen turn off again.
        visible = false;
        mode = AlarmAction.None;
        releaseWakeLock();

        if (MyService.instance != null) {
            MyService.instance.stopForegroundMode();
        }

        Intent reload = new Intent();
        reload.setAction(MainActivity.reloadAction);

        context.sendBroadcast(reload);
    }

    /**
     * Acts only while the view is VISIBLE, then sends the same broadcast and reset as a correct
     * PIN.
     */
    protected void hideIfVisible() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        sendActionBroadcast();
        resetOverlay();
    }

    protected void showOverlay() {
        AppUtils.logDebug("camera", "show: " + (visible ? "1" : "0"));
        // A second call while the alarm is showing is ignored.
        if (visible) return;

        pinText.setText("");
        int timesLaunch = SavedDataManager.getInstance().getInt(SavedDataManager.KEY_TIMES_LAUNCH);
        // The launch counter rises by one per call until it reaches Config.retryCount + 2; e.g.
        // retryCount 3 stops it at 5.
        if (timesLaunch < Config.retryCount + 2) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_TIMES_LAUNCH, String.valueOf(++timesLaunch));
        }

        wakeUpAndUnlock();
        pinCounterLayout.setVisibility(View.GONE);
        cancelPinButton.setVisibility(View.GONE);
        visible = true;
        onAlarmTriggered();
    }

    /**
     * Ticks every 1000 ms on the Timer thread, starting immediately. With cancelDelay 3, ticks
     * show 3, 2, 1, 0, and the fourth tick, about 3 s in, triggers the alarm; with 0 the first
     * tick triggers it.
     */
    private void startCountdown() {
        stopCountdown();

        final int cancelDelay = SavedDataManager.getInstance().getCancelDelay();
        pinTitleText.setText(getResources().getString(R.string.overlay_alarm_on_in));
        pinCounterText.setText(String.valueOf(cancelDelay));

        elapsedSeconds = 0;
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run()
            {
                final int remaining = cancelDelay - elapsedSeconds;
                // TimerTask runs off the main thread, so every view change is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pinCounterText.setText(String.valueOf(remaining));
                    }
                });

                if (elapsedSeconds >= cancelDelay) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            pinCounterLayout.setVisibility(View.GONE);
                            cancelPinButton.setVisibility(View.GONE);
                        }
                    });

                    // Runs on the Timer thread and already cancels this timer itself, so the
                    // following stopCountdown only finds nulls.
                    onAlarmTriggered();
                    stopCountdown();
                } else {
                    elapsedSeconds += 1;
                }
            }
        };

        countdownTimer.scheduleAtFixedRate(countdownTask, 0, 1000);
    }

    private void showEnterPinTitle() {
        titleText.setText(getResources().getString(R.string.overlay_enter_pin));
    }

    /**
     * True only from showCancel until the countdown triggers the alarm or the overlay is reset.
     */
    public Boolean isCancelled() {
        return mode == AlarmAction.Cancel;
    }

    public boolean onLongPress() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onActionDown(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            onActionUp(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            onActionMove(event);
        }

        // Default handling still runs after the hooks, which keeps long-click detection working.
        return super.onTouchEvent(event);
    }

    private void setupLayoutParams() {
        // Android O and later require TYPE_APPLICATION_OVERLAY for app-drawn system windows; older
        // versions use TYPE_SYSTEM_ERROR.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        // Full screen and focusable; NOT_TOUCH_MODAL passes touches outside the window to windows
        // behind, and WATCH_OUTSIDE_TOUCH reports them as ACTION_OUTSIDE.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.RGBA_8888);

        layoutParams.gravity = getLayoutGravity();

        onLayoutParamsReady();
    }

    private void inflateLayout() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId, this);
        findViews();
    }

    protected int getLeftOnScreen() {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        return loc[0];
    }

    protected int getTopOnScreen() {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        return loc[1];
    }

    /**
     * Resolves the saved sound name to a raw id, using R.raw.alarm when it resolves to 0, and
     * releases any earlier player first. If creation fails twice, mediaPlayer stays null and
     * audioManager is not set, so playAlarm returns before the volume lock.
     */
    private void loadAlarmSound() {
        int rawId = AppUtils.getResourceId(SavedDataManager.getInstance().getAlarmSoundName());
        if (rawId == 0) rawId = R.raw.alarm;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = MediaPlayer.create(MyApplication.appContext, rawId);
        if (mediaPlayer == null) {
            Crashlytics.log(android.util.Log.ERROR, "media", "is null rawId: " + rawId + ", sound: " + SavedDataManager.getInstance().getAlarmSoundName());
            mediaPlayer = MediaPlayer.create(MyApplication.appContext, R.raw.alarm);
        }

        if (mediaPlayer == null) {
            Crashlytics.log(android.util.Log.ERROR, "media", "is null with R.raw.alarm");
            return;
        }

        mediaPlayer.setLooping(true);
        audioManager = (AudioManager) MyApplication.appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    private void sendActionBroadcast() {
        Intent start = new Intent();
        start.setAction(MainActivity.settingsViewAction);
        context.sendBroadcast(start);
    }

    /**
     * Both steps swallow errors; the keyguard disabled here is re-enabled in stopAlarm.
     */
    private void wakeUpAndUnlock() {
        try {
            wakeLock.acquire();
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguard.newKeyguardLock("AntithiefAlarm");
            keyguardLock.disableKeyguard();
        } catch (Exception e) {
        }
    }

    private void releaseWakeLock() {
        try {
            wakeLock.release();
        } catch (Exception e) {
        }
    }

    /**
     * mode becomes Blocked first, so isCancelled turns false and a later reset restores volume and
     * goes home.
     */
    private void onAlarmTriggered() {
        skipHome = MainActivity.resumed;
        mode = AlarmAction.Blocked;
        stopCountdown();

        // With proximity enabled the overlay is added 1 s later from a Timer; if posting fails, it
        // tries again through the main looper.
        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_PROXIMITY)) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // addOverlayOnUiThread only posts; its runnable rechecks KEY_IS_ON_ALARM,
                        // set below, and skips the add if a reset has cleared the flag.
                        addOverlayOnUiThread();
                    } catch(Exception e) {
                        Crashlytics.log(android.util.Log.ERROR, "runOnUI", e.getMessage() != null ? e.getMessage() : "");
                        new Handler(Looper.getMainLooper()).post(new Runnable(){
                            @Override
                            public void run() {
                                addOverlayOnUiThread();
                            }
                        });
                    }
                }
            }, 1000);
        } else {
            addOverlayOnUiThread();
        }

        // The start timestamp is written only when the alarm is not already on, so a repeated
        // trigger keeps the first time.
        if (!SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_IS_ON_ALARM)) {
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_IS_ON_ALARM_TS, String.valueOf(AppUtils.getTimestampMillis()));
        }

        SavedDataManager.getInstance().putString(SavedDataManager.KEY_IS_ON_ALARM, "1");

        // Delay is in seconds; e.g. 5 schedules playAlarm after 5000 ms, and playAlarm rechecks
        // the flags so a reset in between keeps it silent.
        int delay = SavedDataManager.getInstance().getMotionDelay();
        if (delay == 0) {
            playAlarm();
        } else {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    playAlarm();
                }
            }, delay * 1000);
        }

        startCamera();

        if (!MyService.isRunning) {
            Intent serviceIntent = new Intent(context, MyService.class);
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }

    private void startCamera() {
        // Skipped when KEY_ALARM_EMPTY is set.
        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_ALARM_EMPTY)) return;
        CameraController.getInstance().attachSurface(surfaceView.getRootView(), surfaceView);
    }

    private void stopAlarm() {
        try {
            CameraController.getInstance().release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sends the user to the home screen only for a Blocked alarm that began while MainActivity
        // was not resumed.
        if(mode == AlarmAction.Blocked && !skipHome) {
            try {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(home);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        skipHome = false;

        try {
            if (keyguardLock != null) keyguardLock.reenableKeyguard();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppUtils.logDebug("camera", "finishCameraActivity()");
        CameraController.getInstance().release();

    }

    private void addOverlayOnUiThread() {
        // Called from Timer threads; WindowManager changes must happen on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_IS_ON_ALARM)) {
                    return;
                }

                addOverlayView();
                if (SavedDataManager.getInstance().isFirstAlarmStart()) {
                    // The first alarm start time is written only when none is stored yet, i.e.
                    // reads as 0.
                    if (SavedDataManager.getInstance().getLong(SavedDataManager.KEY_FIRST_ALARM_START_TS) == 0) {
                        SavedDataManager.getInstance().putString(SavedDataManager.KEY_FIRST_ALARM_START_TS, AppUtils.getTimestampString());
                    }
                }
            }
        });
    }

    private void addOverlayView() {
        // The volume lock calls this every 10 ms, so the VISIBLE check makes every call after the
        // first successful add do nothing.
        if (getVisibility() == VISIBLE) return;
        if (!AppUtils.canDrawOverlays(getContext())) {
            AppUtils.showToastMessage(getContext().getString(R.string.no_alert_permission));
            return;
        }

        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // If addView throws, visibility stays GONE, so the next call tries again.
            wm.addView(this, layoutParams);
            setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    private void playAlarm() {
        // May run on a Timer after the motion delay, so both flags are rechecked before loading
        // sound.
        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_ALARM_EMPTY)) return;
        if (!SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_IS_ON_ALARM)) return;
        loadAlarmSound();

        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.start();
        startVolumeLock();
    }

    /**
     * Settings mode makes OK store the entry as the new PIN instead of checking it.
     */
    protected void showSettings() {
        pinText.setText("");
        pinCounterText.setText("");
        pinTitleText.setText("");
        mode = AlarmAction.Settings;
        addOverlayView();
    }

    /**
     * A correct PIN before the countdown ends resets everything, which also stops the countdown;
     * otherwise the countdown triggers the alarm.
     */
    protected void showCancel() {
        pinText.setText("");
        mode = AlarmAction.Cancel;
        addOverlayView();
        pinCounterLayout.setVisibility(View.VISIBLE);
        cancelPinButton.setVisibility(View.GONE);
        startCountdown();
    }

    public void hideOverlay() {
        // Without overlay permission it returns before setting GONE, leaving visibility unchanged.
        if (!AppUtils.canDrawOverlays(getContext())) {
            AppUtils.showToastMessage(getContext().getString(R.string.no_alert_permission));
            return;
        }

        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // Throws when the view is not attached; the exception is caught and visibility is
            // still set to GONE.
            wm.removeViewImmediate(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setVisibility(View.GONE);
    }

    // While the alarm runs, keeps forcing the volume, the overlay and closing system dialogs
    private void startVolumeLock() {
        // audioManager is set by loadAlarmSound, which playAlarm always calls before this.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        stopVolumeLock();
        volumeTimer = new Timer();
        volumeTask = new TimerTask() {
            public void run() {
                // Each 10 ms tick stops acting once the alarm flag is cleared or visible is false.
                if(!SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_IS_ON_ALARM)) return;
                if(!visible) return;
                if (audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume(), 0);

                addOverlayOnUiThread();
                try {
                    Intent closeDialogIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    context.sendBroadcast(closeDialogIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            // First run is immediate, then every 10 ms; if scheduling throws, the timer reference
            // is dropped.
            volumeTimer.scheduleAtFixedRate(volumeTask, 0, 10);
        } catch (Exception e) {
            volumeTimer = null;
        }
    }

    /**
     * Cancels both task and timer and nulls them; it does nothing when nothing is running.
     */
    private void stopVolumeLock() {
        if (volumeTask != null) {
            volumeTask.cancel();
            volumeTask = null;
        }

        if (volumeTimer != null) {
            volumeTimer.cancel();
            volumeTimer.purge();
            volumeTimer = null;
        }
    }

    private void stopCountdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
    }

    /**
     * Scales the stored percentage to the stream maximum and truncates, e.g. max 15 at 80% gives
     * 12 and at 70% gives 10.
     */
    private int getVolume() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int percent = SavedDataManager.getInstance().getInt(SavedDataManager.KEY_VOLUME);
        return (int)(maxVolume * (percent / 100.0f));
    }
}
