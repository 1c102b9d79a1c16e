/*
 * Renders each chooser row from row_item, with the label for that position in its text view and an
 * icon picked by position.
 */
package com.bellania.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellania.R;

public class ChoosePhotoListAdapter extends ArrayAdapter<String> {
	private static final String LOG_TAG="ChoosePhotoListAdapter";
	private final Activity context;
	private final String[] names;
	public ChoosePhotoListAdapter(Activity context, String[] names) {
		super(context, R.layout.row_item, names);
		this.context=context;
		this.names=names;
	}
	public View getView(int position,View view,ViewGroup parent) {
		Logger.debug(context, LOG_TAG,"position="+position);
		LayoutInflater inflater=context.getLayoutInflater();
		// A fresh row is inflated on every call; with a null root the attach flag has no effect
		// and the row itself is returned.
		View rowView=inflater.inflate(R.layout.row_item, null,true);
		
		TextView txtTitle = (TextView) rowView.findViewById(R.id.label);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		txtTitle.setText(names[position]);
		
		int imgId;
		// Positions 0, 1 and 2 map to the camera, gallery and cancel icons, in the order the
		// chooser builds its labels; any other position falls back to the camera icon.
		switch(position){
		case 0:
			imgId=R.drawable.menu_camera;
			break;
		case 1:
			imgId=R.drawable.menu_gallery;
			break;
		case 2:
			imgId=R.drawable.menu_cancel;
			break;
		default:
			imgId=R.drawable.menu_camera;
			break;
		}
		
		imageView.setImageResource(imgId);
		return rowView;	
	}
}
