/*
 * Runs a single shared controller that takes a photo when an alarm fires and then flashes the
 * torch and vibrates. attachSurface registers this object on a SurfaceView. surfaceCreated opens
 * camera cameraId, and surfaceChanged sets the preview and picture sizes and schedules a capture.
 * Each JPEG is rotated, saved under a timestamped name and handed to PhotoSendTask on a worker
 * thread. Once photosToTake shots are done, startBlinking runs a Timer that switches the torch
 * (CameraManager on M and later, a Camera in torch flash mode before that) while the alarm setting
 * stays on. The fields camera, takingPhoto, blinkCount and torchOn are shared across these
 * callbacks, timer threads and the photo thread.
 */
package app.anti.theft.alarm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class uses singleton pattern.
 */
public class CameraController implements SurfaceHolder.Callback {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile CameraController instance;

    Camera camera;
    Camera.Parameters cameraParams;
    int cameraId;

    View previewContainer;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;

    /**
     * Last size chosen in surfaceChanged; null when the camera reports no picture sizes.
     */
    Camera.Size pictureSize;

    private int blinkCount;
    private Timer blinkTimer;
    private TimerTask blinkTask;

    boolean previewing = false;
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };
    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Counts JPEGs delivered in the current run; releaseCamera resets it to 0, and the run ends
     * when it reaches photosToTake.
     */
    private int photosTaken = 0;
    private int photosToTake = 1;

    /**
     * Returns null only when the list is null or empty. Sizes within 0.2 of the target aspect
     * ratio are tried first, and among them the one with the nearest height wins. For example, a
     * 1280x720 target (ratio 1.78) against 1920x1080, 1280x720 and 640x480 skips 640x480 (ratio
     * 1.33) and picks 1280x720 (height difference 0). If no size matches the ratio, the nearest
     * height wins regardless of shape.
     */
    private static Camera.Size findClosestSize(List<Camera.Size> list, int width, int height) {
        Camera.Size bestSize = null;
        double targetRatio = (double)width / height;
        double heightDiff = Double.MAX_VALUE;
        if (list == null) return bestSize;
        // Prefer sizes with a similar aspect ratio and the closest height
        for (Camera.Size s : list) {
            double ratio = (double)s.width / s.height;
            if (Math.abs(ratio - targetRatio) > 0.2) continue;
            // Strict less-than keeps the earlier entry when two sizes tie on height difference.
            if (Math.abs(s.height - height) < heightDiff) {
                heightDiff = Math.abs(s.height - height);
                bestSize = s;
            }
        }

        if (bestSize == null) {
            double fallbackHeightDiff = Double.MAX_VALUE;
            for (Camera.Size s : list) {
                if (Math.abs(s.height - height) <  fallbackHeightDiff) {
                    fallbackHeightDiff = Math.abs(s.height - height);
                    bestSize = s;
                }
            }
        }
        return bestSize;
    }

    /**
     * Chains shots: each delivered JPEG either triggers the next capture or, after the last one,
     * starts the blink sequence. With photosToTake = 1, the first photo goes straight to blinking.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            AppUtils.logDebug("camera", "ongetpicture");
            processPhoto(data);
            photosTaken++;
            if (photosTaken < photosToTake) {
                takePicture(MyApplication.appContext);
            }
            else {
                startBlinking();
            }
        }
    };

    /**
     * The local copy means that once the object exists, a caller reads the volatile field once and
     * takes no lock.
     */
    public static CameraController getInstance() {
        CameraController localInstance = instance;
        if (localInstance == null) {
            synchronized (CameraController.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CameraController();
                }
            }
        }
        return localInstance;
    }

    private boolean takingPhoto = false;
    private CameraManager.TorchCallback torchCallback;
    private int torchState = -1;



    /**
     * Decoding, rotating and saving happen on a new thread so the camera callback returns quickly.
     * The bitmap is rotated 270 degrees to turn the sensor image upright for the portrait preview.
     * If decoding yields null or an empty image, nothing is saved or sent.
     */
    private void processPhoto(final byte[] photoBytes) {
        AppUtils.logDebug("camera", "photoIsReady bytes: " + photoBytes.length);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap realImage = BitmapFactory.decodeByteArray(
                photoBytes, 0, photoBytes.length);
                if (realImage != null && realImage.getWidth() > 0 && realImage.getHeight() > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(270);
                    realImage = Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(),
                            realImage.getHeight(), matrix, true);
                    String realImagePath;
                    Time time = new Time();
                    time.setToNow();
                    // Time.format uses strftime patterns, so this produces the app name followed
                    // by day.month.year_hour:minute:second.
                    String filePrefix = MyApplication.appContext != null ?
                            MyApplication.appContext.getResources().getString(
                            R.string.app_name) + "_" + "%d.%m.%Y_%H:%M:%S" :
                            "AntiTheft-Alarm" + "_" + "%d.%m.%Y_%H:%M:%S";
                    String fileName = time.format(filePrefix);
                    realImagePath = ImageSaver.saveImage(MyApplication.appContext.getContentResolver(),
                            realImage, fileName, "");

                    // The path is stored only when it is non-empty and parses as a Uri; a parse
                    // exception is printed and swallowed.
                    if (realImagePath != null && !"".equals(realImagePath)) {
                        try {
                            Uri uri = Uri.parse(realImagePath);
                            if (uri != null)
                                SavedDataManager.getInstance().putString(
                                SavedDataManager.KEY_PHOTO_PATH, realImagePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    AppUtils.logDebug("camera", "picture saved: " + realImagePath);
                    PhotoSendTask task = new PhotoSendTask();
                    task.photoPath = realImagePath;
                    task.execute("");
                }
            }
        }).start();
        // Runs right after the thread starts, without waiting for the save, so the next
        // takePicture call from jpegCallback is not rejected.
        resetTakingPhoto();
    }

    /**
     * Cancels the task, then cancels and purges the timer, and sets blinkCount back to 0 so that
     * startBlinking can start a new sequence.
     */
    private void stopBlinkTimer() {
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
            blinkTimer = null;
        }
        blinkCount = 0;
    }

    private Boolean torchOn = false;

    /**
     * Does nothing but switch the torch off if the alarm setting is off. On M and later it lights
     * the first id from getCameraIdList; any failure releases the camera, which also stops the
     * blink timer. Before M it needs the Camera that acquireCamera opened, and fails silently
     * otherwise.
     */
    private void enableTorch() {
        if (!SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_IS_ON_ALARM)) {
            turnTorchOff(); return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager manager = (CameraManager) MyApplication.appContext.getSystemService(Context.CAMERA_SERVICE);
                String torchCameraId = manager.getCameraIdList()[0];
                manager.setTorchMode(torchCameraId, true);
                torchOn = true;
            } catch (Exception e) {
                releaseCamera();
            }
        }
        else {
            if (camera != null) {
                try {
                    cameraParams = camera.getParameters();
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParams);
                } catch (Exception ignore) {}
            }
        }
    }

    private void disableTorch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Because && binds tighter than ||, on M this runs only if torchOn is set, while on
            // later versions it always asks for torch off.
            if ( torchOn && Build.VERSION.SDK_INT == Build.VERSION_CODES.M ||
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    CameraManager manager = (CameraManager) MyApplication.appContext.getSystemService(Context.CAMERA_SERVICE);
                    String torchCameraId = manager.getCameraIdList()[0];
                    manager.setTorchMode(torchCameraId, false);
                } catch (Exception e) {

                }
                // Cleared even when setTorchMode threw, so the next call on M skips the switch.
                torchOn = false;
            }
        }
        else {
            if (camera != null) {
                try {
                    cameraParams = camera.getParameters();
                    String mode = cameraParams.getFlashMode();
                    // Writes parameters only when the torch mode is actually on, which avoids a
                    // needless setParameters call.
                    if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParams);
                    }
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * The blink timer is stopped first so no later tick turns the torch back on; then photo state
     * is cleared. On M and later the torch callback is unregistered; an open Camera object is
     * released on every version.
     */
    private void releaseCamera() {
        stopBlinkTimer();
        resetTakingPhoto();
        turnTorchOff();
        torchOn = false;
        photosTaken = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager manager = (CameraManager) MyApplication.appContext.getSystemService(Context.CAMERA_SERVICE);
            manager.unregisterTorchCallback(torchCallback);
        }
        if (camera != null){
            try {
                // The preview is stopped and the callback cleared before release, and the field is
                // then nulled so takePicture and acquireCamera see no camera. Resetting previewing
                // makes the next surfaceChanged configure again.
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
                previewing = false;
                AppUtils.logDebug("camera", "releaseCameraForFlash");
            } catch (Exception ignore) {}
        }

    }

    /**
     * Returns at once without an application context. On M and later one TorchCallback, made on
     * the first call and registered again on later ones, records torchState as 1 or 0 on the main
     * looper; -1 means no report yet. Before M, camera 0 is opened once with a started preview and
     * reused on later calls.
     */
    private void acquireCamera() {
        if (MyApplication.appContext == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (torchCallback == null) torchCallback = new CameraManager.TorchCallback() {
                    @Override
                    public void onTorchModeChanged(String cameraId, boolean enabled) {
                        super.onTorchModeChanged(cameraId, enabled);
                        torchState = enabled ? 1 : 0;
                    }

                    @Override
                    public void onTorchModeUnavailable(String cameraId) {
                        super.onTorchModeUnavailable(cameraId);
                        torchState = 0;
                    }
                };
                CameraManager manager = (CameraManager) MyApplication.appContext.getSystemService(Context.CAMERA_SERVICE);
                // The empty handleMessage means the handler only supplies the main looper on which
                // torch callbacks run.
                manager.registerTorchCallback(torchCallback, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message inputMessage) {
                    }
                });
                enableTorch();
            } catch (Exception e) {
                torchState = 0;
            }
        }
        else {
            if (camera == null) {
                try {
                    camera = Camera.open(0);
                    // Before M the torch needs a running preview, so one is started without a
                    // display surface.
                    camera.setPreviewDisplay(null);
                    camera.startPreview();
                    enableTorch();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                enableTorch();
        }
    }

    /**
     * Take a picture
     */
    public void takePicture(final Context context) {
        // Rejects the call when no camera is open or a capture is still pending; takingPhoto is
        // cleared again by processPhoto or the catch below.
        if (camera == null) {
            AppUtils.logDebug("camera", "getPicture camera == null");
            return;
        }
        if (takingPhoto == true) {
            AppUtils.logDebug("camera", "getPicture isTakingPhoto");
            return;
        }
        takingPhoto = true;
        try {
            camera.takePicture(shutterCallback, rawPictureCallback,
                    jpegCallback);
        } catch (Exception e) {
            Crashlytics.log(android.util.Log.ERROR, "camera", e.getMessage() != null ? e.getMessage() : "");
            e.printStackTrace();
            startBlinking();
            resetTakingPhoto();
        }
    }

    /**
     * Passing variables to class
     */
    public void attachSurface(View previewContainer, SurfaceView surfaceView) {
        // Must be called before the surface is created, because surfaceCreated opens cameraId,
        // which is fixed here at 1.
        this.previewContainer = previewContainer;
        this.cameraId = 1;
        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        AppUtils.logDebug("camera", "initSurface");
    }

    /**
     * Ignored while a blink sequence runs (blinkCount > 0). The first tick runs at once, then
     * every Config.blinkIntervalMs. Even ticks turn the torch on and vibrate for one interval;
     * odd ticks turn it off. Each step happens only if its setting is on.
     */
    public void startBlinking() {
        if (blinkCount > 0) return;
        stopBlinkTimer();
        // Frees the camera first, so before M acquireCamera on the first tick reopens camera 0 for
        // the torch.
        releaseCamera();
        blinkTask = new TimerTask() {
            @Override
            public void run() {
                // Checked on every tick: when the alarm is off the torch is switched off and the
                // count stays put, but the timer keeps running.
                if (!SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_IS_ON_ALARM)) {
                    turnTorchOff(); return;
                }
                // With interval T: tick 0 at 0 ms lights the torch and vibrates for T, tick 1 at T
                // switches the torch off, tick 2 at 2T lights it again, and so on.
                if (blinkCount % 2 == 0) {
                    if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_FLASHLIGHT_ON)) {
                        turnTorchOn();
                    }
                    if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_VIBRO_ON)) {
                        vibrate();
                    }
                }
                else {
                    if (SavedDataManager.getInstance().getBoolean(SavedDataManager.KEY_FLASHLIGHT_ON)) {
                        turnTorchOff();
                    }
                }
                blinkCount++;
            }
        };
        blinkTimer = new Timer();
        blinkTimer.scheduleAtFixedRate(blinkTask, 0, Config.blinkIntervalMs);
    }

    /**
     * Vibration
     */
    public void vibrate() {
        if (MyApplication.appContext == null) return;
        Vibrator v = (Vibrator) MyApplication.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Lasts exactly one blink interval, so the vibration ends as the torch goes off.
        v.vibrate(Config.blinkIntervalMs);
    }

    public void turnTorchOn() {
        // acquireCamera both readies the torch path and calls enableTorch, so no separate enable
        // step is needed.
        acquireCamera();
    }

    public void turnTorchOff() {
        disableTorch();
    }

    public void resetTakingPhoto() {
        takingPhoto = false;
    }

    /**
     * Also detaches this object from the surface, so later surface events no longer reach it.
     */
    public void release() {
        releaseCamera();
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
            surfaceHolder = null;
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        AppUtils.logDebug("camera", "surfaceChanged");
        if ( surfaceHolder.getSurface()== null )
            return;

        // When the preview is already configured, only a new capture is scheduled; it runs on a
        // Timer thread so this callback returns first.
        if (previewing) {
            AppUtils.logDebug("camera", "surfaceChanged previewing");
            Timer captureTimer = new Timer();
            captureTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    takePicture(MyApplication.appContext);
                }
            }, 0);
        }
        else
        if (camera != null) {
            AppUtils.logDebug("camera", "surfaceChanged camera != null");
            try {
                Camera.Parameters parameters = camera.getParameters();
                // The preview size follows the container's current width and height, so the
                // container must already be laid out.
                Camera.Size previewSize = findClosestSize(parameters.getSupportedPreviewSizes(), previewContainer.getWidth(), previewContainer.getHeight());
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                pictureSize = null;
                List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
                // Keeps the last listed size narrower than 1100, so the result depends on list
                // order. For example, [1600x1200, 1024x768, 640x480] yields 640x480; if none
                // qualifies, the first entry is used.
                for ( Camera.Size s : sizes ) {
                    if (s.width < 1100)
                        pictureSize = s;
                }
                if ( pictureSize == null &&
                        sizes.size() > 0)  pictureSize = sizes.get(0);

                if ( pictureSize != null )
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);

                camera.setParameters(parameters);
                // Rotates the preview 90 degrees for portrait display; saved JPEGs are rotated
                // separately in processPhoto.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(surfaceHolder);
                try {
                    camera.startPreview();
                } catch (Exception ignore) {}
                Timer captureTimer = new Timer();
                captureTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        takePicture(MyApplication.appContext);
                    }
                }, 0);
                // If setPreviewDisplay throws IOException, this is skipped and previewing stays
                // false, so the next surface change tries again.
                previewing = true;
            } catch (IOException exception) {
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, open the camera.
        AppUtils.logDebug("camera", "surfaceCreated");
        try {
            // On failure the camera stays null, and takePicture then returns without capturing.
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only marks the preview as lost; the camera stays open until release or releaseCamera.
        previewing = false;
    }

}
