/*
 * Shows a three-row chooser when the bound view is clicked, then starts the matching external
 * activity: a camera capture written to a fixed temporary file, or a gallery image pick. Both are
 * started for result from the hosting activity, so the outcome comes back to it tagged with
 * REQUEST_CAMERA (50) or REQUEST_GALLERY (60).
 */
package com.bellania.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;

import com.bellania.EffectActivity;
import com.bellania.R;

import java.io.File;

public class ChoosePhotoClickListener implements View.OnClickListener {
	private static final String LOG_TAG="ChoosePhotoClickListener";
	public EffectActivity context;
	final int REQUEST_CAMERA=50;
	final int REQUEST_GALLERY=60;
	
	public void onClick(final View view) {
		// The cast requires the clicked view to belong to an EffectActivity; any other host throws
		// ClassCastException.
		context=(EffectActivity)view.getContext();		
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(context.getString(R.string.choosePhotoTitle));
    	final String [] items=new String[]{
    			context.getString(R.string.choosePhotoCamera),
    			context.getString(R.string.choosePhotoGallery),
    			context.getString(R.string.choosePhotoCancel)
    	};
    	
    	ListAdapter adapter = new ChoosePhotoListAdapter(context, items);
    	builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int index) {
    			Logger.debug(context, LOG_TAG,"index="+index);
    			// Indexes follow the order of the items array, which ChoosePhotoListAdapter also
    			// relies on to pick its icons.
    			switch(index){
    			case 0://camera
    				//directory for temporary file
    				File imgPath=context.getExternalFilesDir("tmp");
    				// The name is fixed, so each capture replaces the previous one in that
    				// directory.
    				File imgFile=new File(imgPath, "tmp_loona_12345.jpg");

    				Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    				intentCamera.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    				// With EXTRA_OUTPUT the camera app writes the full image to this file instead
    				// of returning it in the result intent.
    				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
    				intentCamera.putExtra("return-data", false);
    				Logger.debug(context, LOG_TAG,"REQUEST_CAMERA");
    				context.startActivityForResult(intentCamera, REQUEST_CAMERA);
    				break;
    			case 1://gallery
    				Intent intentGallery = new Intent(Intent.ACTION_PICK);
    				intentGallery.setType("image/*");
    				Logger.debug(context, LOG_TAG,"REQUEST_GALLERY");
    				context.startActivityForResult(intentGallery, REQUEST_GALLERY);
    				break;
    			case 2:// cancel
    				break;
    			}
    		}
    	});

	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
}
