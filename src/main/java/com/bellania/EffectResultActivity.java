/*
 * Shows the image produced by applying an effect to a picture passed in from the previous screen,
 * and lets the user share it, save it or open recommendations. onCreate wires the buttons, marks
 * the effect as seen and, when online, starts the upload through fireProc together with a
 * Terminator bound to mHandler. The async tasks call back through setResultBitmap,
 * setResultBitmapFile, setPreview and getFProgress. When there is no connection,
 * finishOnNoInternet either finishes with RESULT_NO_INTERNET or sends the user to wireless
 * settings. On return, isFromSettings makes onResume poll for a connection and retry the upload.
 * mHandler runs the no-Internet and terminate outcomes on the main thread.
 */
package com.bellania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.LazyAdapter;
import com.bellania.async.GetRandomRecommended;
import com.bellania.async.LoadImageTask;
import com.bellania.async.UploadImageTask;
import com.bellania.utils.ActivityViewable;
import com.bellania.utils.FullscreenProgressDialog;
import com.bellania.utils.ImageCache;
import com.bellania.utils.Logger;
import com.bellania.utils.Terminator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.metalev.multitouch.photosortr.PhotoSortrView;

/** Shows result of effect processing (new image) */
public class EffectResultActivity extends SuperActivity implements ActivityViewable {

	/**
	 * Menu item id matched in onOptionsItemSelected to open Settings.
	 */
	private static final   int IDM_SETTINGS = 101;

	private static final String LOG_TAG = "EffectResultActivity";

	/**
	 * setPreview draws only when this is non-null, but the view itself is built from
	 * resultBitmapFile, so both must be set before a preview appears.
	 */
	private Bitmap resultBitmap;
	/**
	 * Source for the share, save and preview actions; each of them reads the image from this file
	 * rather than from resultBitmap.
	 */
	private File resultBitmapFile;

	private PhotoSortrView photoSortrView;

	/** bitmap to upload */
	private Bitmap sourceBitmap;
	
	/**
	 * Effect description passed in the intent; onCreate adds the API "url" entry before it is
	 * handed to UploadImageTask.
	 */
	public HashMap<String, String> itemData;

	AsyncTask<Object, Integer, String> mUploadImageTask;
	AsyncTask<String, Integer, Bitmap> mLoadImageTask; 

	Terminator mTerminator;
	public Context context;

	AlertDialog alertDialog;
	/**
	 * Set by the OK button of the no-Internet dialog so that the next onResume waits for a
	 * connection and restarts the upload.
	 */
	boolean isFromSettings = false;

	/**
	 * Dialog id answered by onCreateDialog with an upload ProgressDialog.
	 */
	final int PROGRESS_DLG_ID = 888;
	public ProgressDialog progress;
	public FullscreenProgressDialog fProgress;

	/**
	 * When false, setPreview gives the image view no space reserved for recommendations.
	 */
	public boolean isRecommendedExist = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.effect_result);
		createAdView(R.id.adView3, this);
		
		context = EffectResultActivity.this;
		
		//restart application if data has been cleared
		if (!((BellaNiaApp) getApplication()).standartProgress) {
			// The launcher intent for this package is restarted with CLEAR_TOP and this instance
			// finishes, so the else branch never runs on lost data.
			Logger.error(this, LOG_TAG, "App Data has been lost!!! It seems user cleared it.");
		    Intent i = getBaseContext().getPackageManager()
		             .getLaunchIntentForPackage( getBaseContext().getPackageName() );
		    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(i);
		    finish();
		}
		else {
			
			fProgress = (FullscreenProgressDialog) findViewById(R.id.progressBar);

			final Bundle extras = getIntent().getExtras();	
			// With no extras nothing is wired and no upload starts; the screen stays empty.
			if (extras == null) {
				return;
			}
			else {
				sourceBitmap = (Bitmap) extras.get("selectedBitmap");
				itemData = (HashMap<String, String>) extras.getSerializable("itemData");
				
				TextView info = (TextView) findViewById(R.id.infoTxt); 
				String name = itemData.get("name");		
				info.setText(name);
				
				BellaNiaApp appState = ((BellaNiaApp)getApplicationContext());
				// The upload task receives itemData, so the server URL must be in it before
				// fireProc runs.
				itemData.put("url", appState.getApiUrl());

				final View shareButton = findViewById(R.id.shareButton);
				shareButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Each share writes a new file named with the current milliseconds into
						// the app's external "tmp" folder, so earlier shares are not overwritten.
						File path = context.getExternalFilesDir("tmp"); //unsereApp/files/tmp
						File fileTmp=new File(path, "tmp_"+String.valueOf(System.currentTimeMillis())+".jpg");
						try {
							FileOutputStream out = new FileOutputStream(fileTmp);
							// The result file is decoded and re-encoded as JPEG at quality 100, so
							// the shared copy is a plain JPEG whatever the source format.
							ImageCache.Utils.getBitmapFromFile(EffectResultActivity.this, resultBitmapFile).compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.close();
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("image/jpeg");
							share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileTmp));
							startActivity(Intent.createChooser(share, "Share Image"));
						} 
						catch (IOException e) {
							// Only IOException is caught here; the chooser is not shown when
							// writing fails.
							Logger.error(EffectResultActivity.this, LOG_TAG, "failed to init sharing:", e);
						}
					}

				});

				final View saveButton = findViewById(R.id.saveButton);
				saveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String fName = "LP_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
						try {
							// Saves go to this fixed folder, which mkdirs creates on first use;
							// files are named "LP_" plus the current milliseconds.
							File pathToFolder = new File("/sdcard/BellaNia/");
							pathToFolder.mkdirs();
							File outFile = new File(pathToFolder, fName);
							// The result file is copied byte for byte rather than re-encoded as in
							// sharing.
							ImageCache.Utils.copyfile(EffectResultActivity.this, resultBitmapFile, outFile);	

							// Hands the new file to the media scanner so the gallery picks it up,
							// before the toast reports it saved.
							MediaScannerConnection.scanFile(context, new String[] { outFile.getPath() }, null, null);
							Toast toast = Toast.makeText(context, getString(R.string.savedInGallery), Toast.LENGTH_SHORT);
							toast.show();
						} 
						catch (Exception e) {
							// Any failure, including a failed copy, is only logged; the saved
							// toast is not shown.
							Logger.error(EffectResultActivity.this, LOG_TAG, "failed to save image [/sdcard/BellaNia/" + fName + "]:", e);
						}
					}
				});


				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.headerLayout);
				linearLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBackPressed();
					}
				}
				);


				TextView textViewRecommended = (TextView) findViewById(R.id.test_recommended_link);
				textViewRecommended.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(EffectResultActivity.this, RecommendedActivity.class);
						startActivity(intent);					
					}
				} 
				);	

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefEditor = settings.edit();
				// Written in one commit: rateFlag is raised and the per-effect flag "isNewEffect"
				// + id is cleared, e.g. "isNewEffect42" for id "42".
				prefEditor.putBoolean("rateFlag", true);
				prefEditor.putBoolean("isNewEffect"+itemData.get("id"), false);
				prefEditor.commit(); 

				//mark the selected effect as no longer new
				LazyAdapter.isNew.set(appState.lastSelectedPosition, false);

				if(mUploadImageTask != null) {
					mUploadImageTask.cancel(true);
					mUploadImageTask = null;
				}

				// The recommendation request is sent only here; a retry after visiting settings
				// restarts just the upload.
				if (isOnline()) {
					fireProc();
					makeRandomRecommended();
				}    	
				else {
					finishOnNoInternet();
				}
				Logger.debug(this, LOG_TAG, "created " + LOG_TAG);
			}
		}
	}

	@Override
	protected void onResume(){	

		// Only true after the user chose OK in the no-Internet dialog and came back from settings.
		if(isFromSettings) {
			Logger.debug(this, LOG_TAG, "onResume: isFromSettings=true");
			isFromSettings = false;
			// A background thread waits for the connection so the main thread is not blocked while
			// the dialog is shown.
			showWaitDialog();
			
			new Thread() {
		        @Override
		        public void run() {
		            setName("onResumeWaitThread_EffectResultActivity");
		            // Up to 50 sleeps of 100 ms are allowed; on the 51st offline check the loop
		            // breaks, so the wait is about 5 seconds at most.
		            int delaysCount = 0;
		            while(!isOnline()) {
		                if (delaysCount++ < 50)
		                    try {
		                        Thread.sleep(100);
		                    } catch (InterruptedException e) {
		                    }
		                else break;
		            }
		            dismissWaitDialog();
		            
		            if (isOnline()) {  			   			
		    			// The upload task and its Terminator are started on the main thread.
		    			runOnUiThread(new Runnable() {
		    				public void run() {
		    					fireProc();
		    				}
		    			});
		    		}
		    		else { 			
		    			// The dialog has to be built on the main thread, so the failure is posted
		    			// to mHandler instead of calling finishOnNoInternet here.
		    			mHandler.obtainMessage(BellaNiaApp.RESULT_NO_INTERNET).sendToTarget(); 
		    		}
		            
		            
		        }
		    }.start();
			
			// Without a connection at create, no preview was ever made.
			if (photoSortrView != null) {
				photoSortrView.loadImages(this);
			}

		}	
		else {
			// A normal resume while offline shows the dialog again instead of continuing.
			if (! isOnline()) {				
				finishOnNoInternet();
			}
		}
		super.onResume();		
	}
	

	/**
	 * upload image to server
	 */
	private void fireProc(){	
		// Only one upload runs at a time; a retry cancels the previous task before starting a new
		// one.
		if(mUploadImageTask != null) {
			mUploadImageTask.cancel(true);
			mUploadImageTask = null;
		}
		mUploadImageTask = (new UploadImageTask(this)).execute(sourceBitmap, itemData);

		//cancel previous timeout runnable 
		if(mTerminator != null){
			// The previous timeout is stopped before a new one starts, so a stale Terminator
			// cannot end the retried upload.
			mTerminator.doStop();
			mTerminator = null;
		}
		// The Terminator gets mHandler, whose RESULT_TERMINATE case sets that result and finishes
		// this activity.
		mTerminator = new Terminator(mHandler);
		mTerminator.start();
	}

	/**
	 * non-blocking launch of RandomRecommendedURL request
	 */
	private void makeRandomRecommended(){			
		(new GetRandomRecommended(this)).execute(); 
	}

	/**
	 * finishing activity with message about required INT
	 */ 
	public void finishOnNoInternet(){
		// Skipped while finishing; any earlier dialog is dismissed first, so at most one of these
		// dialogs is shown.
		if (!isFinishing()) {
			Logger.error(this, LOG_TAG, "no Internet!!!");
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable: the user must choose between finishing with RESULT_NO_INTERNET and
			// opening wireless settings.
			builder.setMessage(getString(R.string.app_err_no_internet))
			.setCancelable(false)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					setResult(BellaNiaApp.RESULT_NO_INTERNET);
					finish();
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					isFromSettings = true;
					Intent mIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(mIntent);
				}
			});

			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	public void onStop(){
		super.onStop();	
		((BellaNiaApp)getApplicationContext()).resultActivityLoaded = false;
		Logger.debug(this, LOG_TAG, "stopped " + LOG_TAG);
	}

	@Override
	protected void onDestroy() {
		// Running tasks are cancelled so that they do not report back to a destroyed activity.
		if(mUploadImageTask != null) {
			mUploadImageTask.cancel(true);
			mUploadImageTask = null;
		}
		
		if(mLoadImageTask != null) {
			mLoadImageTask.cancel(true);
			mLoadImageTask = null;
		}

		// adViewHolder and adView are the ad views set up by createAdView; they are released
		// before super.onDestroy.
		if (adViewHolder != null){
			adViewHolder.removeAllViews();
			adViewHolder = null;
		}
		if (adView != null) {
			adView.destroyDrawingCache();
			adView.destroy();
			adView = null;
		}
		Logger.debug(this, LOG_TAG, "destroyed " + LOG_TAG);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, IDM_SETTINGS, Menu.NONE, getString(R.string.settings)).setIcon(R.drawable.icon_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
		case IDM_SETTINGS:
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
			break;
		}
		// Always returns false, even after the Settings item has been handled.
		return false;
	}

	public FullscreenProgressDialog getFProgress() {
		return fProgress;
	}

	public void setImageView(String url) {
		// A new URL cancels any load still running, so only the latest request reaches this
		// activity.
		if(mLoadImageTask != null) {
			mLoadImageTask.cancel(true);
			mLoadImageTask = null;
		}
		mLoadImageTask = new LoadImageTask(this)
		.execute(url);	
	}

	@Override
	public void setPreview() {
		// display image
		if (resultBitmap != null) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
			photoSortrView = new PhotoSortrView(this, resultBitmapFile);
			// Set on the view instance before loadImages runs, so the layout uses the full height
			// when there are no recommendations.
			if (!isRecommendedExist) photoSortrView.RECOMMENDED_HEIGHT_RESULT_SCREEN = 0;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			photoSortrView.setLayoutParams(lp);
			photoSortrView.loadImages(this);
			
			// A new view is added on each call that has a bitmap.
			linearLayout.addView(photoSortrView);
		}
	}
	
	public void setPreview(Bitmap resultBitmap) {
	}

	public Bitmap getResultBitmap() {
		return resultBitmap;
	}

	public void setResultBitmap(Bitmap resultBitmap) {
		this.resultBitmap = resultBitmap;
	}

	public void setResultBitmapFile(File result) {
		this.resultBitmapFile = result;
	}
	
	public ProgressDialog getProgress() {
		return progress;
	}
	
	public void setProgress(ProgressDialog progress) {
		this.progress = progress;
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Logger.debug(this, LOG_TAG, "onCreateDialog: dialogId="+dialogId);
		switch (dialogId){
			// The dialog starts at 0%.
			case PROGRESS_DLG_ID:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.uploading)+" 0%");
				break;
			default:
		}
		// For any other id this returns whatever progress currently holds, which may be null.
		return progress;
	}

	@Override
	public void cancelTerminator() {
		// Stops the Terminator started by the latest fireProc.
		mTerminator.doStop();
	}
    

	// handler for synchronizing thread
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) { 
				case BellaNiaApp.RESULT_NO_INTERNET:
					finishOnNoInternet();
					break;
				case BellaNiaApp.RESULT_TERMINATE:
					setResult(BellaNiaApp.RESULT_TERMINATE);
					finish();
					break;
			}
		}
	};


}
