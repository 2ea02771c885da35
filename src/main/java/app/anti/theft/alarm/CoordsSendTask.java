/*
 * Background task that sends the last saved location to the server in a GET URL, throttled by the
 * interval setting. Gates run in order: no send already running, the feature switched on, an email
 * stored, and the interval elapsed. The send time is written before the request and cleared when
 * the reply is not "ok", so a failed send may be retried on the next call.
 */
package app.anti.theft.alarm;

import android.net.Uri;
import android.os.AsyncTask;

class CoordsSendTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Static, so every instance shares it and only one coordinate request runs at a time.
     */
    public static boolean isSending = false;

    protected Boolean sendCoords(String... params) {
        if (isSending) {
            return false;
        }

        boolean sendCoords = SavedDataManager.getInstance().getBoolean(
                SavedDataManager.KEY_SEND_COORDS);
        if (!sendCoords) {
            return false;
        }

        String email = SavedDataManager.getInstance().getString(
                SavedDataManager.KEY_USER_EMAIL);
        if (email.equals("")) {
            return false;
        }

        // The last send time is in seconds and the interval setting in minutes, hence the multiply
        // by 60. E.g. 5 gives 300; with the last send at T and now T + 200 the call is skipped. An
        // unset interval reads 0, so there is no wait.
        long sendedTs = SavedDataManager.getInstance().getLong(
                SavedDataManager.KEY_LAST_COORDS_SEND_TS);
        long interval =
                SavedDataManager.getInstance().getLong(SavedDataManager.KEY_INTERVAL_COORDS);
        interval *= 60;
        if ((AppUtils.getTimestampSeconds() - sendedTs) < interval) {
            return false;
        } else {
            SavedDataManager.getInstance().putString(
                    SavedDataManager.KEY_LAST_COORDS_SEND_TS,
                    AppUtils.getTimestampString());
        }

        String lat = SavedDataManager.getInstance().getString(
                SavedDataManager.KEY_LAST_LAT);
        String lng = SavedDataManager.getInstance().getString(
                SavedDataManager.KEY_LAST_LNG);
        // The email is URI-encoded and the coordinates are inserted as stored; uuid, lang and
        // model are then appended as extra query parameters.
        String url = Config.gpsUrl.replace("{email}", Uri.encode(email));
        url = url.replace("{lat}", lat);
        url = url.replace("{lng}", lng);
        String uuid = AppUtils.getAndroidId();
        url += "&uuid=" + uuid;
        String lang = AppUtils.getLanguage();
        url += "&lang=" + lang;
        String deviceInfo = AppUtils.getDeviceInfo();
        url += "&model=" + deviceInfo;

        isSending = true;
        String responce = HttpClient.get(url);
        // Clearing the time to "" makes getLong return 0, so the next call passes the interval
        // check.
        if (!"ok".equals(responce)) {
            SavedDataManager.getInstance().putString(
                    SavedDataManager.KEY_LAST_COORDS_SEND_TS, "");
        }

        isSending = false;
        // True means a request was made, not that the server accepted it.
        return true;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return sendCoords(params);
    }
}
