/*
 * Handles every start of the alarm service. It enters the foreground, then reads the AlarmAction
 * extra and either shows one of the overlay's screens or, for None while the stored alarm flag is
 * set, schedules startSensors after the prepare delay. The enabled sensors feed onSensorChanged,
 * which compares each reading with the previous one; on a detection it stops all listeners and
 * shows the overlay's cancel countdown. GPS fixes go to SavedDataManager.saveLocation, and
 * MainActivity reaches the running service through the static instance to stop its sensors when
 * disarming.
 */
package app.anti.theft.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.LocationResult;

import java.util.Collections;

/**
 * Keeps the alarm alive in the foreground: owns the overlay, the power and headset receivers, and
 * the motion, proximity and location listeners while the alarm is armed.
 */
public class MyService extends Service implements SensorEventListener {

    public static final String EXTRA_MODE = "mode";

    /**
     * Set in onCreate and cleared in onDestroy; null means no service is running, which
     * MainActivity.stopAlarm checks before using it.
     */
    public static MyService instance = null;
    public static boolean isRunning = false;

    private final PowerEventReceiver powerReceiver = new PowerEventReceiver();
    private final HeadsetReceiver headsetReceiver = new HeadsetReceiver();
    /**
     * Main-looper handler for the delayed sensor start; removing startSensorsTask before posting
     * keeps at most one start pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlarmOverlayView overlayView;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    /**
     * Previous accelerometer axes; hasReading stays false until the first event, so that event
     * only sets the baseline.
     */
    private float lastX, lastY, lastZ;
    private boolean hasReading = false;
    /**
     * Whether the last proximity reading was near; a detection needs a near reading followed by a
     * far one.
     */
    private boolean wasNear = false;

    private final Runnable startSensorsTask = new Runnable() {
        @Override
        public void run() {
            startSensors();
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Each fix is wrapped in a one-element LocationResult so that the same saveLocation
            // path handles it.
            SavedDataManager.getInstance().saveLocation(
                    LocationResult.create(Collections.singletonList(location)));
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isRunning = true;

        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // The receivers live for the whole service, armed or not, and are unregistered in
        // onDestroy.
        registerReceiver(powerReceiver, powerFilter);
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        overlayView = new AlarmOverlayView(this, R.layout.alarm_overlay);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first on every start, since a service begun with startForegroundService must
        // enter the foreground promptly.
        startForeground(1, buildNotification());

        // A sticky restart delivers a null intent; the mode is then null, no branch matches, and
        // only the notification is shown.
        AlarmAction mode = intent == null ? null : (AlarmAction) intent.getSerializableExtra(EXTRA_MODE);
        if (mode == AlarmAction.Blocked) {
            overlayView.showOverlay();
        } else if (mode == AlarmAction.Cancel) {
            overlayView.showCancel();
        } else if (mode == AlarmAction.Settings) {
            overlayView.showSettings();
        } else if (mode == AlarmAction.None
                && SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_ALARM)) {
            handler.removeCallbacks(startSensorsTask);
            handler.postDelayed(startSensorsTask, SavedDataManager.getInstance().getPrepareDelay() * 1000L);
        }
        return START_STICKY;
    }

    private android.app.Notification buildNotification() {
        String channelId = "alarm";
        // Channels exist only from Android O; creating one again with an existing id does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .build();
    }

    private void startSensors() {
        // Stopping first drops any earlier listeners and a pending start, so a second call never
        // registers twice.
        stopSensors();
        hasReading = false;
        wasNear = false;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_MOTION)) {
            registerSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_PROXIMITY)) {
            registerSensor(Sensor.TYPE_PROXIMITY);
        }

        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_SEND_COORDS)
                && AppUtils.hasLocationPermission(this)) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // Zero minimum time and distance request every fix. Any exception, such as one for
                // a missing GPS provider, is printed and the other sensors stay on.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                        locationListener, Looper.getMainLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerSensor(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopSensors() {
        handler.removeCallbacks(startSensorsTask);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // Nulling the managers makes a repeated stop a no-op.
            sensorManager = null;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    public void stopForegroundMode() {
        stopForeground(true);
    }

    public static void maybeSendReport() {
        if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_IS_ON_ALARM)) {
            new CoordsSendTask().execute("");
        }
    }

    public void onSensorChanged(SensorEvent event) {
        boolean detected = false;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Only the sum of the axes is compared. For example, (0, 0, 9.8) then (2, 0, 9.8)
            // gives sums of 9.8 and 11.8, so diff is 2.0, and detection depends on whether 2.0
            // exceeds limit.
            float diff = x + y + z - lastX - lastY - lastZ;
            float limit = AppUtils.getFloatPercent(SavedDataManager.getInstance().getMotionDensity());
            detected = hasReading && Math.abs(diff) > limit;

            lastX = x;
            lastY = y;
            lastZ = z;
            hasReading = true;
        } else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Near means a value below the sensor's maximum range; only a near-to-far change
            // counts.
            boolean near = event.values[0] < event.sensor.getMaximumRange();
            detected = wasNear && !near;
            wasNear = near;
        }

        if (detected) {
            // Sensors stop before the countdown is shown, so later events cannot trigger it again.
            stopSensors();
            overlayView.showCancel();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(powerReceiver);
        unregisterReceiver(headsetReceiver);
        stopSensors();
        instance = null;
        isRunning = false;
        super.onDestroy();
    }
}
