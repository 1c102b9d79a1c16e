/*
 * Shows the recommended apps screen: onCreate sets the layout and starts GetAllRecommended on this
 * activity. onCreateDialog builds the progress dialog for PROGRESS_DLG_ID, stores it in the public
 * progress field and starts its message at the loading text plus " 0%".
 */
package com.bellania;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.bellania.async.GetAllRecommended;
import com.bellania.utils.Logger;

/**
 * Lists every recommended app; GetAllRecommended fills recommendedXmlLayout.
 */
public class RecommendedActivity extends Activity {
	private static final String LOG_TAG = "RecommendedActivity";
	final int PROGRESS_DLG_ID = 888;
	public ProgressDialog progress;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommended);
		new GetAllRecommended(this).execute();
		Logger.debug(this, LOG_TAG, "created " + LOG_TAG);
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		if (dialogId == PROGRESS_DLG_ID) {
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading) + " 0%");
		}
		// For any other id this returns whatever progress already holds, which is null until the
		// progress dialog has been built.
		return progress;
	}
}
