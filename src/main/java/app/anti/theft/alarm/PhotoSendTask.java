/*
 * Uploads one photo to the server as a multipart POST when photo sending is on and an email is
 * stored. The caller sets photoPath, and optionally the timeouts, before execute; the execute
 * parameters are not used. The query carries the encoded email, the photo's capture time, the
 * Android ID and the language. The file is decoded and re-encoded as JPEG in memory, then streamed
 * in chunks, and an HTTP 200 marks that path as sent in SavedDataManager. A static flag keeps
 * uploads from overlapping and is reset on both exit paths.
 */
package app.anti.theft.alarm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

class PhotoSendTask extends AsyncTask<String, Void, Boolean> {
    public static boolean isSending = false;
    /**
     * Must be set before execute; a null path ends the task with false.
     */
    public String photoPath = null;
    /**
     * Not read by sendPhoto.
     */
    public String photoSource = "card";
    /**
     * Defaults come from Config and may be changed per instance before execute.
     */
    public int connectTimeout = Config.connectTimeoutMs;
    public int readTimeout = Config.readTimeoutMs;

    protected Boolean sendPhoto(String... params) {
        if (AppUtils.isDebugMode()) {
            return false;
        }

        if (isSending) {
            return false;
        }

        boolean sendPhoto =
                SavedDataManager.getInstance().getBoolean(
                        SavedDataManager.KEY_SEND_EMAIL);
        if (!sendPhoto) {
            return false;
        }

        String email = SavedDataManager.getInstance().getString(
                SavedDataManager.KEY_USER_EMAIL);

        // The key is the info prefix plus the path, and its value is read as a millisecond
        // timestamp.
        long ts =
                SavedDataManager.getInstance().getLong(
                        SavedDataManager.KEY_PHOTO_INFO_PREFIX + photoPath);

        String tsStr = "";
        // A missing or unparsable timestamp reads 0, which leaves ts empty in the URL. Otherwise
        // it is formatted month first with a literal plus between date and time.
        if (ts > 0) {
            try {
                SimpleDateFormat format =
                        new SimpleDateFormat("MM.dd.yyyy+HH:mm:ss");
                tsStr = format.format(new Date(ts));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (email.equals("")) {
            return false;
        }

        if (photoPath == null) {
            return false;
        }

        String url = Config.uploadUrl + Uri.encode(email);
        url += "&ts=" + tsStr;
        String uuid = AppUtils.getAndroidId();
        url += "&uuid=" + uuid;
        String lang = AppUtils.getLanguage();
        url += "&lang=" + lang;

        // Set only after every check has passed, so the early returns above never leave it set.
        isSending = true;

        try {
            // Re-encoding at quality 100 means the upload is always JPEG, whatever the stored
            // format. A file that cannot be decoded fails at compress and ends in the catch below.
            Bitmap bm = BitmapFactory.decodeFile(photoPath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] data = bos.toByteArray();
            InputStream bs = new ByteArrayInputStream(data);

            String twoHyphens = "--";
            String boundary = "*****";
            String lineEnd = "\r\n";
            int maxBufferSize = 1024 * 1024;

            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            // The boundary declared here must match the markers written into the body below.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // Opening boundary, part header, and the blank line that separates the header from the
            // image bytes.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" +
                    "image\"" + lineEnd);

            outputStream.writeBytes(lineEnd);

            // For the in-memory stream, available gives the bytes left, so each chunk is at most 1
            // MiB. E.g. 2.5 MiB is sent as 1, 1 and 0.5 MiB; the loop ends when a read of 0 bytes
            // returns 0.
            bytesAvailable = bs.available();

            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = bs.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = bs.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = bs.read(buffer, 0, bufferSize);

            }

            // send multipart form data necesssary after file data...
            outputStream.writeBytes(lineEnd);
            // The boundary with trailing hyphens closes the multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Reading the code sends the request and waits for the reply. For error codes
            // getInputStream throws, and the catch returns false.
            int responseCode = connection.getResponseCode();
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer response = new StringBuffer();

            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            Log.d("ClSerEx", "sendLogs pers_photo Responce: " + response + " code: " + responseCode);

            rd.close();
            bs.close();
            outputStream.flush();
            outputStream.close();
            // Only a 200 marks the path as sent; other success codes return true without setting
            // the flag.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                Log.d("ClSerEx", "sendLogs pers_photo sended");
                SavedDataManager.getInstance().putString(
                        SavedDataManager.KEY_PHOTO_SENT_PREFIX + photoPath,
                        "1");
            }
            connection.disconnect();

        } catch (Exception e) {
            Log.d("ClSerEx", "sendLogs pers_photo error");
            e.printStackTrace();
            // Any failure, such as decoding, network or timeout, clears the flag and reports
            // false.
            isSending = false;
            return false;
        }


        isSending = false;
        return true;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return sendPhoto(params);
    }
}
