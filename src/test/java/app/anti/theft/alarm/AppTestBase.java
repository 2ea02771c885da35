package app.anti.theft.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Clears the app's singletons between tests and plays the system's part in starting services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private ServiceController<MyService> service;

    @Before
    public void resetApp() {
        ReflectionHelpers.setStaticField(SavedDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AppUtils.class, "overlayChecker", null);
        ReflectionHelpers.setStaticField(CameraController.class, "instance", null);
        // Android's CameraManager lets the app unregister a torch callback it never registered
        // (null here); Robolectric's shadow refuses null, so the device's part is played here.
        ReflectionHelpers.setField(CameraController.getInstance(), "torchCallback", new CameraManager.TorchCallback() {
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopTimers() {
        if (service != null) {
            overlay().resetOverlay();
            service.destroy();
        }
        CameraController.getInstance().release();
        MainActivity.resumed = false;
    }

    static SavedDataManager data() {
        return SavedDataManager.getInstance();
    }

    static Intent modeIntent(AlarmAction mode) {
        return new Intent(RuntimeEnvironment.getApplication(), MyService.class).putExtra(MyService.EXTRA_MODE, mode);
    }

    /** Hands a start intent to MyService, creating it on the first call, as the system does. */
    MyService deliver(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(MyService.class, intent).create();
        }
        service.get().onStartCommand(intent, 0, 1);
        idle(0);
        return service.get();
    }

    /** The next service start that the app asked for. */
    static Intent nextServiceStart() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    AlarmOverlayView overlay() {
        return ReflectionHelpers.getField(service.get(), "overlayView");
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void press(AlarmOverlayView overlay, String keys) {
        for (char key : keys.toCharArray()) {
            int id = key == 'K' ? R.id.button_ok : ReflectionHelpers.<Integer>getStaticField(R.id.class, "button_" + key);
            overlay.findViewById(id).performClick();
        }
        idle(100);
    }

    /** Waits for work that the app runs on its own timers and threads. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
    }
}
