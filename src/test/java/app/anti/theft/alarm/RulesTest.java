/*
 * Checks SavedDataManager's typed readers over stored strings, the fallback to defaults when a
 * setting is missing or not a number, and two AppUtils helpers: percent conversion and email
 * validation.
 */
package app.anti.theft.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends AppTestBase {

    @Test
    public void typedGettersParseStoredStrings() {
        data().putString(SavedDataManager.KEY_VOLUME, "42");
        data().putString(SavedDataManager.KEY_ALARM_TS, "1700000000123");
        data().putString(SavedDataManager.KEY_SOUND, "x");
        data().putString(SavedDataManager.KEY_MOTION, "true");
        assertEquals(42, data().getInt(SavedDataManager.KEY_VOLUME));
        assertEquals(1700000000123L, data().getLong(SavedDataManager.KEY_ALARM_TS));
        // A non-numeric string and a missing key both read as 0.
        assertEquals(0, data().getInt(SavedDataManager.KEY_SOUND));
        assertEquals(0, data().getLong(SavedDataManager.KEY_PIN));
        // Of the two values tried, only "1" reads as true; "true" reads as false.
        assertFalse(data().getBoolean(SavedDataManager.KEY_MOTION));
        data().putString(SavedDataManager.KEY_MOTION, "1");
        assertTrue(data().getBoolean(SavedDataManager.KEY_MOTION));
    }

    @Test
    public void delaysDensityAndIntervalFallBackToDefaults() {
        // With nothing stored, the defaults are 5, 3, 0, 85 and 5.
        assertEquals(5, data().getPrepareDelay());
        assertEquals(3, data().getCancelDelay());
        assertEquals(0, data().getMotionDelay());
        assertEquals(85, data().getMotionDensity());
        assertEquals(5, data().getCoordsInterval());
        for (String key : new String[]{SavedDataManager.KEY_DELAY_PREPARE, SavedDataManager.KEY_DELAY_CANCEL,
                SavedDataManager.KEY_DELAY_MOTION, SavedDataManager.KEY_MOTION_DENSITY_TO_SHOW,
                SavedDataManager.KEY_INTERVAL_COORDS}) {
            // A non-numeric value must fall back to the same defaults.
            data().putString(key, "soon");
        }
        assertEquals(5, data().getPrepareDelay());
        assertEquals(3, data().getCancelDelay());
        assertEquals(0, data().getMotionDelay());
        assertEquals(85, data().getMotionDensity());
        assertEquals(5, data().getCoordsInterval());
        data().putString(SavedDataManager.KEY_DELAY_PREPARE, "12");
        assertEquals(12, data().getPrepareDelay());
    }

    @Test
    public void floatPercentInvertsAndScales() {
        // Both points lie on (100 - p) / 10: 15 / 10 = 1.5 and 0 / 10 = 0.
        assertEquals(1.5f, AppUtils.getFloatPercent(85), 0.0001f);
        assertEquals(0f, AppUtils.getFloatPercent(100), 0.0001f);
    }

    @Test
    public void emailValidation() {
        // Null, an empty string and a string without @ are all rejected.
        assertFalse(AppUtils.isValidEmail(null));
        assertFalse(AppUtils.isValidEmail(""));
        assertFalse(AppUtils.isValidEmail("owner.mail.example"));
        assertTrue(AppUtils.isValidEmail("owner@mail.example"));
    }
}
