/*
 * A settings screen that loads its preferences from an XML resource and shows each bit-length
 * value and its default in that preference's summary. For the license, the summary only says
 * whether the value still equals the default. It registers itself for shared-preference changes in
 * onCreate and unregisters in onDestroy. A reset entry writes the resource defaults back into
 * every preference widget.
 */
package com.renvatra.moraya;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelvivex.syncnow.example.R;

public class PreferenceSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	public static final String PREF_KEY_TIMESTAMP_BITS_LENGTH = "numTimeStampBits";
	public static final String PREF_KEY_CONTENT_ID_BITS_LENGTH = "numIdentifierBits";
	public static final String PREF_KEY_LOOP = "loop";
	public static final String PREF_KEY_LOG = "log";
	public static final String PREF_KEY_RESET_SETTINGS = "resetSettingsPref";
	public static final String PREF_KEY_LICENSE = "license";

	private CheckBoxPreference mTimestampLoopingPref;
	private CheckBoxPreference mLogFilePref;
	private Preference mResetToDefaultValuesPref;
	private EditTextPreference mLicense;
	private EditTextPreference mIdBitsLength;
	private EditTextPreference mTstBitsLength;

	private Resources mResources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The findPreference lookups below return the inflated widgets only after this resource is
		// added, so this must stay first.
		this.addPreferencesFromResource(R.xml.preference);

		mResources = this.getResources();

		mIdBitsLength = (EditTextPreference) findPreference(PREF_KEY_CONTENT_ID_BITS_LENGTH);
		mTstBitsLength = (EditTextPreference) findPreference(PREF_KEY_TIMESTAMP_BITS_LENGTH);
		mLicense = (EditTextPreference) findPreference(PREF_KEY_LICENSE);
		mTimestampLoopingPref = (CheckBoxPreference) findPreference(PREF_KEY_LOOP);
		mLogFilePref = (CheckBoxPreference) findPreference(PREF_KEY_LOG);
		mResetToDefaultValuesPref = findPreference(PREF_KEY_RESET_SETTINGS);

		SharedPreferences preferenceMgr = PreferenceManager
				.getDefaultSharedPreferences(this);
		preferenceMgr.registerOnSharedPreferenceChangeListener(this);

		// The listener fires only on later changes, so these calls fill the three summaries once
		// at startup.
		onSharedPreferenceChanged(preferenceMgr, PREF_KEY_CONTENT_ID_BITS_LENGTH);
		onSharedPreferenceChanged(preferenceMgr, PREF_KEY_TIMESTAMP_BITS_LENGTH);
		onSharedPreferenceChanged(preferenceMgr, PREF_KEY_LICENSE);

		mResetToDefaultValuesPref.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// This mirrors the registration in onCreate so the destroyed activity stops receiving
		// change callbacks.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference aPreference) {

		// Setting text or checked state on these widgets also stores the value, which triggers
		// onSharedPreferenceChanged to refresh the summaries. The license summary is still set
		// directly below.
		mIdBitsLength.setText(mResources
				.getString(R.integer.numIdentifierBitsDefaultValue));
		mTstBitsLength.setText(mResources
				.getString(R.integer.numTimeStampBitsDefaultValue));
		mTimestampLoopingPref.setChecked(mResources
				.getBoolean(R.bool.loopDefaultValue));
		mLogFilePref.setChecked(mResources.getBoolean(R.bool.logDefaultValue));
		mLicense.setText(mResources.getString(R.string.licenseDefaultValue));
		mLicense.setSummary(mResources.getString(R.string.licenseSummaryDefaultValue));
		
		// Returning true reports the click as handled.
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences,
			String aKeyStr) {

		String defaultValueStr;
		String tempValueStr;
		// The keys are checked separately, so the loop and log keys fall through with no summary
		// update.
		if (aKeyStr.equals(PREF_KEY_CONTENT_ID_BITS_LENGTH)) {
			defaultValueStr = mResources
					.getString(R.integer.numIdentifierBitsDefaultValue);
			tempValueStr = aSharedPreferences.getString(aKeyStr,
					defaultValueStr);
			// For example, if the stored text is 32 and the default reads 24, the summary is
			// "Value=32 (default = 24bits)".
			mIdBitsLength.setSummary("Value=" + tempValueStr + " (default = "
					+ defaultValueStr + "bits)");
		}
		if (aKeyStr.equals(PREF_KEY_TIMESTAMP_BITS_LENGTH)) {
			defaultValueStr = mResources
					.getString(R.integer.numTimeStampBitsDefaultValue);
			tempValueStr = aSharedPreferences.getString(aKeyStr,
					defaultValueStr);
			mTstBitsLength.setSummary("Value=" + tempValueStr + " (default = "
					+ defaultValueStr + "bits)");
		}
		if (aKeyStr.equals(PREF_KEY_LICENSE)) {
			defaultValueStr = mResources.getString(R.string.licenseDefaultValue);
			// A missing license entry falls back to the default, so it counts as unchanged.
			if (defaultValueStr.equals(aSharedPreferences.getString(aKeyStr,
					defaultValueStr))) {
				mLicense.setSummary(mResources.getString(R.string.licenseSummaryDefaultValue));
			} else {
				mLicense.setSummary(mResources.getString(R.string.licenseSummaryChangedValue));
			}
		}
		
	}

}
