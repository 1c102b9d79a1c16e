/*
 * Application-wide state shared by the activities: the fixed start and domain URLs, the API URLs,
 * the effect count and lists filled during loading, and the UI locale. At creation the locale is
 * read from the "lang" preference. It is applied again after every configuration change, so a
 * system change does not replace the chosen language.
 */
package com.bellania;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bellania.utils.Logger;
import com.bellania.utils.RecommendedForYou;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BellaNiaApp extends Application {
	private static final String LOG_TAG = "BellaNiaApp";
	/**
	 * BellaNiaActivity uses these both as activity result codes and as handler message codes, so
	 * they must not clash with its HANDLE_ values.
	 */
	public final static int RESULT_NO_INTERNET = 9997;
	public final static int RESULT_TERMINATE_BAD_CROP = 9998;
	public final static int RESULT_TERMINATE = 9999;
	public final String startUrl = "http://www.api-host.example/aapi?json=1&do=init&apikey=YOUR_API_KEY";
	public final String domainUrl = "http://www.api-host.example/";
	private String apiUrl, apiImgUrl;
	public boolean standartProgress = false;
	public boolean resultActivityLoaded = false;
	private int amount = 0;
	private ArrayList<RecommendedForYou> recommendedForYou;
	private SharedPreferences preferences;
	private String lang;
	private Locale locale;
	/**
	 * BellaNiaActivity.firstLoad replaces this list, and updateEffectsGrid adds to it. Every
	 * activity that reads it sees the same instance.
	 */
	public ArrayList<HashMap<String, Object>> effects;
	public String[] favoritesPositions;
	public ArrayList<HashMap<String, Object>> effectsFromFavorites;
	public String log = "";
	public Uri tmpUri;
	public int lastSelectedPosition;

	@Override
	public void onCreate() {
		// The locale is set here, before any activity reads resources.
		setLocale();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLocale();
	}

	public void setLocale() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "def" is the default when the preference is missing, and it means follow the system
        // locale.
        lang = preferences.getString("lang", "def");
        updateLocale();
	}

	/**
	 * lang must already be set, so setLocale has to run first, as onCreate does. Example: lang
	 * "de" gives new Locale("de"), while "def" takes the system configuration's locale.
	 */
	public void updateLocale() {
    	final Locale locale;
    	if (lang.equals("def")) {
    		locale = Resources.getSystem().getConfiguration().locale;
		} else {
			locale = new Locale(lang);
		}
    	this.locale = locale;
        // Both the process default locale and the base context's resource configuration are
        // changed, so formatting and resource lookups use the same language.
        Locale.setDefault(locale);
        final Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
        Logger.debug(this, LOG_TAG,
        		"set locale: "+ locale.getDisplayName(locale) +
        		" (" + locale.getDisplayCountry(locale) + "_" + locale.getDisplayLanguage(locale) + ")");
	}

	public Locale getLocale() {
		return this.locale;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(final String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getApiImgUrl() {
		return apiImgUrl;
	}

	public void setApiImgUrl(final String apiImgUrl) {
		this.apiImgUrl = apiImgUrl;
	}

	public void setAmount(final int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}

	public ArrayList<RecommendedForYou> getRecommendedForYou() {
		return recommendedForYou;
	}

	public void setRecommendedForYou(final ArrayList<RecommendedForYou> recommendedForYou) {
		this.recommendedForYou = recommendedForYou;
	}

	/**
	 * Only logs the max, free and total heap bytes from Runtime. It does not release any memory.
	 */
	public static void memClean(final Context context) {
		Runtime runtime = Runtime.getRuntime();
		Logger.debug(context.getApplicationContext(), LOG_TAG,
				"MEMTEST:: MAX=" + runtime.maxMemory() +
				"; FREE=" + runtime.freeMemory() +
				"; TOTAL=" + runtime.totalMemory());
	}
}
