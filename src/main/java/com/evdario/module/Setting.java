/*
 * A preference screen built from the settings XML, with a check box and a list preference looked
 * up by string-resource keys. The activity registers itself as both the click listener and the
 * change listener on each of the two. Each handler only logs the matching key at error level and
 * returns true, so clicks proceed as usual and every new value is accepted and persisted by the
 * preference framework.
 */
package com.evdario.module;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import me.uubook.spoken8000.R;

public class Setting extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private SharedPreferences pref = null;
	private CheckBoxPreference autoPref = null;
	private ListPreference langPref = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载设置界面
		addPreferencesFromResource(R.xml.settings);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// 通过key获得preference
		autoPref = (CheckBoxPreference) findPreference(getString(R.string.set_auto_key));
		langPref = (ListPreference) findPreference(getString(R.string.set_lang_key));

		autoPref.setOnPreferenceChangeListener(this);
		autoPref.setOnPreferenceClickListener(this);

		langPref.setOnPreferenceClickListener(this);
		langPref.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys are compared with the resource strings; a preference matching neither key falls
		// through and still returns true.
		if (preference.getKey().equals(getString(R.string.set_auto_key))) {
			Log.e(Setting.class.getSimpleName(), getString(R.string.set_auto_key));
		} else if (preference.getKey().equals(getString(R.string.set_lang_key))) {
			Log.e(Setting.class.getSimpleName(), getString(R.string.set_lang_key));
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals(getString(R.string.set_auto_key))) {
			Log.e(Setting.class.getSimpleName(), getString(R.string.set_auto_key));
		} else if (preference.getKey().equals(getString(R.string.set_lang_key))) {
			Log.e(Setting.class.getSimpleName(), getString(R.string.set_lang_key));
		}
		// Returning true lets the framework store newValue; returning false would reject the
		// change and leave the stored value as it was.
		return true;
	}
}
