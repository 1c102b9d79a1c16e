package com.bellania.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started once by the main screen: it keeps itself in a static field, so every ad view is built on
 * this one activity instead of holding on to the screens, and then leaves the main screen in front.
 */
public class AdMobActivity extends Activity {
	private static final String LOG_TAG = "AdMobActivity";
	public static Activity AdMobMemoryLeakWorkAroundActivity;

	public static void startAdMobActivity(final Activity activity) {
		Intent intent = new Intent(activity, AdMobActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdMobMemoryLeakWorkAroundActivity = this;
		Logger.debug(this, LOG_TAG, "created AdMobActivity");
		finish();
	}
}
