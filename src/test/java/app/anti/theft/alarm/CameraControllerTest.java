/*
 * Drives CameraController's shared instance: a JPEG given to the picture callback must be saved
 * rotated, with its path and time in the saved data; repeated torch calls must keep one registered
 * callback until release; and the private size chooser, reached by reflection, must pick the
 * expected size.
 */
package app.anti.theft.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class CameraControllerTest extends AppTestBase {

    @Test
    public void jpegCallbackSavesRotatedPhotoAndStoresItsPathAndTime() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A landscape 40 by 20 frame, so a quarter turn shows up as swapped sides in the saved
        // file.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        CameraController controller = CameraController.getInstance();
        controller.surfaceCreated(null);
        // Read before the callback runs, because the callback releases this camera and the
        // assertion needs that same object.
        Camera camera = controller.camera;
        controller.jpegCallback.onPictureTaken(jpeg.toByteArray(), null);
        assertTrue(shadowOf(camera).isReleased());
        // The path may be stored after onPictureTaken returns, so the test polls for it before
        // reading it.
        waitFor(() -> !data().getString(SavedDataManager.KEY_PHOTO_PATH).isEmpty());

        String path = data().getString(SavedDataManager.KEY_PHOTO_PATH);
        assertTrue(path.startsWith(AppUtils.getPhotoDir()) && path.endsWith(".jpg"));
        assertTrue(new File(path).length() > 0);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(20, saved.getWidth());
        assertEquals(40, saved.getHeight());
        // The capture time is keyed by the prefix plus the full file path.
        assertTrue(data().getLong(SavedDataManager.KEY_PHOTO_INFO_PREFIX + path) > 0);
    }

    @Test
    public void torchBlinksThroughOneCallbackThatReleaseUnregisters() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Torch calls need camera "0" to be registered in the shadow manager.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The shadow's static set of registered torch callbacks, read to count how many the
        // controller holds.
        Set<?> callbacks = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "torchCallbacks");
        data().putString(SavedDataManager.KEY_IS_ON_ALARM, "1");

        CameraController.getInstance().turnTorchOn();
        CameraController.getInstance().turnTorchOff();
        // On, off, on: the count below shows that one callback is reused, not added a second time.
        CameraController.getInstance().turnTorchOn();
        assertTrue(shadowOf(manager).getTorchMode("0"));
        assertEquals(1, callbacks.size());
        CameraController.getInstance().release();
        assertTrue(callbacks.isEmpty());
        assertFalse(shadowOf(manager).getTorchMode("0"));
    }

    private static Camera.Size closest(List<Camera.Size> sizes, int width, int height) {
        return ReflectionHelpers.callStaticMethod(CameraController.class, "findClosestSize",
                ClassParameter.from(List.class, sizes), ClassParameter.from(int.class, width),
                ClassParameter.from(int.class, height));
    }

    @Test
    public void findClosestSizePrefersRatioThenHeight() {
        Camera camera = Shadow.newInstanceOf(Camera.class);
        Camera.Size wide = camera.new Size(1280, 720);
        Camera.Size tallSmall = camera.new Size(480, 800);
        Camera.Size tall = camera.new Size(720, 1280);
        Camera.Size tallTwin = camera.new Size(720, 1280);

        // tall fits 720x1280 exactly, while 480x800 gives 0.6 against 0.5625; tall and its equal
        // twin tie, and assertSame demands the earlier one in the list.
        assertSame(tall, closest(Arrays.asList(wide, tallSmall, tall, tallTwin), 720, 1280));
        // 1280x720 beats 640x480 for a 720x1280 target, so the asserted pick counts the landscape
        // size as the closer match.
        assertSame(wide, closest(Arrays.asList(wide, camera.new Size(640, 480)), 720, 1280));
        // A null list gives null.
        assertNull(closest(null, 720, 1280));
    }
}
