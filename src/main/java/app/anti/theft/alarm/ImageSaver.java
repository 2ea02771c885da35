/*
 * Writes a bitmap as a JPEG file in the app's photo directory and records the time it was saved.
 * saveImage hands the bitmap and title to saveBitmapFile and returns its result: the full file
 * path on success, or an empty string when there is no app context or any step throws. A separate
 * helper looks up the file path column for a content URI and returns null when the lookup fails.
 */
package app.anti.theft.alarm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageSaver {
    public static final String saveImage(ContentResolver cr, Bitmap bitmap, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

        return saveBitmapFile(bitmap, title);
    }

    private static String saveBitmapFile(Bitmap bitmap, String title) {
        if (MyApplication.appContext == null) return "";

        String path = AppUtils.getPhotoDir();
        // No separator is added here, so the directory string must already end with one. For
        // example, a directory of /d/ and the title p1 give /d/p1.jpg.
        String fullPath = path + title + ".jpg";

        try {
            // The result of mkdirs is not checked; if the directory cannot be created, opening the
            // stream below throws and the method returns the empty string.
            new File(path).mkdirs();
            File file = new File(fullPath);
            OutputStream fOut = new FileOutputStream(file, true);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

            fOut.flush();
            fOut.close();

            long ts = AppUtils.getTimestampMillis();
            // The timestamp is stored under the prefix plus the full path, so each file gets its
            // own entry, and saving again to the same path overwrites that entry.
            SavedDataManager.getInstance().putString(SavedDataManager.KEY_PHOTO_INFO_PREFIX + fullPath, String.valueOf(ts));
        } catch (Exception e) {
            return "";
        }

        return fullPath;
    }

    private static String getPathFromUri(Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = MyApplication.appContext.getContentResolver().query(uri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // If the query returns no rows, moveToFirst returns false and getString throws; the
            // catch turns that into null, and the finally closes the cursor on every path.
            cursor.moveToFirst();

            return cursor.getString(columnIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
