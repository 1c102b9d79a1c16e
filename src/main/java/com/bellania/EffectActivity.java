/*
 * Displays one effect from a list held by the application: its name, a favorite checkbox and a
 * preview image loaded in the background. Left and right buttons step through the full list or the
 * favorites list. A photo from the camera, the gallery or a recent-thumbnail tap goes to the
 * system crop activity, sized from the effect's window dimensions. The cropped bitmap is then sent
 * to EffectResultActivity. lastSelected.xml under the LastSelected external files directory
 * records up to three recent image URIs and is pruned of vanished images on create. When the
 * device is offline, a dialog offers wireless settings, and the screen polls for the connection on
 * return.
 */
package com.bellania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellania.async.LoadImageTask;
import com.bellania.utils.ActivityViewable;
import com.bellania.utils.ChoosePhotoClickListener;
import com.bellania.utils.FavoriteManager;
import com.bellania.utils.FullscreenProgressDialog;
import com.bellania.utils.Logger;
import com.bellania.utils.Terminator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements ActivityViewable by accepting a result bitmap and drawing it into the effect preview;
 * the file-based result hook is empty.
 */
public class EffectActivity extends SuperActivity implements ActivityViewable {

	/**
	 * Set through setResultBitmap and drawn by setPreview; while it is null, setPreview leaves the
	 * preview view unchanged.
	 */
	private Bitmap resultBitmap;
	
	public Bitmap getResultBitmap() {
		return resultBitmap;
	}

	public void setResultBitmap(Bitmap resultBitmap) {
		this.resultBitmap = resultBitmap;
	}

	public static final int IMAGE_MAX_SIZE = 300;

	/**
	 * The no-Internet dialog currently held, kept so that finishOnNoInternet can dismiss an
	 * earlier one before building the next, so at most one is referenced.
	 */
	AlertDialog alertDialog;
	
	/* data of the currently shown effect */
	public HashMap<String, Object> itemData;

	/**
	 * Message codes for mHandler: 0 shows or hides the last-selected wrapper by arg1, 1 shows and
	 * 2 hides the thumbnail slot in arg1, sized to arg2 pixels.
	 */
	public static final int HANDLE_SET_CONTAINER_VISIBILITY = 0;

	public static final int HANDLE_SET_IMG_VISIBLE = 1;

	public static final int HANDLE_SET_IMG_INVISIBLE = 2;

	/**
	 * File name inside the LastSelected external files directory; it is also the second argument
	 * of every LoadImageTask started here.
	 */
	private String xmlName = "lastSelected.xml";

	private BellaNiaApp appState;

	/**
	 * The preview load in progress; every start site cancels and clears the previous task first,
	 * so only one is referenced at a time.
	 */
	AsyncTask<String, Integer, Bitmap> mLoadImageTask;

	private static final String LOG_TAG = "EffectActivity";

	public FullscreenProgressDialog fProgress;

	private ProgressDialog progress;

	final int PROGRESS_DLG_ID = 888;

	public Uri mImageCaptureUri;

	/**
	 * onActivityResult branches on these three codes; only REQUEST_CROP is launched by code in
	 * this class.
	 */
	final int REQUEST_CAMERA = 50;

	final int REQUEST_GALLERY = 60;

	final int REQUEST_CROP = 70;

	/**
	 * True only when the external storage state equals MEDIA_MOUNTED; a read-only mount reports a
	 * different state and gives false.
	 */
	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	/**
	 * Set in onCreate from the first character of the Android release. When true, the crop returns
	 * its bitmap inline in the extras. When false, it writes to a temp file.
	 */
	public boolean isThird = false;

	private Terminator mTerminator;

	/**
	 * Set when the user opens wireless settings from the no-Internet dialog; onResume consumes it
	 * once and polls for a connection instead of showing the dialog again.
	 */
	boolean isFromSettings = false;
	
	/**
	 * Index of itemData within appState.effects or appState.effectsFromFavorites, chosen by
	 * isFavorites; only showLeftImage and showRightImage move it.
	 */
	private int currentPosition;
	
	private FavoriteManager favoriteManager;
	
	private boolean isFavorites = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.effect);
		Logger.debug(this, LOG_TAG, "starting EffectActivity");
		// Pruning runs before any thumbnails are loaded; it also creates the XML file when it is
		// missing.
		checkLastSelectedExistence();

		// An ad failure is only logged; the screen still builds normally.
		try {
			createAdView(R.id.adView2, this);
		} catch (Exception e) {
			Logger.error(this, LOG_TAG, "Error creating AdView: ", e);
		}
		// Only the first character is read: a release "4.4.2" sets isThird, while "10" reads as
		// '1' and leaves it false.
		String appRelease = Build.VERSION.RELEASE;
		char c = appRelease.charAt(0);
		if (c == '3' || c == '4')
			isThird = true;
		fProgress = (FullscreenProgressDialog) findViewById(R.id.progressBar);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras there is no effect data, so no listeners are set and no preview load is
		// started.
		if (extras == null) {
			Logger.debug(this, LOG_TAG, "extras is NULL! returning...");
			return;
		} else {
			appState = (BellaNiaApp) getApplicationContext();
			// Unchecked cast; the caller must put a HashMap under "effectData", and the keys read
			// later are name, id, previewUrl, windowWidth and windowHeight.
			itemData = (HashMap<String, Object>) extras
					.getSerializable("effectData");
			currentPosition = extras.getInt("currentPosition");
			isFavorites = extras.getBoolean("isFavorites");
			Logger.debug(appState, LOG_TAG, "From Favorites: " + isFavorites);
			View pickPhotoButton = findViewById(R.id.choosePhotoButton);
			pickPhotoButton.setOnClickListener(new ChoosePhotoClickListener());

			TextView info = (TextView) findViewById(R.id.infoTxt);
			String name = (String) itemData.get("name");
			info.setText(name);
			
			favoriteManager = new FavoriteManager(this);
			boolean isFavorite = favoriteManager.isFavorite((String) itemData
					.get("id"));

			final CheckBox favoritesButton = (CheckBox) findViewById(R.id.favoritesButton);
			favoritesButton.setChecked(isFavorite);
			// A missing SD card only triggers a warning toast; the add or remove is still passed
			// to FavoriteManager.
			favoritesButton
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							String state = Environment
									.getExternalStorageState();
							if (!state.equals(Environment.MEDIA_MOUNTED)) {
								Toast.makeText(EffectActivity.this,
										R.string.app_err_no_sd,
										Toast.LENGTH_LONG).show();
							}
							if (isChecked) {
								favoriteManager.add(itemData);
							} else {
								favoriteManager.remove(itemData);
							}
						}
					});
			
			// Tapping the row around the checkbox toggles it, which fires the listener above just
			// as a direct tap does.
			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.effect_screen_checkbox);
			linearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Logger.debug(appState, LOG_TAG, "TMP!");
					favoritesButton.setChecked(!favoritesButton.isChecked());
				}
			});
			
			LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.headerLayout);
			linearLayout1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
			if (mLoadImageTask != null) {
				mLoadImageTask.cancel(true);
				mLoadImageTask = null;
			}
			// The preview loads only while online; otherwise the blocking no-Internet dialog is
			// shown.
			if (isOnline()) {
				fireProc();
			} else {
				finishOnNoInternet();
			}
		}
		Logger.debug(this, LOG_TAG, "created EffectActivity");
	}

	/**
	 * Cancels any running preview load and starts a new one for itemData's previewUrl with flag
	 * "false". It then stops any existing Terminator and starts a fresh one built with mHandler.
	 */
	private void fireProc() {
		if (mLoadImageTask != null) {
			mLoadImageTask.cancel(true);
			mLoadImageTask = null;
		}
		mLoadImageTask = new LoadImageTask(this).execute(new String[] {
				(String) itemData.get("previewUrl"), xmlName, "false" });
		if (mTerminator != null) {
			mTerminator.doStop();
			mTerminator = null;
		}
		mTerminator = new Terminator(mHandler);
		mTerminator.start();
	}

	@Override
	protected void onResume() {
		// On the return from wireless settings, a worker thread waits for the network. It then
		// restarts the preview on the UI thread, or posts RESULT_NO_INTERNET so the dialog is
		// built by mHandler.
		if (isFromSettings) {
			isFromSettings = false;
			Logger.debug(this, LOG_TAG, "onResume: isFromSettings=true");
			showWaitDialog();
			new Thread() {
				public void run() {
					setName("onResumeWaitThread_" + LOG_TAG);
					final int maxWait = 50;
					final int sleepPeriod = 100;
					int count = 0;
					// wait up to about 5 seconds for the connection to come back
					while (!isOnline() && count++ < maxWait) {
						try {
							Thread.sleep(sleepPeriod);
						} catch (InterruptedException e) {
						}
					}
					dismissWaitDialog();
					if (isOnline()) {
						// The preview load and its Terminator are started on the main thread.
						runOnUiThread(new Runnable() {
							public void run() {
								fireProc();
							}
						});
					} else {
						mHandler.obtainMessage(BellaNiaApp.RESULT_NO_INTERNET).sendToTarget();
					}
				}
			}.start();
		}
		else if(!isOnline()) {
			// Any other resume while offline brings the dialog back.
			finishOnNoInternet();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only warns; the activity keeps running without external storage.
		String state = Environment.getExternalStorageState();

		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.app_err_no_sd, Toast.LENGTH_LONG)
					.show();
		}
		Logger.debug(this, LOG_TAG, "started EffectActivity");
	}

	@Override
	protected void onDestroy() {
		Logger.debug(this, LOG_TAG, "destroyed EffectActivity");
		super.onDestroy();
		// Cancels the preview load so it does not keep running after this screen is gone.
		if(mLoadImageTask!=null) {
			mLoadImageTask.cancel(true);
			mLoadImageTask = null;
		}
		// adViewHolder and adView are inherited fields; they are emptied and destroyed so the ad
		// views are released with the activity.
		if (adViewHolder != null) {
			adViewHolder.removeAllViews();
			adViewHolder = null;
		}
		if (adView != null) {
			adView.destroyDrawingCache();
			adView.destroy();
			adView = null;
		}
		((ImageView) findViewById(R.id.lastSelectedPhoto1)).destroyDrawingCache();
		((ImageView) findViewById(R.id.lastSelectedPhoto2)).destroyDrawingCache();
		((ImageView) findViewById(R.id.lastSelectedPhoto3)).destroyDrawingCache();
		// Anything thrown by finalize is logged and not rethrown.
		try {
			finalize();
		} catch (Throwable t) {
			Logger.error(this, LOG_TAG, "failed to finilize: ", t);
		}
	}

	private static final int IDM_SETTINGS = 101;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, IDM_SETTINGS, Menu.NONE, getString(R.string.settings)).setIcon(
				R.drawable.icon_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case IDM_SETTINGS: {
			Intent intent = new Intent(EffectActivity.this, Settings.class);
			startActivity(intent);
			break;
		}
		}
		return false;
	}

	@Override
	public void setPreview() {
		if(resultBitmap!=null) {
			ImageView imageView = (ImageView) findViewById(R.id.effectPreview);
			imageView.setImageBitmap(resultBitmap);
		}
	}

	@Override
	public void setResultBitmapFile(File result) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug(this, LOG_TAG, "onActivityResult: requestCode="
				+ requestCode + "; resultCode=" + resultCode);
		// These result codes are checked before the request code, so a child returning either one
		// closes this screen or shows the dialog, whatever the request was.
		if (resultCode == BellaNiaApp.RESULT_TERMINATE) {
			mHandler.obtainMessage(BellaNiaApp.RESULT_TERMINATE).sendToTarget();
		} else if (resultCode == BellaNiaApp.RESULT_NO_INTERNET) {
			mHandler.obtainMessage(BellaNiaApp.RESULT_NO_INTERNET).sendToTarget();
		} else {
			BellaNiaApp appState = (BellaNiaApp) this.getApplicationContext();
			// outputResultImage sets this flag before opening EffectResultActivity; while it stays
			// set, further results are ignored.
			if (appState.resultActivityLoaded) {
				Logger.debug(this, LOG_TAG,
						"onActivityResult: resultActivityLoaded==true");
				return;
			}
			// Cancelled picks stop here, so a cancelled crop never reaches the bad-crop branch
			// below.
			if (resultCode != RESULT_OK) {
				Logger.debug(this, LOG_TAG, "onActivityResult: resultCode="
						+ resultCode + "(neeeded -1 )");
				return;
			}
			// selectedImage is static, so it is reset before every request; otherwise an old value
			// could start a crop after a failed pick.
			selectedImage = null;
			switch (requestCode) {
			// A progress dialog covers the work. A worker thread normalizes the fixed-name temp
			// file, inserts it into MediaStore and crops the resulting content URI.
			case REQUEST_CAMERA: {
				try {
					progress = new ProgressDialog(this);
					progress.setMessage(getString(R.string.processing));
					progress.show();

				} catch (Throwable t) {
					progress = null;
					Logger.error(this.getApplicationContext(), LOG_TAG,
							"REQUEST_CAMERA error", t);
				}
				// A previous camera worker is interrupted and given up to 100 ms to end before it
				// is replaced.
				if (cameraThread != null) {
					try {
						cameraThread.interrupt();
						cameraThread.join(100L);
					} catch (Exception e) {
						Logger.error(this, LOG_TAG, "cameraThread interrupted: ",
								e);
					}
					cameraThread = null;
				}

				cameraThread = new Thread() {
					public void run() {
						Logger.debug(EffectActivity.this, LOG_TAG,
								"cameraThread.run() entered");
						setName(LOG_TAG + "_cameraThread");
						// setBitmap reads this same fixed-name file and overwrites it with the
						// half-size, rotation-corrected JPEG, so the gallery copy below is the
						// corrected image.
						File path = getExternalFilesDir("tmp");
						File tmpFile = new File(path,
								"tmp_loona_" + 12345 + ".jpg");
						ImageView img = new ImageView(EffectActivity.this);
						setBitmap(img, tmpFile.getAbsolutePath());

						try {
							// insertImage returns the new content URI as a string. A null return
							// or any failure throws into the catch, which leaves selectedImage
							// null and the temp file in place.
							selectedImage = Uri.parse(MediaStore.Images.Media
									.insertImage(getContentResolver(),
											tmpFile.getAbsolutePath(), null,
											null));
							tmpFile.delete();
						} catch (Exception e) {
							Logger.error(EffectActivity.this, LOG_TAG,
									"Failed to request camera: ", e);
						}
						// doActionCrop runs on this worker thread and dismisses the progress
						// dialog itself; on failure the dialog is dismissed here instead.
						if(selectedImage != null) {
							doActionCrop((BellaNiaApp)getApplicationContext(), selectedImage);
						} else if (progress != null) {
							progress.dismiss();
							progress = null;
						}
					}
				};
				cameraThread.start();
				break;
			}
			// The picked URI comes from the result intent; the crop for it is started after the
			// switch.
			case REQUEST_GALLERY: {
				if (data != null)
					selectedImage = data.getData();
				break;
			}
			case REQUEST_CROP: {
				// A crop result without data is returned to the caller as
				// RESULT_TERMINATE_BAD_CROP, and this screen closes.
				if (data == null) {
					Logger.error(this, LOG_TAG, "RESULT_TERMINATE_BAD_CROP...");
					setResult(BellaNiaApp.RESULT_TERMINATE_BAD_CROP);
					finish();
				} else {
					Bundle ext = data.getExtras();
					// Without extras the result is logged and dropped, and no result screen opens.
					if (ext == null) {
						Logger.error(this, LOG_TAG, "getExtras == null...");
						break;
					}
					outputResultImage(data.getExtras());
				}
				break;
			}
			}
			if (requestCode == REQUEST_GALLERY && selectedImage != null) {
				doActionCrop((BellaNiaApp)getApplicationContext(), selectedImage);
			}
		}
	}

	/**
	 * Reads the cropped bitmap from the "data" extra when isThird is set. Otherwise it decodes the
	 * file at appState.tmpUri. On success it records the image in lastSelected.xml, opens
	 * EffectResultActivity and reloads the preview with flag "true". It also starts a fresh
	 * Terminator.
	 */
	public void outputResultImage(Bundle ext) {
		Logger.debug(this, LOG_TAG, "outputResultImage...");
		BellaNiaApp appState = (BellaNiaApp) this.getApplicationContext();
		Bitmap bitmap = null;
		try {
			if (isThird) {
				if (ext != null) {
					bitmap = (Bitmap) ext.getParcelable("data");
				} else {
					Logger.debug(this, LOG_TAG,
							"outputResultImage: received extra is NULL!!!");
				}

			} else {
				bitmap = BitmapFactory
						.decodeFile(appState.tmpUri.getPath());
			}

		} catch (Exception e) {
			Logger.error(this, LOG_TAG, "Failed outputResultImage: ", e);
		}
		// Cleared even when decoding failed, so every crop uses a new path from doActionCrop.
		appState.tmpUri = null;
		if (bitmap != null) {
			saveLastSelected();
			appState.resultActivityLoaded = true;
			Intent intent1 = new Intent(EffectActivity.this,
					EffectResultActivity.class);
			intent1.putExtra("selectedBitmap", bitmap);
			intent1.putExtra("itemData", itemData);
			// RESULT_TERMINATE serves as the request code; onActivityResult branches on
			// resultCode, so the value has no other effect here.
			startActivityForResult(intent1, BellaNiaApp.RESULT_TERMINATE);
			if (mLoadImageTask != null) {
				mLoadImageTask.cancel(true);
				mLoadImageTask = null;
			}
			mLoadImageTask = new LoadImageTask(this).execute(new String[] {
					(String) itemData.get("previewUrl"), xmlName, "true" });
			if (mTerminator != null) {
				mTerminator.doStop();
				mTerminator = null;
			}
			mTerminator = new Terminator(mHandler);
			mTerminator.start();
		} else {
			Logger.debug(this, LOG_TAG,
					"outputResultImage: output is NULL!!!");
		}

	}

	/**
	 * Appends mImageCaptureUri to lastSelected.xml unless it is already listed. It requires
	 * doActionCrop to have set that URI. Worked case: with items A, B and C, adding D removes A (3
	 * > 2) and stops at 2, giving B, C and D.
	 */
	public void saveLastSelected() {
		Logger.debug(this, LOG_TAG, "saveLastSelected...");
		// Pruning first means deleted images do not occupy any of the three slots.
		checkLastSelectedExistence();
		File path = getExternalFilesDir("LastSelected");
		File file = new File(path, xmlName);
		if (!file.exists()) {
			Logger.debug(this, LOG_TAG,
					"saveLastSelected: \"LastSelected\" file does not exist...");
			file = createXml();
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			// The document is expected to have a single items root whose children are all item
			// elements; each child is cast to Element.
			Node root = doc.getElementsByTagName("items").item(0);
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				String nodeText = ((Element) nl.item(i))
						.getAttribute("uri");
				String save = mImageCaptureUri.toString();
				// An exact string match on the URI means the image is already recorded, and the
				// file is left unchanged.
				if (nodeText.equals(save)) {
					return;
				}
			}
			// keep at most three entries, dropping the oldest
			while (root.getChildNodes().getLength() > 2) {
				root.removeChild(root.getFirstChild());
			}
			Element newelmnt = doc.createElement("item");
			newelmnt.setAttribute("uri", mImageCaptureUri.toString());
			root.appendChild(newelmnt);
			Source source = new DOMSource(doc);
			Result result = new StreamResult(file);
			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();
			xformer.transform(source, result);
		} catch (Exception e) {
			Logger.error(this, LOG_TAG, "Failed saveLastSelected: ", e);
		}

	}

	/**
	 * Rewrites lastSelected.xml, keeping in their original order only those entries whose URI
	 * still resolves through MediaStore to an existing file.
	 */
	private void checkLastSelectedExistence() {
		Logger.debug(this, LOG_TAG,
				"Checking LastSelected xml file for deleted images...");
		File path = getExternalFilesDir("LastSelected");
		File file = new File(path, xmlName);
		if (!file.exists()) {
			Logger.debug(this, LOG_TAG,
					"saveLastSelected: \"LastSelected\" file does not exist...");
			file = createXml();
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			Node root = doc.getElementsByTagName("items").item(0);
			NodeList nl = root.getChildNodes();
			ArrayList<Uri> imagesUris = new ArrayList<Uri>();
			for (int i = 0; i < nl.getLength(); i++) {
				String uriStr = ((Element) nl.item(i)).getAttribute("uri");
				boolean fileExists = false;
				try {
					// A URI that cannot be resolved throws, and that entry is dropped like a
					// missing file.
					File file1 = new File(getRealPathFromURI(Uri.parse(uriStr)));
					fileExists = file1.exists();
				} catch (Exception e) {
					Logger.error(appState, LOG_TAG, "Image #" + (i + 1) + " was deleted or moved. Removing from LastSelected...", e);
				}
				if (fileExists)
					imagesUris.add(Uri.parse(uriStr));
			}
			// All children are removed and the survivors are re-added, so the file ends up holding
			// only existing images.
			while (root.getChildNodes().getLength() != 0) {
				root.removeChild(root.getFirstChild());
			}
			for (int i = 0; i < imagesUris.size(); i++) {
				Element newelmnt = doc.createElement("item");
				newelmnt.setAttribute("uri", imagesUris.get(i).toString());
				root.appendChild(newelmnt);
			}
			Source source = new DOMSource(doc);
			Result result = new StreamResult(file);
			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();
			xformer.transform(source, result);
		} catch (Exception e) {
			Logger.error(this, LOG_TAG, "Failed saveLastSelected: ", e);
		}
	}

	/**
	 * Writes a UTF-8 standalone document with an empty items root. A failure is only logged and
	 * the File is still returned, so the caller's parse then fails and is logged too.
	 */
	private File createXml() {
		Logger.debug(this, LOG_TAG, "createXml...");
		File path = getExternalFilesDir("LastSelected");
		File file = new File(path, xmlName);
		try {
			file.createNewFile();
			FileOutputStream fileos = new FileOutputStream(file);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			serializer.startTag(null, "items");
			serializer.endTag(null, "items");
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			Logger.error(this, LOG_TAG, "Failed createXml: ", e);
		}
		return file;
	}

	public ProgressDialog getProgress() {
		return progress;
	}

	public FullscreenProgressDialog getFProgress() {
		return fProgress;
	}

	/**
	 * Only PROGRESS_DLG_ID builds a new dialog, starting at "loading 0%". Any other id returns the
	 * current progress field, which may be null.
	 */
	protected Dialog onCreateDialog(int id) {
		Logger.debug(this, LOG_TAG, "onCreateDialog: dialogId=" + id);
		switch (id) {
		case PROGRESS_DLG_ID: {
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading) + " 0%");
			return progress;
		}
		default:
			return progress;
		}
	}

	/**
	 * Static, so the value is shared across instances of this activity.
	 */
	private static Uri selectedImage;

	/**
	 * Reads the MediaStore DATA column of the first row. A null cursor or an empty result ends in
	 * an exception, which callers treat as a deleted or moved image.
	 */
	public String getRealPathFromURI(Uri contentUri) throws Exception {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private Thread cameraThread;

	/**
	 * Launches the system crop intent for imageUri. It stores that URI in mImageCaptureUri so
	 * saveLastSelected can record it once the crop succeeds.
	 */
	private void doActionCrop(BellaNiaApp appState, Uri imageUri) {
		Logger.debug(appState, LOG_TAG, "doActionCrop...");
		Intent intent = new Intent("com.android.camera.action.CROP");
		mImageCaptureUri = imageUri;

		Logger.debug(appState, LOG_TAG, "crop: isThird(!isCardMounted) = "
				+ String.valueOf(isThird));
		// In inline mode the bitmap comes back in the extras. Otherwise output goes to a new
		// timestamped file under tmp, and its URI is kept in appState.tmpUri for
		// outputResultImage.
		if (isThird) {
			intent.putExtra("return-data", true);
		} else {
			File path = getExternalFilesDir("tmp");
			File file = new File(path, "tmp_loona_"
					+ String.valueOf(System.currentTimeMillis()) + ".jpg");
			appState.tmpUri = Uri.fromFile(file);
			intent.putExtra("output", Uri.fromFile(file));
			intent.putExtra("return-data", false);
		}

		// windowWidth and windowHeight must be numeric strings; anything else makes parseInt
		// throw.
		int previewWidth = Integer.parseInt((String) itemData
				.get("windowWidth"));
		int previewHeight = Integer.parseInt((String) itemData
				.get("windowHeight"));

		// scale the crop size so its longer side is 256 px
		final int max = 256;
		int width;
		int height;
		// Example: a 400x300 window gives 256 x round(0.75 × 256) = 256x192, and 300x400 gives
		// 192x256. A square window takes the else branch and gives 256x256.
		if (previewWidth > previewHeight) {
			width = max;
			height = Math.round((float) previewHeight / previewWidth * max);
		} else {
			height = max;
			width = Math.round((float) previewWidth / previewHeight * max);
		}
		Logger.debug(appState, LOG_TAG, "crop: width:height = " + width + ":"
				+ height);

		intent.setData(imageUri);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("crop", true);
		intent.putExtra("scale", true);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		// The aspect ratio uses the same numbers, so the crop box keeps the window's proportions.
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("setWallpaper", false);
		try {
			// The progress dialog from the camera branch is dismissed before the crop screen
			// opens; errors here are only logged.
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
		} catch (Exception e) {
			Logger.error(appState, LOG_TAG, "doActionCrop: ", e);
		} catch (Error e) {
			Logger.error(appState, LOG_TAG, "doActionCrop: ", e);
		}
		startActivityForResult(intent, REQUEST_CROP);

	}

	/**
	 * Requires a Terminator started by fireProc or outputResultImage; the field is not cleared
	 * here.
	 */
	public void cancelTerminator() {
		mTerminator.doStop();
	}

	/**
	 * Does nothing while finishing. Otherwise it replaces any earlier dialog with a non-cancelable
	 * one. Cancel returns RESULT_NO_INTERNET to the caller and finishes. OK opens wireless
	 * settings and sets isFromSettings so onResume polls for the connection.
	 */
	public void finishOnNoInternet() {
		if (!isFinishing()) {
			Logger.error(this, LOG_TAG, "no Internet!!!");
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.app_err_no_internet))
					.setCancelable(false)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									setResult(BellaNiaApp.RESULT_NO_INTERNET);
									finish();
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									isFromSettings = true;
									Intent mIntent = new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS);
									startActivity(mIntent);
								}
							});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	/**
	 * Click handler for a recent thumbnail. It crops the stored URI when its file still exists.
	 * Otherwise it restarts this activity with its original intent, so onCreate prunes the
	 * vanished entry.
	 */
	public class LastPhotoClickListener implements View.OnClickListener {

		EffectActivity context;

		Uri fileUri;

		public LastPhotoClickListener(EffectActivity ea, Uri u) {
			context = ea;
			fileUri = u;
		}

		public void onClick(View v) {
			boolean fileExists = false;

			try {
				File file = new File(getRealPathFromURI(fileUri));
				fileExists = file.exists();
			} catch (Exception e) {
				Logger.error(appState, LOG_TAG, "Selected Image was deleted or moved. Can't open!", e);
			}
            if(fileExists) {
                doActionCrop((BellaNiaApp)getApplicationContext(), fileUri);

            }
            else {
            	EffectActivity.this.finish();
            	EffectActivity.this.startActivity(EffectActivity.this.getIntent());
            }
		}
	}

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			LinearLayout container;
			ImageView iv = null;
			switch (msg.what) {
			// A positive arg1 shows the wrapper; zero or negative makes it INVISIBLE, which keeps
			// its layout space.
			case HANDLE_SET_CONTAINER_VISIBILITY:
				container = (LinearLayout) findViewById(R.id.lastSelectedWrapper);
				if (msg.arg1 > 0)
					container.setVisibility(View.VISIBLE);
				else
					container.setVisibility(View.INVISIBLE);
				break;
			// arg1 picks slot 0, 1 or 2, and arg2 is the square side in pixels. obj must be a
			// Bundle holding the "img" bitmap and the "uri" used by the click listener.
			case HANDLE_SET_IMG_VISIBLE:
				switch (msg.arg1) {
				case 0: {
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto1);
					break;
				}
				case 1: {
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto2);
					break;
				}
				case 2: {
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto3);
					break;
				}
				}
				iv.getLayoutParams().height = msg.arg2;
				iv.getLayoutParams().width = msg.arg2;
				iv.setVisibility(View.VISIBLE);
				iv.setImageBitmap((Bitmap) ((Bundle) msg.obj)
						.get("img"));
				iv.setOnClickListener(new LastPhotoClickListener(EffectActivity.this,
						(Uri) ((Bundle) msg.obj).get("uri")));
				break;
			// Hiding also removes the click listener, so an empty slot cannot start a crop.
			case HANDLE_SET_IMG_INVISIBLE:
				switch (msg.arg1) {
				case 0: {
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto1);
					break;
				}
				case 1: {
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto2);
					break;
				}
				case 2: {
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto3);
					break;
				}
				}
				iv.getLayoutParams().height = msg.arg2;
				iv.getLayoutParams().width = msg.arg2;
				iv.setVisibility(View.INVISIBLE);
				iv.setOnClickListener(null);
				break;
			case BellaNiaApp.RESULT_TERMINATE:
				// terminate: pass the result up and close
				setResult(BellaNiaApp.RESULT_TERMINATE);
				finish();
				break;
			case BellaNiaApp.RESULT_NO_INTERNET:
				// no Internet connection
				finishOnNoInternet();
				break;
			}
		}
	};
	
	/**
	 * Moves one step back in the list chosen by isFavorites, refreshes the name and favorite
	 * state, and reloads the preview.
	 */
	public void showLeftImage(View v) {
		// At the first item nothing changes.
		if (currentPosition == 0)
			return;

		if (isFavorites)
			itemData = appState.effectsFromFavorites.get(--currentPosition);
		else
			itemData = appState.effects.get(--currentPosition);

		TextView info = (TextView) findViewById(R.id.infoTxt);
		String name = (String) itemData.get("name");
		info.setText(name);
		
		favoriteManager = new FavoriteManager(this);
		boolean isFavorite = favoriteManager.isFavorite((String) itemData
				.get("id"));

		final CheckBox favoritesButton = (CheckBox) findViewById(R.id.favoritesButton);
		// The listener is detached before setChecked so that showing a different item does not add
		// or remove a favorite; it is reattached afterwards.
		favoritesButton.setOnCheckedChangeListener(null);
		favoritesButton.setChecked(isFavorite);
		favoritesButton
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String state = Environment
								.getExternalStorageState();
						if (!state.equals(Environment.MEDIA_MOUNTED)) {
							Toast.makeText(EffectActivity.this,
									R.string.app_err_no_sd,
									Toast.LENGTH_LONG).show();
						}
						if (isChecked) {
							favoriteManager.add(itemData);
						} else {
							favoriteManager.remove(itemData);
						}
					}
				});

		if (mLoadImageTask != null) {
			mLoadImageTask.cancel(true);
			mLoadImageTask = null;
		}
		if (isOnline()) {
			fireProc();
		} else {
			finishOnNoInternet();
		}
	}

	public void showRightImage(View v) {
		// Stops at the end of appState.effects; in favorites mode it also stops at the end of
		// effectsFromFavorites.
		if (currentPosition == appState.effects.size() - 1)
			return;
		if (isFavorites) {
			if (currentPosition == appState.effectsFromFavorites.size() - 1)
				return;
			itemData = appState.effectsFromFavorites.get(++currentPosition);
		}
		else
			itemData = appState.effects.get(++currentPosition);
		
		TextView info = (TextView) findViewById(R.id.infoTxt);
		String name = (String) itemData.get("name");
		info.setText(name);
		
		favoriteManager = new FavoriteManager(this);
		boolean isFavorite = favoriteManager.isFavorite((String) itemData
				.get("id"));

		final CheckBox favoritesButton = (CheckBox) findViewById(R.id.favoritesButton);
		// Same detach, set and reattach order as in showLeftImage.
		favoritesButton.setOnCheckedChangeListener(null);
		favoritesButton.setChecked(isFavorite);
		favoritesButton
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String state = Environment
								.getExternalStorageState();
						if (!state.equals(Environment.MEDIA_MOUNTED)) {
							Toast.makeText(EffectActivity.this,
									R.string.app_err_no_sd,
									Toast.LENGTH_LONG).show();
						}
						if (isChecked) {
							favoriteManager.add(itemData);
						} else {
							favoriteManager.remove(itemData);
						}
					}
				});

		if (mLoadImageTask != null) {
			mLoadImageTask.cancel(true);
			mLoadImageTask = null;
		}
		if (isOnline()) {
			fireProc();
		} else {
			finishOnNoInternet();
		}
	}
	
	/**
	 * Decodes the file at half resolution (inSampleSize 2, so 3264x2448 becomes 1632x1224). It
	 * rotates the image by rotationForImage's angle and writes it as a quality-100 JPEG to the
	 * fixed temp file under tmp.
	 */
	public void setBitmap(ImageView mImageView, String imageURI) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		Bitmap mBitmap = BitmapFactory.decodeFile(imageURI, options);
		Bitmap rotatedBitmap;
		// The path is wrapped as a file URI, so rotationForImage takes its EXIF branch.
		float rotation = rotationForImage(this, Uri.fromFile(new File(imageURI)));
		if (rotation != 0f) {
			Matrix matrix = new Matrix();
			matrix.preRotate(rotation);
			rotatedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
		}
		else {
			// With no rotation needed, the file is decoded a second time with the same options.
			rotatedBitmap = BitmapFactory.decodeFile(imageURI, options);
		}
		
        // Same fixed name that the camera branch reads, so that input file is overwritten in
        // place.
        File path = this.getExternalFilesDir("tmp");
        File tmpFile = new File(path, "tmp_loona_" + 12345 + ".jpg");
        FileOutputStream fOut;
        try {
             fOut = new FileOutputStream(tmpFile);
             rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
             fOut.close();
        } catch (IOException e) {
             e.printStackTrace();
        }
   }
	
	/**
	 * For content URIs it reads the MediaStore orientation column as degrees. For file URIs it
	 * maps the EXIF orientation tag. Any other scheme, an empty cursor or an EXIF read error gives
	 * 0.
	 */
	public static float rotationForImage(Context context, Uri uri) {
	    if (uri.getScheme().equals("content")) {
	       String[] projection = { MediaStore.Images.Media.ORIENTATION };
	       Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
	       try {
	          if (c.moveToFirst()) {
	             return c.getInt(0);
	          }
	       } finally {
	          c.close();
	       }
	    } else if (uri.getScheme().equals("file")) {
	        try {
	            ExifInterface exif = new ExifInterface(uri.getPath());
	            return exifOrientationToDegrees(
	                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
	        } catch (IOException e) {
	            Logger.error(context, LOG_TAG, "Error checking exif", e);
	        }
	    }
	    return 0f;
	}

	/**
	 * Maps only the three pure-rotation EXIF values to 90, 180 or 270 degrees; normal, flipped and
	 * transposed values all give 0.
	 */
	private static float exifOrientationToDegrees(int exifOrientation) {        
	    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { 
	        return 90f; 
	    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  
	        return 180f; 
	    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  
	        return 270f; 
	    }            
	    return 0f;        
	}
}
