/*
 * Fetches one page of effects as JSON and builds a map per effect with id, name, window size and
 * image URLs. It then downloads each list image and attaches the resulting File to its map under
 * imgFile. params must hold the start offset, the count, the list endpoint and the image URL
 * prefix, in that order. The image download receives the task itself as a TaskLoadable. Progress
 * updates go to the managed dialog or fProgress according to the standartProgress flag read at
 * construction, and onPostExecute closes that dialog and resets the shared flag to true.
 */
package com.bellania.async;

import android.os.AsyncTask;

import com.bellania.BellaNiaActivity;
import com.bellania.BellaNiaApp;
import com.bellania.R;
import com.bellania.utils.ImageManager;
import com.bellania.utils.Logger;
import com.bellania.utils.RequestHelper;
import com.bellania.utils.TaskLoadable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadEffectsTask extends AsyncTask<Object, Integer, ArrayList<HashMap<String, Object>>> implements TaskLoadable {
	private static final String LOG_TAG = "LoadEffectsTask";
	final int PROGRESS_DLG_ID = 777;

	private BellaNiaActivity context;
	private boolean standartProgress;
	private boolean firstLoad;
	/**
	 * Ids of effects already shown; only the second constructor fills this, and matching entries
	 * are dropped from the result.
	 */
	private ArrayList<Integer> effectsIds;
	
	public LoadEffectsTask(BellaNiaActivity c) {
		super();
		this.context = c;
		BellaNiaApp appState = (BellaNiaApp) context.getApplicationContext();
		this.standartProgress = appState.standartProgress;
		this.firstLoad = false;
	}

	public LoadEffectsTask(BellaNiaActivity c, ArrayList<HashMap<String, Object>> effects) {
		super();
		this.context = c;
		BellaNiaApp appState = (BellaNiaApp) context.getApplicationContext();
		this.standartProgress = appState.standartProgress;
		this.firstLoad = true;
		effectsIds = new ArrayList<Integer>();
		for(HashMap<String, Object> item : effects)
			effectsIds.add(Integer.parseInt((String) item.get("id")));
	}
	
	@Override
	protected ArrayList<HashMap<String, Object>> doInBackground(Object... params) {

		Thread.currentThread().setName(LOG_TAG);
		Logger.debug(context, LOG_TAG, "start");

		publishProgress(10);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		int from = (Integer) params[0];
		int count = (Integer) params[1];
		String listUrl = (String) params[2];
		String imgUrl = (String)params[3];
		
		// Filled in step with items, so imgUrls.get(i) is the list image of items.get(i).
		ArrayList<String> imgUrls = new ArrayList<String>();
		listUrl += "?json=1&do=get_effects&order=date&order_sort=desc&limit=" + from + ","
				+ count + "&apikey=YOUR_API_KEY";
		
		
		// load related data - effects list
		RequestHelper rh = new RequestHelper(context);
		String effectsList;
		int i = 0;
		// Up to six requests are made while the body is at most one character long, since i
		// reaches 6 before the loop stops.
		do {
			i++;
			effectsList = rh.loadGetString(listUrl);
		} while ((effectsList.length() <= 1) && i <= 5);

		try {
			JSONArray entries = new JSONArray(effectsList);

			Logger.debug(context, LOG_TAG, "received " + entries.length() + " effects");
			for (i = 0; i < entries.length(); i++) {
				JSONObject object = entries.getJSONObject(i);
				if(firstLoad)
					if(effectsIds.contains(Integer.parseInt(object.getString("id"))))
							continue;
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("id", object.getString("id"));
				item.put("name", object.getString("name"));
				item.put("windowHeight", object.getString("window_height"));
				item.put("windowWidth", object.getString("window_width"));
				item.put("previewUrl", imgUrl + object.getString("preview_url"));
				item.put("listUrl", imgUrl + object.getString("list_url"));

				items.add(item);
				imgUrls.add((String) item.get("listUrl"));
			}

		} catch (JSONException e) {
			// Entries parsed before the error are kept, and their images are still downloaded
			// below.
			Logger.error(context, LOG_TAG, "failed to read JSON: ", e);
		}

		publishProgress(20);

		// download images
		ImageManager im = new ImageManager(context);
		List<File> itemsFiles = im.loadImageFiles(imgUrls, this);
		// Pairs the i-th returned file with the i-th item, matching the order in which imgUrls and
		// items were filled.
		for (i = 0; i < itemsFiles.size(); i++)
			items.get(i).put("imgFile", itemsFiles.get(i));

		Logger.debug(context, LOG_TAG, "stop");
		return items;
	}

	/**
	 * Public wrapper around the protected publishProgress, for code that holds this task as a
	 * TaskLoadable.
	 */
	public void parentProgressPublish(int p) {
		publishProgress(p);
	}

	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (!isCancelled()){
			if (standartProgress) {
				context.showDialog(PROGRESS_DLG_ID);
				context.progress.setMessage(context.getString(R.string.loading)
						+ " " + values[0] + "%");
			} else {
				context.fProgress.show();
				context.fProgress.setMessage(context.getString(R.string.loading)
						+ " " + values[0] + "%");
			}
		}
	};

	@Override
	protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
		super.onPostExecute(result);
		if (standartProgress) {
			Logger.debug(context, LOG_TAG, "dismiss dialog id=" + PROGRESS_DLG_ID);
			context.dismissDialog(PROGRESS_DLG_ID);
		} else
			context.fProgress.dismiss();
		BellaNiaApp appState = ((BellaNiaApp) context.getApplicationContext());
		context.cancelTerminator();
		// Tasks built after this point use the standard dialog unless the flag is set otherwise.
		appState.standartProgress = true;

		Logger.debug(context, LOG_TAG, "complete");
	}
	
	@Override
	protected void onCancelled() {
		context.cancelTerminator();
		super.onCancelled();
	}
}
