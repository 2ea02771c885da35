/*
 * Starts a ServiceStub HTTP server on a free port, with the temporary folder as its store. Before
 * each test, the three Config URLs have their default host swapped for the local base. After each
 * test they are restored from values captured when the test object was built, so later tests see
 * the originals. Tests check stored flags as well as the files the server writes, read through
 * received().
 */
package app.anti.theft.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import stubs.server.ServiceStub;

/** The upload, coordinates and registration jobs against the backend stand-in on 127.0.0.1. */
public class BackendTest extends AppTestBase {

    private static final String DEFAULT_HOST = "https://service.example";
    private final String[] defaults = {Config.registerUrl, Config.gpsUrl, Config.uploadUrl};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address.
        server = ServiceStub.start(0, folder.getRoot());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Config.registerUrl = Config.registerUrl.replace(DEFAULT_HOST, base);
        Config.gpsUrl = Config.gpsUrl.replace(DEFAULT_HOST, base);
        Config.uploadUrl = Config.uploadUrl.replace(DEFAULT_HOST, base);
    }

    @After
    public void stopBackend() {
        server.stop(0);
        Config.registerUrl = defaults[0];
        Config.gpsUrl = defaults[1];
        Config.uploadUrl = defaults[2];
    }

    private List<String> received(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // A file the server never wrote reads as an empty list.
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }

    @Test
    public void httpClientReturnsTheBodyOrEmptyOnFailure() {
        assertEquals("ok", HttpClient.get(base + "/register.php?mail=owner@mail.example"));
        // The server's refusal body is returned as is; after the server stops, the client returns
        // an empty string.
        assertEquals("error: mail is not an email address", HttpClient.get(base + "/register.php?mail=owner", null));
        server.stop(0);
        assertEquals("", HttpClient.get(base + "/register.php?mail=owner@mail.example"));
    }

    @Test
    public void introEmailSentOnceAndAgainAfterRefusal() throws Exception {
        data().putString(SavedDataManager.KEY_USER_EMAIL, "owner");
        // setup resumes the activity, whose intro email job runs at once because the test base
        // makes AsyncTask run inline. The invalid address is refused, and the flag stays unset.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(data().getBoolean(SavedDataManager.KEY_INTRO_EMAIL_SENT));
        assertTrue(received("registrations.txt").isEmpty());

        data().putString(SavedDataManager.KEY_USER_EMAIL, "owner+phone@mail.example");
        main.pause().resume();
        assertTrue(data().getBoolean(SavedDataManager.KEY_INTRO_EMAIL_SENT));
        // A second resume after success records nothing more.
        main.pause().resume();
        List<String> lines = received("registrations.txt");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("owner+phone@mail.example " + AppUtils.getAndroidId() + " en "));
    }

    @Test
    public void coordinatesReportedWhileAlarmIsOnAndNotAgainWithinInterval() throws Exception {
        data().putString(SavedDataManager.KEY_SEND_COORDS, "1");
        data().putString(SavedDataManager.KEY_USER_EMAIL, "owner+phone@mail.example");
        data().putString(SavedDataManager.KEY_INTERVAL_COORDS, "5");
        Location location = new Location("gps");
        location.setLatitude(55.75);
        location.setLongitude(37.62);

        data().saveLocation(LocationResult.create(Collections.singletonList(location)));
        // Not on alarm yet, so nothing is reported.
        assertTrue(received("coords.txt").isEmpty());

        data().putString(SavedDataManager.KEY_IS_ON_ALARM, "1");
        data().saveLocation(LocationResult.create(Collections.singletonList(location)));
        location.setLatitude(55.8);
        // The second fix falls inside the interval set to 5 and is not sent, but the stored last
        // latitude still moves to 55.8.
        data().saveLocation(LocationResult.create(Collections.singletonList(location)));
        assertEquals(Collections.singletonList("owner+phone@mail.example 55.75 37.62 " + AppUtils.getAndroidId()),
                received("coords.txt"));
        assertEquals("55.8", data().getString(SavedDataManager.KEY_LAST_LAT));
    }

    @Test
    public void photoSavedByImageSaverIsUploadedAndMarkedSent() throws Exception {
        data().putString(SavedDataManager.KEY_SEND_EMAIL, "1");
        data().putString(SavedDataManager.KEY_USER_EMAIL, "owner@mail.example");
        String path = ImageSaver.saveImage(RuntimeEnvironment.getApplication().getContentResolver(),
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), "shot", "");

        PhotoSendTask task = new PhotoSendTask();
        task.photoPath = path;
        // The test base makes execute run the task synchronously, so its results are checked right
        // after.
        task.execute("");

        assertEquals("1", data().getString(SavedDataManager.KEY_PHOTO_SENT_PREFIX + path));
        byte[] uploaded = Files.readAllBytes(new File(folder.getRoot(), "photo-1.jpg").toPath());
        // The stored upload starts with the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, uploaded[0]);
        assertEquals((byte) 0xD8, uploaded[1]);
        // The log line holds the file name, the address and a day.month.year timestamp.
        assertTrue(received("uploads.txt").get(0).matches("photo-1.jpg owner@mail.example \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }
}
