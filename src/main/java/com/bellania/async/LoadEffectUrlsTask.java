/*
 * Fetches one page of effects as JSON in the background and turns each entry into a map of id,
 * name, window size, image URLs and an isNew flag. The list is then handed to the activity's
 * effects grid. params must hold, in order, the start offset, the count, the list endpoint and the
 * image URL prefix. The isNew flag is kept per effect id in the default SharedPreferences, so once
 * an effect stops being new it stays that way across runs. Progress goes to either the managed
 * dialog or fProgress, chosen by the application's standartProgress flag as read in the
 * constructor.
 */
package com.bellania.async;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bellania.BellaNiaActivity;
import com.bellania.BellaNiaApp;
import com.bellania.R;
import com.bellania.utils.Logger;
import com.bellania.utils.RequestHelper;
import com.bellania.utils.TaskLoadable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadEffectUrlsTask extends	AsyncTask<Object, Integer, ArrayList<HashMap<String, Object>>> implements
		TaskLoadable {
	private static final String LOG_TAG = "LoadEffectUrlsTask";
	final int PROGRESS_DLG_ID = 777;
	
	private BellaNiaActivity context;
	private boolean standartProgress;
	private boolean firstLoad;
	/**
	 * Ids of effects the caller already holds; only the second constructor fills this, and entries
	 * with these ids are skipped.
	 */
	private ArrayList<Integer> effectsIds;

	/**
	 * Ten days in milliseconds: 10 × 86,400,000.
	 */
	private final long TEN_DAYS_MILLIS = 864000000L;

	public LoadEffectUrlsTask(BellaNiaActivity c) {
		super();
		this.context = c;
		BellaNiaApp appState = (BellaNiaApp) context.getApplicationContext();
		this.standartProgress = appState.standartProgress;
		this.firstLoad = false;
	}

	/**
	 * Every map in effects must carry its id as a numeric String, or the cast or the parse throws.
	 */
	public LoadEffectUrlsTask(BellaNiaActivity c, ArrayList<HashMap<String, Object>> effects) {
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
		String imgUrl = (String) params[3];

		listUrl += "?json=1&do=get_effects&order=date&order_sort=desc&limit="+from+","+count+"&apikey=YOUR_API_KEY";

		// load related data - effects list
		RequestHelper rh = new RequestHelper(context);
		String effectsList;
		int i = 0;
		// Repeats the request while the body is at most one character long; i reaches 6 before the
		// condition fails, so up to six requests are made.
		do {
			i++;
			effectsList = rh.loadGetString(listUrl);
		} while ((effectsList.length() <= 1) && i <= 5);

		publishProgress(20);

		try {
			JSONArray entries = new JSONArray(effectsList);
			int j = 0, prog = 20;
			Logger.debug(context, LOG_TAG, "received "+entries.length() +" effects");
			
			//storing data in a sharedPrefences
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEditor = settings.edit();
			
			for (i = 0; i < entries.length(); i++) {
				JSONObject object = entries.getJSONObject(i);
				if(firstLoad)
					if(effectsIds.contains(Integer.parseInt(object.getString("id"))))
						continue;
				//seeing if the effect has been added < 10 days ago or not.
					
				HashMap<String, Object> item = new HashMap<String, Object>();
				long dateAdded = this.parseDate(object.getString("date_added"));
				boolean isNew;
				// A stored true is checked again against the effect's age and turned false once
				// ten days have passed; a stored false is never turned back.
				if (settings.contains("isNewEffect" + object.getString("id"))){
					isNew = settings.getBoolean("isNewEffect" + object.getString("id"), false);
					if(isNew){
						if(System.currentTimeMillis() > TEN_DAYS_MILLIS+dateAdded){
							// if it's more than 10 days old 
							isNew = false;
							prefEditor.putBoolean("isNewEffect" + object.getString("id"), false);
							prefEditor.commit();
						}
					}
				}else{
					// First time this id is seen: the effect counts as new unless it is already
					// older than ten days, and the answer is stored so later runs take the branch
					// above.
					isNew = true;
					if(System.currentTimeMillis() > TEN_DAYS_MILLIS+dateAdded){
						// if it's more than 10 days old 
						isNew = false;
					}
						
					prefEditor.putBoolean("isNewEffect" + object.getString("id"), isNew);
					prefEditor.commit();
				}
				
				item.put("id", object.getString("id"));
				item.put("name", object.getString("name"));
				item.put("windowHeight", object.getString("window_height"));
				item.put("windowWidth", object.getString("window_width"));
				item.put("previewUrl", imgUrl + object.getString("preview_url"));
				item.put("listUrl", imgUrl + object.getString("list_url"));
				item.put("isNew", isNew);

				items.add(item);
				// Raises progress by one after every entries.length()/80 + 1 items. With 160
				// entries that is every third item; with fewer than 80 it is every item, so 79
				// entries reach 99.
				if (j < entries.length() / 80) {
					j++;
				} else {
					prog++;
					publishProgress(prog);
					j = 0;
				}
			}
		} catch (JSONException e) {
			// Maps built before a malformed entry stay in items, so a partial list is returned.
			Logger.error(context, LOG_TAG, "failed to load effects: ", e);
		}

		publishProgress(99);
		Logger.debug(context, LOG_TAG, "stop");
		return items;
	}

	/**
	 * Lets callers that hold the task as a TaskLoadable publish progress, since publishProgress
	 * itself is protected.
	 */
	public void parentProgressPublish(int p) {
		publishProgress(p);
	}

	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (!isCancelled()) {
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
		context.updateEffectsGrid(result, firstLoad);

		if (standartProgress) {
			Logger.debug(context, LOG_TAG, "dismiss dialog id=" + PROGRESS_DLG_ID);
			context.dismissDialog(PROGRESS_DLG_ID);
		} else
			context.fProgress.dismiss();
		BellaNiaApp appState = (BellaNiaApp) context.getApplicationContext();
		// Resets the shared flag so that the next task built uses the standard dialog unless the
		// flag is changed again.
		appState.standartProgress = true;
		context.cancelTerminator();
		Logger.debug(context, LOG_TAG, "complete");
	}

	@Override
	protected void onCancelled() {
		context.cancelTerminator();
		super.onCancelled();
	}
	
	private long parseDate (String date_added){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				return sdf.parse(date_added).getTime();
			} catch (ParseException e) {
				Logger.error(context, LOG_TAG, "Couldn't parse Date. ParseException", e);
			}
	        // an unreadable date counts as long ago, so the effect is not marked new
	        return 0;
	}

}
