package com.bellania;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.bellania.utils.AdMobActivity;
import com.bellania.utils.Logger;
import com.google.ads.AdView;

/**
 * Base of the app's screens: the connection check, a wait dialog that worker threads may dismiss,
 * and the ad view in the screen's ad holder.
 */
public class SuperActivity extends Activity {
	private static final String LOG_TAG = "SuperActivity";
	protected AdView adView;
	protected ViewGroup adViewHolder;
	private ProgressDialog waitDialog;

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void showWaitDialog() {
		waitDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
	}

	public void dismissWaitDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (waitDialog != null) {
					waitDialog.dismiss();
					waitDialog = null;
				}
			}
		});
	}

	/**
	 * Puts one ad view into the holder with the given id, replacing the one shown before. The ad
	 * view lives on the AdMob activity once that has started.
	 */
	public void createAdView(final int holderId, final Activity activity) {
		adViewHolder = (ViewGroup) activity.findViewById(holderId);
		Activity adActivity = AdMobActivity.AdMobMemoryLeakWorkAroundActivity != null
				? AdMobActivity.AdMobMemoryLeakWorkAroundActivity : activity;
		if (adView != null) {
			adView.destroy();
		}
		adViewHolder.removeAllViews();
		adView = new AdView(adActivity);
		adViewHolder.addView(adView);
		Logger.debug(this, LOG_TAG, "ad view created");
	}
}
