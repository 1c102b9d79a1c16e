/*
 * Shows the user's favorite effects as a grid of thumbnails, rebuilt from FavoriteManager on every
 * onStart so changes made on other screens appear on return. onCreate sets up the layout and hides
 * the progress bar and the favorites button, which are not used here. updateGrid turns the stored
 * items into a URL list for LazyAdapter, updates the header count and the empty-state text, and
 * attaches the click listener. When a child screen finishes with RESULT_TERMINATE,
 * onActivityResult posts it to mHandler, which sets the same result and finishes, passing the
 * termination on to the caller.
 */
package com.bellania;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.LazyAdapter;
import com.bellania.utils.EffectOnItemClickListener;
import com.bellania.utils.FavoriteManager;
import com.bellania.utils.FullscreenProgressDialog;
import com.bellania.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Shows user favorites */
public class FavoritesActivity extends SuperActivity {

	private static final String LOG_TAG = "FavoritesActivity";
	public TableLayout mTable;
	public GridView mGrid;
	
	public LazyAdapter adapter;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
	    createAdView(R.id.adView, this);

		mGrid = (GridView)findViewById(R.id.effectsGridView);
		
		// The progress bar is hidden here and again in onStart.
		FullscreenProgressDialog fProgress = (FullscreenProgressDialog) findViewById(R.id.progressBar);
		fProgress.setVisibility(View.GONE);
		LinearLayout favoritesBtn = (LinearLayout)findViewById(R.id.favoritesLayout);
        favoritesBtn.setVisibility(View.GONE);
        
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.headerLayout);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
        }
        );
		
		Logger.debug(this, LOG_TAG, "created " + LOG_TAG);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Missing storage only triggers a warning; the favorites are still loaded.
		if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
	    	Toast.makeText(this, R.string.app_err_no_sd, Toast.LENGTH_LONG).show();
	    }
		
		FullscreenProgressDialog fProgress = (FullscreenProgressDialog) findViewById(R.id.progressBar); 
		fProgress.setVisibility(View.GONE);
		
		// Reloaded on every start, so the grid always shows the stored list.
		FavoriteManager fm = new FavoriteManager(this);
		ArrayList<HashMap<String, Object>> favorites = fm.get();
		updateGrid(favorites);
		
		Logger.debug(this, LOG_TAG, "started " + LOG_TAG);
		
	}	
	
	@Override
	protected void onDestroy() {
		Logger.debug(this, LOG_TAG, "destroyed " + LOG_TAG);
		if (adViewHolder != null){
			adViewHolder.removeAllViews();
			adViewHolder = null;
		}
		if (adView != null) {
			adView.destroyDrawingCache();
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case BellaNiaApp.RESULT_TERMINATE:
            	// The result is passed through mHandler, which then sets it on this activity and
            	// finishes.
            	mHandler.obtainMessage(BellaNiaApp.RESULT_TERMINATE).sendToTarget();
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	
	public void updateGrid(ArrayList<HashMap<String, Object>> items) {
		Logger.debug(this, LOG_TAG, "updateGrid...");
		List<String> urlsList = new ArrayList<String>();
		// Each item must hold a String under "listUrl"; list order matches items, so grid
		// positions index the same entries.
		for (HashMap<String, Object> item : items) {
			urlsList.add((String) item.get("listUrl"));
		}
		adapter = new LazyAdapter(this, urlsList);	
		mGrid.setAdapter(adapter);
		
		TextView info = (TextView) findViewById(R.id.infoTxt);
		// The count comes from the adapter; with three favorites the header text is followed by "
		// (3)".
		String name = getString(R.string.favorites_header)+" ("+adapter.getCount()+")";
		info.setText(name);	
		
		// With no favorites the empty-state text is shown; otherwise it is hidden again, since
		// updateGrid runs on each start.
		if(adapter.getCount() == 0) {
			TextView noEffects = (TextView) findViewById(R.id.favorites_no_effects); 
            noEffects.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.favorites_no_effects).setVisibility(View.GONE);
		}
		
		// The listener receives the full items list, so a click at position i refers to
		// items.get(i).
		mGrid.setOnItemClickListener(new EffectOnItemClickListener(items, this));
	}
	
    	
	// Handler for synchronizing thread
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) { 
            	case BellaNiaApp.RESULT_TERMINATE:
	            	// Sets the same result so this activity's caller receives the termination as
	            	// well.
	            	setResult(BellaNiaApp.RESULT_TERMINATE);  
	            	finish(); 
            		break;
            	default:
            	 
            }
        }
    };
    
   
}
