/*
 * Stand-in for the AdMob ad view: the ad service is not rebuilt here. It shows a plain "Ad"
 * placeholder of banner height and loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(final Activity activity) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(0xFF424242);
		setBackgroundColor(0xFFE0E0E0);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (50 * activity.getResources().getDisplayMetrics().density)));
	}

	/** Nothing to release: the stand-in holds no ad. */
	public void destroy() {
	}
}
