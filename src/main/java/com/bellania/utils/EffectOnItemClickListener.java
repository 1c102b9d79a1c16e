/*
 * Handles a tap on an effect list by recording the position on the application object and opening
 * EffectActivity for result with that effect's map and position. When the host is
 * FavoritesActivity, it also shares the whole list through the application object and marks the
 * launch as coming from favorites.
 */
package com.bellania.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.bellania.EffectActivity;
import com.bellania.FavoritesActivity;
import com.bellania.BellaNiaApp;

import java.util.ArrayList;
import java.util.HashMap;

public class EffectOnItemClickListener implements AdapterView.OnItemClickListener {
	private static final String LOG_TAG="EffectOnItemClickListener";
	ArrayList<HashMap<String,Object>> items;
	Activity activity;
	public EffectOnItemClickListener(ArrayList<HashMap<String,Object>> items, Activity activity){
		this.items=items;
		this.activity=activity;
	}
	public void onItemClick(AdapterView<?> parent, View v, int position, long idl) {
		Logger.debug(v.getContext(), LOG_TAG,
				"click; position="+position+" items is empty ? "+items.isEmpty());
		
		BellaNiaApp app=(BellaNiaApp)activity.getApplicationContext();
		app.lastSelectedPosition=position;
		
		Intent intent = new Intent(activity, EffectActivity.class);
		// The position indexes items directly, so the adapter's rows must match this list one to
		// one.
		intent.putExtra("effectData", items.get(position));
		intent.putExtra("currentPosition", position);
		
		if(activity instanceof FavoritesActivity){
			//save links to items from FavoritesActivity
			app.effectsFromFavorites=items;
			intent.putExtra("isFavorites", true);
		}
				
		activity.startActivityForResult(intent,BellaNiaApp.RESULT_TERMINATE);
    }
	
}
