/*
 * Opens EffectActivity for one effect when a view is clicked, handing over that effect's data map.
 */
package com.bellania.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bellania.EffectActivity;

import java.util.HashMap;

public class EffectItemClickListener implements View.OnClickListener{
	private static final String LOG_TAG="EffectItemClickListener";
	private HashMap<String,Object> itemData;
	
	public EffectItemClickListener(HashMap<String,Object> data, Activity activity) {
		this.itemData=data;
	}
	
	public void onClick(View v) {
		Logger.debug(v.getContext(), LOG_TAG,"click; itemData is empty ? "+itemData.isEmpty());
		Context c=v.getContext();
		Intent intent = new Intent(c, EffectActivity.class);
		// The map travels as a Serializable extra, so each value in it must be serializable; the
		// Strings and the File built by the managers' get methods qualify.
		intent.putExtra("effectData", itemData);
		c.startActivity(intent);
    }
	
	public HashMap<String,Object> getItemData(){
		return itemData;
	}
 
}
