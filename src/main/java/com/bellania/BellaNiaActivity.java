/*
 * Main screen activity: it checks connectivity, starts a task that loads the initial URLs and
 * later a task that fills the shared effect list on the application object, then shows that list
 * as a grid. The public methods firstLoad, updateEffectsGrid and updateGrid start the effect-list
 * load and rebuild the grid from appState.effects. Worker threads and results from child
 * activities reach the UI only as mHandler messages. With no connection, a dialog either finishes
 * the activity or opens wireless settings. On return from settings, onResume polls for the
 * connection and restarts the flow.
 */
package com.bellania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fedorvlasov.lazylist.LazyAdapter;
import com.bellania.async.LoadEffectUrlsTask;
import com.bellania.async.LoadUrlsTask;
import com.bellania.utils.AdMobActivity;
import com.bellania.utils.EffectOnItemClickListener;
import com.bellania.utils.FavoriteManager;
import com.bellania.utils.FullscreenProgressDialog;
import com.bellania.utils.ImageCache;
import com.bellania.utils.Logger;
import com.bellania.utils.Terminator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BellaNiaActivity extends SuperActivity {
	private static final String LOG_TAG = "BellaNiaActivity";
	/**
	 * These are message codes for mHandler's switch. The BellaNiaApp result codes 9997 and 9999 go
	 * through the same switch, so any new code must differ from them and from the existing cases.
	 */
	public static final int HANDLE_CREATE_AD = 0;
	public static final int HANDLE_FIREPROC = 1;
	public static final int HANDLE_TERMINATE = 2;
	public static final int REQUEST_GET_INTERNET = 1000;
	public static final int HANDLE_FINISH = 2;
	private static final int IDM_SETTINGS = 101;
	/**
	 * Only this id is recognized by onCreateDialog.
	 */
	final int PROGRESS_DLG_ID = 777;
	public GridView mGrid;
	public ProgressDialog progress;
	public FullscreenProgressDialog fProgress;
	/**
	 * Set to true by the OK button of the no-internet dialog just before wireless settings open.
	 * onResume reads it and clears it, so the polling below runs once per trip to settings.
	 */
	boolean isFromSettings = false;
	public LazyAdapter adapter;
	Bundle savedInstanceState;
	AlertDialog alertDialog;
	/**
	 * Both task references are kept so a running task can be cancelled before a new one starts and
	 * again in onDestroy. This keeps at most one of each alive.
	 */
	AsyncTask<String, Integer, String[]> mLoadUrlsTask;
	AsyncTask<Object, Integer, ArrayList<HashMap<String, Object>>> mLoadEffectUrlsTask;
	Terminator mTerminator;
	public BellaNiaApp appState;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		setContentView(R.layout.main);
		// The AdMob workaround activity is started only while its static field is still null, so
		// re-creating this activity does not launch it again.
		if (AdMobActivity.AdMobMemoryLeakWorkAroundActivity == null) {
			AdMobActivity.startAdMobActivity(this);
		}
		mGrid = (GridView) findViewById(R.id.effectsGridView);
		fProgress = (FullscreenProgressDialog) findViewById(R.id.progressBar);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.headerLayout);
		// Tapping the header does the same as the back key, including the rate prompt.
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onBackPressed();
			}
		});
		// This must run after the view lookups, because finishOnNoInternet writes to fProgress.
		fireProcess();
		Logger.debug(this, LOG_TAG, "created BellaNiaActivity");
	}

	@Override
	protected void onResume() {
		if (isFromSettings) {
			isFromSettings = false;
			Logger.debug(this, LOG_TAG, "onResume: isFromSettings=true");
			showWaitDialog();
			// wait up to ~10 seconds for the connection to come back
			new Thread() {
				@Override
				public void run() {
					setName("onResumeWaitThread_" + LOG_TAG);
					int count = 0;
					while (!isOnline()) {
						if (count++ >= 100) {
							break;
						} else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException ie) {
								// keep polling
							}
						}
					}
					// The result goes back as a message instead of calling fireProcess here. That
					// way the UI work runs on the handler's thread, not on this worker thread.
					dismissWaitDialog();
					if (isOnline()) {
						mHandler.obtainMessage(HANDLE_FIREPROC).sendToTarget();
					} else {
						mHandler.obtainMessage(BellaNiaApp.RESULT_NO_INTERNET)
								.sendToTarget();
					}
				}
			}.start();
		} else if (!isOnline()) {
			finishOnNoInternet();
		}
		// The grid's views are refreshed from the current adapter whenever the activity comes
		// back.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The favorites count is read again each time the activity becomes visible, so changes
		// made in other screens show up.
		FavoriteManager fm = new FavoriteManager(this);
		int count = fm.getCount();
		TextView txt = (TextView) findViewById(R.id.favoritesCount);
		txt.setText("" + count);
		Logger.debug(this, LOG_TAG, "started BellaNiaActivity");
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt a running task. Clearing the fields prevents a second cancel
		// on stale references.
		if (mLoadUrlsTask != null) {
			mLoadUrlsTask.cancel(true);
			mLoadUrlsTask = null;
		}
		if (mLoadEffectUrlsTask != null) {
			mLoadEffectUrlsTask.cancel(true);
			mLoadEffectUrlsTask = null;
		}
		// adViewHolder and adView are inherited fields. The views are detached and the ad
		// destroyed before super.onDestroy.
		if (adViewHolder != null) {
			adViewHolder.removeAllViews();
			adViewHolder = null;
		}
		if (adView != null) {
			adView.destroyDrawingCache();
			adView.destroy();
			adView = null;
		}
		Logger.debug(this, LOG_TAG, "destroyed BellaNiaActivity");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// The switch is on resultCode, not requestCode. All three cases become a RESULT_TERMINATE
		// message. A null payload (no internet) makes the handler finish at once, while a string
		// payload first shows that text in a dialog.
		switch (resultCode) {
		case BellaNiaApp.RESULT_NO_INTERNET:
			mHandler.obtainMessage(BellaNiaApp.RESULT_TERMINATE, null).sendToTarget();
			break;
		case BellaNiaApp.RESULT_TERMINATE_BAD_CROP:
			mHandler.obtainMessage(BellaNiaApp.RESULT_TERMINATE,
					getString(R.string.app_err_bad_crop)).sendToTarget();
			break;
		case BellaNiaApp.RESULT_TERMINATE:
			mHandler.obtainMessage(BellaNiaApp.RESULT_TERMINATE,
					getString(R.string.app_err_bad_internet)).sendToTarget();
			break;
		default:
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * isFromSettings is cleared here as well, so a later onResume does not start another polling
	 * thread.
	 */
	private void fireProcess() {
		isFromSettings = false;
		if (!isOnline()) {
			finishOnNoInternet();
		} else {
			LinearLayout lt = (LinearLayout) findViewById(R.id.favoritesLayout);
			lt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					BellaNiaActivity c = (BellaNiaActivity) v.getContext();
					Intent intent = new Intent(c, FavoritesActivity.class);
					// The favorites screen is started with RESULT_TERMINATE as its request code.
					// Its result code, not this value, decides what onActivityResult does.
					c.startActivityForResult(intent, BellaNiaApp.RESULT_TERMINATE);
				}
			});
			appState = ((BellaNiaApp) getApplicationContext());
			appState.standartProgress = false;
			// Any earlier load is cancelled before a new LoadUrlsTask starts with the start URL
			// and the domain URL as its two parameters.
			if (mLoadUrlsTask != null) {
				mLoadUrlsTask.cancel(true);
				mLoadUrlsTask = null;
			}
			mLoadUrlsTask = new LoadUrlsTask(this, appState).execute(
					appState.startUrl, appState.domainUrl);
			// The old Terminator is stopped before a new one is built on mHandler, so only one
			// runs at a time.
			if (mTerminator != null) {
				mTerminator.doStop();
				mTerminator = null;
			}
			mTerminator = new Terminator(mHandler);
			mTerminator.start();
			ImageCache ic = new ImageCache(this);
			ic.clearTmpFolder();
		}
	}

	/**
	 * isFinishing guards against showing a dialog on an activity that is closing. The full-screen
	 * progress view is shown at 0% behind the dialog. Any previous alertDialog is dismissed first,
	 * so at most one is open.
	 */
	public void finishOnNoInternet() {
		if (!this.isFinishing()) {
			Logger.error(this, LOG_TAG, "no Internet!!!");
			fProgress.setMessage(getString(R.string.loading) + " 0%");
			fProgress.setVisibility(View.VISIBLE);
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.app_err_no_internet))
					.setCancelable(false)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									mHandler.obtainMessage(BellaNiaActivity.HANDLE_FINISH).sendToTarget();
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									// The flag must be set before settings open, because onResume
									// reads it when the user returns.
									isFromSettings = true;
									Intent mIntent = new Intent(
											"android.settings.WIRELESS_SETTINGS");
									startActivity(mIntent);
								}
							});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, IDM_SETTINGS, Menu.NONE, getString(R.string.settings))
				.setIcon(R.drawable.icon_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == IDM_SETTINGS) {
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
		}
		// false is returned for every item, including IDM_SETTINGS after it has started Settings.
		return false;
	}

	/**
	 * The info label shows appState's amount. appState.effects is replaced with a new empty list,
	 * and that same list goes to the task both in its constructor and as the last execute
	 * parameter, after 0, the amount, both API URLs and true.
	 */
	public void firstLoad() {
		Logger.debug(this, LOG_TAG, "first load!");
		TextView txt = (TextView) findViewById(R.id.infoTxt);
		Integer amount = appState.getAmount();
		txt.setText(getString(R.string.effectsList) + " [" + amount.toString()
				+ "]");
		appState.effects = new ArrayList<HashMap<String, Object>>();
		if (mLoadEffectUrlsTask != null) {
			mLoadEffectUrlsTask.cancel(true);
			mLoadEffectUrlsTask = null;
		}
		mLoadEffectUrlsTask = new LoadEffectUrlsTask(this,
				appState.effects).execute(0, amount, appState.getApiUrl(),
				appState.getApiImgUrl(), true, appState.effects);
		if (mTerminator != null) {
			mTerminator.doStop();
			mTerminator = null;
		}
		mTerminator = new Terminator(mHandler);
		mTerminator.start();
	}

	public void updateEffectsGrid(
			final ArrayList<HashMap<String, Object>> urlsList,
			final boolean firstLoad) {

		Logger.debug(this, LOG_TAG, "updateEffectsGrid ("
				+ urlsList.size()
				+ " items,firstLoad=" + firstLoad + ")...");
		// On a first load the new items go in front. Example: effects [A, B] with urlsList [C]
		// becomes [C, A, B], or [A, B, C] when firstLoad is false.
		if (firstLoad) {
			appState.effects.addAll(0, urlsList);
		} else {
			appState.effects.addAll(urlsList);
		}
		// The grid is always rebuilt from the whole shared list, not just the new items. The ad
		// view is created after that.
		updateGrid(appState.effects);
		createAdView(R.id.adView, this);
	}

	public void updateGrid(final ArrayList<HashMap<String, Object>> urlsList) {
		Logger.debug(this, LOG_TAG, "updateGrid (" + urlsList.size()
				+ " items)...");
		// li and li1 are parallel lists with one entry per map at the same index. A map without
		// "listUrl" or "isNew" adds null at that position.
		List<String> li = new ArrayList<String>();
		List<Boolean> li1 = new ArrayList<Boolean>();
		for (HashMap<String, Object> hm : urlsList) {
			li.add((String) hm.get("listUrl"));
			li1.add((Boolean) hm.get("isNew"));
		}
		// Any exception from building or attaching the adapter is only logged.
		try {
			adapter = new LazyAdapter(this, li, li1);
			mGrid.setAdapter(adapter);
			mGrid.setOnItemClickListener(new EffectOnItemClickListener(urlsList, this));
		} catch (Exception e) {
			Logger.debug(this, LOG_TAG, "updateGrid fail");
			Logger.error(this, LOG_TAG, "updateGrid fail", e);
		}
	}

	public LazyAdapter getAdapter() {
		return adapter;
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Logger.debug(this, LOG_TAG, "onCreateDialog: dialogId=" + dialogId);
		switch (dialogId) {
		case PROGRESS_DLG_ID:
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading) + " 0%");
			break;
		}
		// progress is returned for every id. For an id other than PROGRESS_DLG_ID this is whatever
		// the field already holds, which may be null.
		return progress;
	}

	@Override
	public void onBackPressed() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean rateMe = settings.getBoolean("rateFlag", false);
		boolean rated = settings.getBoolean("ratedFlag", false);
		// The prompt appears only when rateFlag is true and ratedFlag is false. Both buttons set
		// ratedFlag, so it is shown at most once. Without the prompt, back sends the task to the
		// background instead of finishing.
		if (rateMe && !rated) {
			// Ask the user if they want to rate:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.app_needs_rate))
					.setCancelable(false)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int id) {
									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(BellaNiaActivity.this);
									SharedPreferences.Editor prefEditor = settings.edit();
									prefEditor.putBoolean("ratedFlag", true);
									prefEditor.commit();
									moveTaskToBack(true);
								}
							})
					.setPositiveButton("Rate",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int id) {
									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(BellaNiaActivity.this);
									SharedPreferences.Editor prefEditor = settings.edit();
									prefEditor.putBoolean("ratedFlag", true);
									prefEditor.commit();
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// Opens this app's store page with an ACTION_VIEW intent.
									intent.setData(Uri.parse("market://details?id=com.bellania"));
									startActivity(intent);
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			moveTaskToBack(true);
		}
	}

	public void cancelTerminator() {
		// mTerminator must not be null here, so fireProcess or firstLoad has to run first.
		mTerminator.doStop();
	}

	/**
	 * The handler is created as a field initializer during construction on the main thread, so its
	 * messages run on the main thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case HANDLE_FIREPROC:
				fireProcess();
				break;
			case HANDLE_FINISH:
				finish();
				break;
			case BellaNiaApp.RESULT_TERMINATE:
				if (alertDialog != null) {
					alertDialog.dismiss();
					alertDialog = null;
				}
				// A null payload finishes at once. A non-empty string shows a dialog whose OK
				// finishes the activity. An empty string only dismisses the old dialog and leaves
				// the activity open.
				if (msg.obj != null) {
					if ((((String) msg.obj).length() > 0)
							&& !isFinishing()) {
						if (alertDialog != null) {
							alertDialog.dismiss();
							alertDialog = null;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BellaNiaActivity.this);
						builder.setMessage((String) msg.obj)
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialog,
													final int id) {
												finish();
											}
										});
						alertDialog = builder.create();
						alertDialog.show();
					}
				} else {
					finish();
				}
				break;
			case BellaNiaApp.RESULT_NO_INTERNET:
				finishOnNoInternet();
				break;
			default:
				break;
			}
		}
	};
}
