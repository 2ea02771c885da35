/*
 * Registers the user's email with the server once. It skips when a send is running, the sent flag
 * is already "1" or no email is stored, and otherwise issues a GET with email, Android ID,
 * language and device info. Only an "ok" reply sets the flag, so any other reply leaves the
 * registration to be tried again on a later run. It returns true whenever the request was made.
 */
package app.anti.theft.alarm;

import android.net.Uri;
import android.os.AsyncTask;

class IntroEmailTask extends AsyncTask<String, Void, Boolean> {

    public static boolean isSending = false;

    protected Boolean sendIntroEmail(String... params) {
        if (isSending) {
            return false;
        }

        boolean sended =
                SavedDataManager.getInstance().getBoolean(
                SavedDataManager.KEY_INTRO_EMAIL_SENT);
        if (sended) {
            return false;
        }


        String email = SavedDataManager.getInstance().getString(
                SavedDataManager.KEY_USER_EMAIL);
        if (email.equals("")) {
            return false;
        }

        String url = Config.registerUrl + Uri.encode(email);
        String uuid = AppUtils.getAndroidId();
        url += "&uuid=" + uuid;
        String lang = AppUtils.getLanguage();
        url += "&lang=" + lang;
        String deviceInfo = AppUtils.getDeviceInfo();
        url += "&model=" + deviceInfo;

        isSending = true;
        String responce = HttpClient.get(url);
        if ("ok".equals(responce)) {
            SavedDataManager.getInstance().putString(
                    SavedDataManager.KEY_INTRO_EMAIL_SENT, "1");
        }

        isSending = false;
        return true;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return sendIntroEmail(params);
    }
}
