/*
 * Downloads the image at params[0] into memory on a worker thread, reporting a percentage, and
 * hands the bytes to ImageCache.Utils for a thumbnail bitmap and an image file. When the screen is
 * an EffectActivity, it also reads a list of image URIs from the XML file named by params[1] and
 * posts up to three scaled previews to the activity's handler. If params[2] is "true" on that
 * screen, the download is skipped and only that list is refreshed. Progress runs 0–97 for the
 * download on EffectActivity (0–100 elsewhere), then 98–100 for the three list slots.
 * onPostExecute delivers the bitmap and file, closes whichever progress UI the app flag selected,
 * and calls cancelTerminator, as onCancelled also does.
 */
package com.bellania.async;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;

import com.bellania.EffectActivity;
import com.bellania.BellaNiaApp;
import com.bellania.R;
import com.bellania.utils.ActivityViewable;
import com.bellania.utils.ImageCache;
import com.bellania.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * loads a bitmap from an url and, on the effect screen, updates the last selected images from xml
 */
public class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {

	private static final String LOG_TAG = "LoadImageTask";
	
	/**
	 * Screen that receives the progress dialogs and the result; the EffectActivity casts below run
	 * only on paths that first check instanceof.
	 */
	private ActivityViewable context;
	
	/**
	 * The same id must be given to showDialog in onProgressUpdate and to dismissDialog in
	 * onPostExecute.
	 */
	final int PROGRESS_DLG_ID = 888;
	/**
	 * Read once from the app state at construction, so every callback of this task uses the same
	 * progress UI even if the app flag changes later.
	 */
	private boolean standartProgress;
	
	/**
	 * Set when doInBackground takes the list-only path instead of downloading.
	 */
	boolean isUpdatingLastSelected = false;

	/**
	 * Written on the worker thread and read in onPostExecute; it stays null on the list-only path
	 * and if loading fails before the file is made.
	 */
	private File resultImageFile;

	public LoadImageTask(ActivityViewable context) {
		this.context = context;
		
		BellaNiaApp appState = (BellaNiaApp) context.getApplicationContext();
		standartProgress = appState.standartProgress;
		
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Published first so the dialog is shown before any network work starts.
		publishProgress(0);
		
		Thread.currentThread().setName(LOG_TAG);
		Logger.debug(context.getApplicationContext(), LOG_TAG, "start");
		Bitmap result = null;
		
		// params[2] goes through parseBoolean, so anything other than "true" in any case means
		// download. On the list-only path result stays null, and onPostExecute leaves the current
		// bitmap in place.
		if (context instanceof EffectActivity && Boolean.parseBoolean(params[2])) {
			isUpdatingLastSelected = true;
			updateLastSelected(params[1]);
		} else {		
			try {
				int lenghtOfFile = -1;
				int count = -1;
	
				URL url = null;
				URLConnection conexion;
				
				// Reconnects up to five times while the server reports no length. If the length is
				// still -1 after that, the body is streamed anyway and no percentage is published.
				// count is reused afterwards as the per-read byte count.
				while(lenghtOfFile < 0 && count < 5) {
					url = new URL(params[0]);
					conexion = url.openConnection();
					conexion.connect();
	
					lenghtOfFile = conexion.getContentLength();
					++count;
				}
				
				// Opens a second connection for the body; try-with-resources closes the input even
				// when decoding throws.
				try (InputStream input = new BufferedInputStream(url.openStream())) {
							
					// without a Content-Length (chunked answers) the length stays -1
					ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(lenghtOfFile, 0));
				
					byte data[] = new byte[1024];
	
					long total = 0;
				
					// Scales the percentage so the download ends at max; e.g. 512 of 2048 bytes on
					// EffectActivity gives 512*97/2048 = 24.
					long max = 100;
					//only here i used scale for 97% cuz 98%-100% are used while updating the last selected images
					if (context instanceof EffectActivity)
						max = 97;
				
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....						
						if (lenghtOfFile > 0)
							publishProgress((int) (total * max / lenghtOfFile));
						output.write(data, 0, count);
					}
				
					// The thumbnail and the file are both built from the same buffered bytes.
					result = ImageCache.Utils.getThumbnail(context.getApplicationContext(), output);
					resultImageFile = ImageCache.Utils.getImageFile(context.getApplicationContext(), url.toString(), output);
				
					output.flush();
					output.close();
				}
				
			} catch (Exception e) {
				// On any failure a blank 20x20 ALPHA_8 bitmap is still returned, so onPostExecute
				// replaces the shown result with it.
				result = Bitmap.createBitmap(20, 20, Bitmap.Config.ALPHA_8);
				Logger.error(context.getApplicationContext(), LOG_TAG, "failed to load image: ", e);
			}
		
			// Runs whether or not the download succeeded, so the last-selected slots are always
			// refreshed on this screen.
			if (context instanceof EffectActivity) {
				updateLastSelected(params[1]);
			}
			
			Logger.debug(context.getApplicationContext(), LOG_TAG, "stop");
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// After a cancel, late progress messages must not reopen the dialog.
		if (!isCancelled()) {
			if (standartProgress) {
				context.showDialog(PROGRESS_DLG_ID);
				
				if (context.getProgress() != null)
					context.getProgress().setMessage(
							context.getString(R.string.loading) + " "
									+ values[0] + "%");
			} else {
				context.getFProgress().show();
				context.getFProgress().setMessage(
						context.getString(R.string.loading) + " "
								+ values[0] + "%");
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// null reaches here only from the list-only path.
		if (result != null) {
			context.setResultBitmap(result);
			context.setResultBitmapFile(resultImageFile);
			context.setPreview(); 
		}
		if (standartProgress) {
			Logger.debug(context.getApplicationContext(), LOG_TAG, "dismiss dialog id="+PROGRESS_DLG_ID);
			context.dismissDialog(PROGRESS_DLG_ID);
		} else {
			context.getFProgress().dismiss();
		}
		// Called on both normal completion and cancellation.
		context.cancelTerminator();
		
		Logger.debug(context.getApplicationContext(), LOG_TAG, "complete");
	}
	
	@Override
	protected void onCancelled() {
		context.cancelTerminator();
		
		super.onCancelled();
	}
	
	/**
	 * updates the last selected actionButtons via XML
	 */
	private void updateLastSelected(String xmlName) {
		Logger.debug(context.getApplicationContext(), LOG_TAG, "updateLastSelected...");
		try {
			File path = context.getApplicationContext().getExternalFilesDir("LastSelected");			
			File file = new File(path, xmlName);			
			ArrayList<Uri> imagesUris = new ArrayList<Uri>();			
			try {
				if (file.exists()) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(file);
					// Takes the first "items" element; every child node must be an Element with a
					// "uri" attribute. Reading from the last child to the first puts the file's
					// last entry in slot 0.
					Node rootNode = doc.getElementsByTagName("items").item(0);
					NodeList nl = rootNode.getChildNodes();
					
					for (int i = nl.getLength() - 1; i >= 0; i--) {
						String uriStr = ((Element) nl.item(i)).getAttribute("uri");
						imagesUris.add(Uri.parse(uriStr));
					}
				}
			} catch (Exception e) {
				// URIs parsed before the failure stay in the list and are still shown.
				Logger.error(context.getApplicationContext(), LOG_TAG, "updateLastSelected: failed to get file from "+xmlName+": ", e);
			}
			
			((EffectActivity) context).mHandler.obtainMessage(EffectActivity.HANDLE_SET_CONTAINER_VISIBILITY, imagesUris.size(), -1).sendToTarget();
			
			Display display = ((EffectActivity) context).getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();
			// Three slots share the width minus 51 px; e.g. a 720 px display gives (720 - 51) / 3
			// = 223 px per image.
			int imageSize = (int) ((width - 51)  / 3.0f);
			
			// Always walks all three slots and publishes 98, 99 and 100, one per slot.
			for (int i = 0; i < 3; i++){
				publishProgress(i+98);
				if(imagesUris.size() <= i) {
					((EffectActivity) context).mHandler.obtainMessage(EffectActivity.HANDLE_SET_IMG_INVISIBLE,i,imageSize).sendToTarget();
				} else {
					// An empty path from getRealPathFromURI makes decodeFile fail and return null,
					// so that slot is hidden.
					Bitmap bmp = decodeFile(new File(getRealPathFromURI(imagesUris.get(i))));
					if (bmp != null) {
						Bundle data = new Bundle();
						data.putParcelable("img", bmp);
						data.putParcelable("uri", imagesUris.get(i));
						((EffectActivity) context).mHandler.obtainMessage(EffectActivity.HANDLE_SET_IMG_VISIBLE,i,imageSize,data).sendToTarget();
					} else {
						((EffectActivity) context).mHandler.obtainMessage(EffectActivity.HANDLE_SET_IMG_INVISIBLE,i,imageSize).sendToTarget();
					}			
				}
			}
		
		} catch (Exception ex) {
			Logger.error(context.getApplicationContext(), LOG_TAG, "failed updateLastSelected: ", ex);
		}
	}

	/**
	 * shrinks imagefile to the size <= 300 color resolution
	 * 
	 * @param f
	 *            - source file
	 * @return new small bitmap
	 */
	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f){
		Logger.debug(context.getApplicationContext(), LOG_TAG, "decodeFile...");
		final int IMAGE_MAX_SIZE = 300;

		Bitmap b = null;

		
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This first pass reads only the width and height, without allocating pixels.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);

			int scale = 1;// =2^(log0.5(IMAGE_MAX_SIZE/max))
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				// Picks a power of two near max/300; e.g. a 1200 px side gives log0.5(300/1200) =
				// 2, so scale 4, and 1000 px gives 1.74, rounded to 2, so scale 4 as well.
				scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			//Decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = scale;
			fis.close();

			// The bounds pass has consumed the first stream, so the file is opened again for the
			// real decode.
			FileInputStream fis1 = new FileInputStream(f);						
			b = BitmapFactory.decodeStream(fis1, null, o);
			fis1.close();
		} catch (Exception e) {
			if (b != null) {
				b.recycle();
				b = null;
			}
			Logger.error(context.getApplicationContext(), LOG_TAG, "failed decodeFile: ", e);
		}

		return b;
	}
	
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    // managedQuery ties the cursor to the activity's lifecycle; this method needs the context
	    // to be an EffectActivity.
	    Cursor cursor = ((EffectActivity)context).managedQuery(contentUri, proj, null, null, null);
	    // an image gone from the media store has no path, and its slot is hidden
	    if (cursor == null || !cursor.moveToFirst())
	        return "";
	    int column_index = cursor
	            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    return cursor.getString(column_index);
	}
}
