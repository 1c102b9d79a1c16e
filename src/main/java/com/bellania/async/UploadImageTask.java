/*
 * Uploads a bitmap on a worker thread. It compresses params[0] to JPEG and posts it as a multipart
 * create_effect request to the "url" in the params[1] map. The response is read whole and its JSON
 * "img" field is returned, or the literal string "null" if anything throws. onPostExecute closes
 * the progress UI, passes that string to setImageView and calls cancelTerminator, as onCancelled
 * also does.
 */
package com.bellania.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bellania.EffectResultActivity;
import com.bellania.BellaNiaApp;
import com.bellania.R;
import com.bellania.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * api request do=create_effect:
 * uploading image to api via post background thread
 */
public class UploadImageTask extends AsyncTask<Object, Integer, String> {

	private static final String LOG_TAG = "UploadImageTask";
	
	private EffectResultActivity context;
		
	/**
	 * Must match the id used in showDialog and dismissDialog below.
	 */
	final int PROGRESS_DLG_ID = 888;
	private boolean standartProgress;

	public UploadImageTask(EffectResultActivity context) {
		super();		
		this.context = context;
		
		BellaNiaApp appState = (BellaNiaApp) context.getApplicationContext();
		standartProgress = appState.standartProgress;
	}

	@Override
	/**
	 * @return thumb image url string
	 *         or the string "null" if the upload failed
	 */
	protected String doInBackground(Object... params) {
		Thread.currentThread().setName(LOG_TAG);
		Logger.debug(context, LOG_TAG, "start");
		publishProgress(0);
		String resultUrl = null;
				
		Bitmap bm = (Bitmap) params[0];
		// The map must hold "url" (the request target) and "id" (sent as a form field).
		HashMap<String, String> item = (HashMap<String, String>) params[1];
		HttpClient httpClient = new DefaultHttpClient();
		try {
			Logger.debug(context, LOG_TAG, "REQUEST: [id="+item.get("id")+"]<" + item.get("url") + ">");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 75 of 100.
			bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			byte[] data = bos.toByteArray();
			bos.close();

			HttpPost postRequest = new HttpPost(item.get("url"));
			ByteArrayBody bab = new ByteArrayBody(data, "image.jpg");
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("apikey", new StringBody("YOUR_API_KEY"));
			reqEntity.addPart("do", new StringBody("create_effect"));
			reqEntity.addPart("id", new StringBody(item.get("id")));
			reqEntity.addPart("foto", bab);

			postRequest.setEntity(reqEntity);
			HttpResponse response = httpClient.execute(postRequest);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			String sResponse;
			StringBuilder s = new StringBuilder();

			// readLine drops line breaks, so a JSON answer spread over several lines is joined
			// into one string before parsing.
			while ((sResponse = reader.readLine()) != null) {
				s = s.append(sResponse);
			}

			reader.close();
			
			Logger.debug(context, LOG_TAG, "RESPONCE: " + s.toString());
			
			JSONObject object = (JSONObject) new JSONTokener(s.toString()).nextValue();
			// getString throws if "img" is missing; the catch below then turns that into the
			// failure string.
			resultUrl = object.getString("img");
			
			// Reached only on success; onProgressUpdate ignores the value and shows a fixed
			// message.
			publishProgress(100);
		} catch (Exception e) {
			// The four-letter string, not a Java null, so setImageView always receives a non-null
			// value.
			resultUrl = "null";
			Logger.error(context, LOG_TAG, "failed to load image: ", e);
		} finally {
			// also releases a connection whose answer was not read to its end
			httpClient.getConnectionManager().shutdown();
		}
		
		Logger.debug(context, LOG_TAG, "stop");
		return resultUrl;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
				
		if (!isCancelled()) {
			if (standartProgress) {
				context.showDialog(PROGRESS_DLG_ID);
				// The message has no percentage, because the upload publishes only 0 and 100.
				context.progress.setMessage(context.getString(R.string.uploading));
			} else {
				context.fProgress.show();
				context.fProgress.setMessage(context.getString(R.string.uploading));
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		// The dialog is closed before setImageView runs, on both success and failure.
		if (standartProgress) {
			Logger.debug(context, LOG_TAG, "dismiss dialog id="+PROGRESS_DLG_ID);
			context.dismissDialog(PROGRESS_DLG_ID);
		} else {
			context.fProgress.dismiss();
		}
		context.setImageView(result);
		context.cancelTerminator();

		Logger.debug(context, LOG_TAG, "complete");
	}
	
	@Override
	protected void onCancelled() {
		context.cancelTerminator();
		
		super.onCancelled();
	}
}
