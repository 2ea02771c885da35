/*
 * Single store for persistent app state, kept as strings in one private SharedPreferences file
 * named after MainActivity. Values are written only as strings through putString, and getInt and
 * getLong parse on read with 0 as fallback, while getBoolean is true only for "1". getInstance
 * binds lazily to MyApplication.appContext; until that context exists, reads return null and
 * writes are dropped. The typed getters for delays, density, sound and interval fall back to
 * defaults when a value is unset or unparsable.
 */
package app.anti.theft.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

/**
 * Хранит, управляет данными для постоянного использования
 */
public class SavedDataManager {
	public static String KEY_LAST_ERROR_LOG = "LAST_ERROR_LOG";

	public static String KEY_PIN = "PIN";
	public static String KEY_SEND_EMAIL = "SETTINGS_SEND_EMAIL";
	public static String KEY_FLASHLIGHT_ON = "SETTINGS_FLASHLIGHT_ON";
	public static String KEY_VIBRO_ON = "SETTINGS_VIBRO_ON";
	public static String KEY_MOTION_DENSITY_TO_SHOW = "SETTINGS_MOTION_DENCITY_TO_SHOW";
	public static String KEY_MOTION_PROXIMITY_TO_SHOW = "SETTINGS_MOTION_PROXIMITY_TO_SHOW";
	public static String KEY_VOLUME = "SETTINGS_VOLUME";
	public static String KEY_SOUND = "SETTINGS_SOUND";

	public static String KEY_SHOW_CODE = "SETTINGS_SHOW_CODE";
	public static String KEY_SEND_COORDS = "SETTINGS_SEND_COORDS";

	public static String KEY_LAST_LAT = "LAST_LAT";
	public static String KEY_LAST_LNG = "LAST_LNG";
	public static String KEY_PHOTO_PATH = "PHOTO_PATH";

	/**
	 * Full keys are the prefix plus a photo path: info keys hold a millisecond timestamp, and sent
	 * keys hold "1" after a successful upload.
	 */
	public static String KEY_PHOTO_INFO_PREFIX = "photo_info_";
	public static String KEY_PHOTO_SENT_PREFIX = "photo_sended_";

	public static String KEY_AGREEMENT = "AGREEMENT";
	public static String KEY_FIRST_DIALOG = "FIRST_DIALOG";
	public static String KEY_INTRO_EMAIL_SENT = "INTRO_EMAIL_IS_SEND";
	/**
	 * Seconds timestamp, read with getInt by the purchase-dialog check.
	 */
	public static String KEY_WAS_FIRST_RUN = "WAS_FIRST_RUN";

	/**
	 * Read as an int: the overlay check waits for at least 2, and isFirstAlarmStart tests for
	 * exactly 1.
	 */
	public static String KEY_FIRST_ALARM_START = "FIRST_ALARM_START";
	public static String KEY_FIRST_ALARM_START_TS = "FIRST_ALARM_START_TS";


	public static String KEY_TIMES_LAUNCH = "TIMES_LAUNCH";
	public static String KEY_PURCHASE_STATUS = "PURCHASE_STATUS";
	public static String KEY_PURCHASE_DATA = "PURCHASE_DATA";
	public static String KEY_PURCHASE_DATA_SIGNATURE = "PURCHASE_DATA_SIGNATURE";
	public static String KEY_PURCHASED = "PURCHASED";
	public static String KEY_WAS_SENT_PURCHASE_DATA = "WAS_SENDED_PURCHASE_DATA";

	public static String KEY_WAS_CHECKED_OVERLAY = "WAS_CHECKED_OVERLAY";
	public static String KEY_WAS_SHOWED_MIUI_NOTICE = "WAS_SHOWED_MIUI_NOTICE";
	public static String KEY_ALARM = "ALARM";
	public static String KEY_IS_ALARM_VIEW = "IS_ALARM_VIEW";
	public static String KEY_ALARM_EMPTY = "ALARM_EMPTY";
	public static String KEY_ALARM_TS = "ALARM_TS";

	public static String KEY_MOTION = "MOTION";
	public static String KEY_PROXIMITY = "PROXIMITY";
	public static String KEY_CHARGE = "CHARGE";
	public static String KEY_EAR_PHONES = "EAR_PHONES";

	public static String KEY_IS_ON_ALARM = "IS_ON_ALARM";
	public static String KEY_IS_ON_ALARM_TS = "IS_ON_ALARM_TS";
	public static String KEY_CHARGE_END_TS = "CHARGE_END_TS";
	public static String KEY_CHARGE_START_TS = "CHARGE_START_TS";
	public static String KEY_LAST_ERROR_SEND_TS = "LAST_ERROR_SEND_TS";
	/**
	 * Seconds string, cleared to "" after a failed coordinate send.
	 */
	public static String KEY_LAST_COORDS_SEND_TS = "LAST_COORDS_SEND_TS";

	// настройки

	public static String KEY_NOTIFICATION_CHARGE = "SETTINGS_NOTIFICATION_CHARGE";
	public static String KEY_NOTIFICATION_EAR_PHONES = "SETTINGS_NOTIFICATION_EAR_PHONES";
	public static String KEY_REBOOT = "SETTINGS_REBOOT";
	public static String KEY_DELAY_PREPARE = "SETTINGS_DELAY_PREPARE";
	public static String KEY_DELAY_MOTION = "SETTINGS_DELAY_MOTION";
	public static String KEY_DELAY_CANCEL = "SETTINGS_DELAY_CANCEL";
	/**
	 * Interval in minutes.
	 */
	public static String KEY_INTERVAL_COORDS = "SETTINGS_INTERVAL_COORDS";
	public static String KEY_USER_EMAIL = "SETTINGS_USER_EMAIL";
	public static String KEY_USER_NAME = "SETTINGS_USER_NAME";

	// /settings

	private static volatile SavedDataManager instance = null;
	private static SharedPreferences preferences = null;
	private static Context appContext = null;

	public static SavedDataManager getInstance() {
		// The instance is created once under the lock. The context and preferences are filled
		// outside the lock on every call, so a call made after the application context appears
		// still binds them.
		if (instance == null) {
			synchronized (SavedDataManager.class) {
				if (instance == null) {
					instance = new SavedDataManager();
					preferences = null;
					appContext = null;
				}
			}
		}

		if (appContext == null) {
			appContext = MyApplication.appContext;
		}

		if(appContext == null){
			Log.e("SavedDataManager", "context is null!!!!");
		}

		// Once obtained, preferences are never replaced for the rest of the process.
		if (preferences == null && appContext != null) {
			preferences = appContext.getSharedPreferences(
					MainActivity.class.getSimpleName(),
					Context.MODE_PRIVATE);
		}

		return instance;
	}

	public String getString(String key) {
		if (preferences == null)
			return null;
		return preferences.getString(key, "");
	}

	public int getInt(String key) {
		String value = getString(key);
		try {
			// Parsing "" or null throws and yields 0, e.g. "12" gives 12 and "abc" gives 0.
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	public long getLong(String key) {
		String value = getString(key);
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}




	public void putString(String key, String value) {
		if (preferences == null)
			return;
		SharedPreferences.Editor e = preferences.edit();
		e.putString(key, value);
		// commit writes synchronously, so a value set here is visible to the next read on any
		// thread.
		e.commit();
	}

	public boolean getBoolean(String key) {
		String value = getString(key);
		// Only the exact string "1" counts as true; "true" or "0" give false.
		if ("1".equals(value)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * isDebugMode returns false, so the stored value is used. It defaults to 5 when unset or
	 * unparsable.
	 */
	public int getPrepareDelay() {
		if (AppUtils.isDebugMode())
			return 30;

		String delayStr = SavedDataManager.getInstance().getString(
				SavedDataManager.KEY_DELAY_PREPARE);
		if ("".equals(delayStr))
			delayStr = String.valueOf(5);
		try {
			return Integer.valueOf(delayStr);
		} catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Same pattern with a default of 3.
	 */
	public int getCancelDelay() {
		if (AppUtils.isDebugMode())
			return 10;


		String delayStr = SavedDataManager.getInstance().getString(
				SavedDataManager.KEY_DELAY_CANCEL);
		if ("".equals(delayStr))
			delayStr = String.valueOf(3); // 3
		try {
			return Integer.valueOf(delayStr);
		} catch (Exception e) {
			return 3;
		}
	}

	/**
	 * Same pattern with a default of 0.
	 */
	public int getMotionDelay() {
		String delayStr = SavedDataManager.getInstance().getString(
				SavedDataManager.KEY_DELAY_MOTION);
		if ("".equals(delayStr))
			delayStr = String.valueOf(0); // 0
		try {
			return Integer.valueOf(delayStr);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same pattern with a default of 85.
	 */
	public int getMotionDensity() {
		String density = SavedDataManager.getInstance().getString(
				SavedDataManager.KEY_MOTION_DENSITY_TO_SHOW);
		if ("".equals(density))
			density = String.valueOf(85);
		try {
			return Integer.valueOf(density);
		} catch (Exception e) {
			return 85;
		}
	}

	/**
	 * The stored index picks an entry of the alarmSounds array. An unset index reads 0, and an
	 * out-of-range index or a missing context falls back to "alarm".
	 */
	public String getAlarmSoundName() {
		if (MyApplication.appContext == null)
			return "alarm";

		int index = SavedDataManager.getInstance().getInt(
				SavedDataManager.KEY_SOUND);
		String[] alarmSounds = MyApplication.appContext.getResources()
				.getStringArray(R.array.alarmSounds);
		try {
			return alarmSounds[index];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "alarm";
	}

	public int getSoundIndex() {
		return SavedDataManager.getInstance().getInt(
				SavedDataManager.KEY_SOUND);
	}

	/**
	 * Minutes with a default of 5. CoordsSendTask reads the raw key instead, so it sees 0 when the
	 * value is unset.
	 */
	public int getCoordsInterval() {
		String intervalStr = SavedDataManager.getInstance().getString(
				SavedDataManager.KEY_INTERVAL_COORDS);
		if ("".equals(intervalStr))
			intervalStr = String.valueOf(5); // 5 min
		try {
			return Integer.valueOf(intervalStr);
		} catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Stores the latest fix as decimal strings, then calls MyService.maybeSendReport.
	 */
	public void saveLocation(LocationResult locationResult) {
		Location lastLocation = locationResult.getLastLocation();

		double lat = lastLocation.getLatitude();
		double lng = lastLocation.getLongitude();
		String latStr = String.valueOf(lat);
		String lngStr = String.valueOf(lng);
		SavedDataManager.getInstance().putString(
				SavedDataManager.KEY_LAST_LAT, latStr);
		SavedDataManager.getInstance().putString(
				SavedDataManager.KEY_LAST_LNG, lngStr);

		MyService.maybeSendReport();
	}

	public Boolean isFirstAlarmStart() {
		int firstStart = SavedDataManager
				.getInstance().getInt(
						SavedDataManager.KEY_FIRST_ALARM_START);
		// True only for a stored value of exactly 1; unset (0) or any larger value gives false.
		if (firstStart == 1) {
			return true;
		} else {
			return false;
		}
	}
}
