/*
 * Opens the settings screen under Robolectric. It changes the timestamp bit count, licence, log
 * and loop preferences through their preference objects, then checks that the summaries follow the
 * new values. It then runs the reset item. After that it checks that shared preferences hold each
 * default and that the summaries show the defaults again.
 */
package com.renvatra.moraya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSettingsTest {

    @Test
    public void summariesFollowValuesAndResetRestoresDefaults() {
        PreferenceSettings settings = Robolectric.buildActivity(PreferenceSettings.class).setup().get();
        EditTextPreference timeStampBits = (EditTextPreference) settings.findPreference("numTimeStampBits");
        EditTextPreference license = (EditTextPreference) settings.findPreference("license");
        CheckBoxPreference log = (CheckBoxPreference) settings.findPreference("log");
        assertEquals("Value=24 (default = 24bits)", timeStampBits.getSummary().toString());

        // Values set through the preference objects are stored in shared preferences, which the
        // reset is expected to overwrite.
        timeStampBits.setText("12");
        license.setText("0123-4567");
        log.setChecked(true);
        ((CheckBoxPreference) settings.findPreference("loop")).setChecked(true);
        assertEquals("Value=12 (default = 24bits)", timeStampBits.getSummary().toString());
        assertEquals("License set", license.getSummary().toString());

        Preference reset = settings.findPreference("resetSettingsPref");
        // Calls the reset item's click listener directly, as a click on that item would.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Each lookup's fallback differs from its expected value: null against a string, true
        // against false. So an assertion fails if the key was removed instead of reset.
        assertEquals("24", prefs.getString("numTimeStampBits", null));
        assertEquals("0", prefs.getString("numIdentifierBits", null));
        assertEquals("", prefs.getString("license", null));
        assertFalse(prefs.getBoolean("loop", true));
        assertFalse(prefs.getBoolean("log", true));
        assertEquals("Value=24 (default = 24bits)", timeStampBits.getSummary().toString());
        // An empty stored licence must show the no-licence summary.
        assertEquals("No license set", license.getSummary().toString());
    }
}
