/*
 * Shows the preferences from R.xml.settings and listens to the default shared preferences only
 * while the screen is resumed: onResume registers the listener and onPause unregisters it. A
 * change to "lang" made in that time makes the application apply its locale again through
 * BellaNiaApp.setLocale().
 */
package com.bellania;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.bellania.utils.Logger;

/**
 * Lets the user pick the language (preference "lang"); a change is applied through
 * BellaNiaApp.setLocale().
 */
public class Settings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String LOG_TAG = "Settings";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause() means no change reaches this activity once it has
		// left the foreground.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
		// Every other key is ignored; the logged "def" shows only when "lang" holds no stored
		// string.
		if ("lang".equals(key)) {
			Logger.debug(this, LOG_TAG, "lang=" + preferences.getString(key, "def"));
			((BellaNiaApp) getApplicationContext()).setLocale();
		}
	}
}
