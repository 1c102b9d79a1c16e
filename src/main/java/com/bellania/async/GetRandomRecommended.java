/*
 * Picks one recommended entry at random from the list held by the application object, downloads
 * its logo in the background and shows it with its locale-specific name and market link in the
 * activity's recommendation area. The name returned by doInBackground doubles as the success
 * signal. Null hides the area and clears isRecommendedExist; otherwise the views are filled and
 * the row opens the market link on click. marketLink and bitmap are written in the background and
 * read in onPostExecute.
 */
package com.bellania.async;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellania.EffectResultActivity;
import com.bellania.BellaNiaApp;
import com.bellania.R;
import com.bellania.utils.RecommendedForYou;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class GetRandomRecommended extends AsyncTask<Object, Integer, String> {

	private EffectResultActivity context;
	private String marketLink;
	private Bitmap bitmap;
	private ArrayList<RecommendedForYou> rForYou;
	private Locale locale;
	private String domain;
	
	public GetRandomRecommended(EffectResultActivity c) {
		super();
		this.context = c;
		BellaNiaApp appState = (BellaNiaApp) context.getApplicationContext();
		this.rForYou = appState.getRecommendedForYou();
		this.locale = appState.getLocale();
		domain = "http://www.apphost.example/";
	}


    @Override
    protected String doInBackground(Object... params) {
    	String name = null;
		if(!(rForYou == null) && !(rForYou.size() == 0))
		{
			// Math.random() is below 1, so the truncated index stays in 0..size-1; with three
			// entries, 0.7 gives 2.1 and index 2.
			int randomNumber = (int) (Math.random() * rForYou.size());
			RecommendedForYou mRecommend = rForYou.get(randomNumber);
			String logoUrl = mRecommend.logoUrl;
			bitmap = getBitmapFromURL(domain+logoUrl);
				
			marketLink = mRecommend.marketLink;
			name = mRecommend.getNameAccordingToLocale(locale);
		}
       
        return name;
    }
    
    /**
     * Same download as in GetAllRecommended: it returns null on an IOException or an undecodable
     * stream, and the connection is always disconnected.
     */
    public static Bitmap getBitmapFromURL(String src) {
	 	Bitmap bitmap = null;
	 	HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;

        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
   }
    
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	
		// An empty or missing list and a null name for the chosen entry both land here, and either
		// one hides the whole layout.
		if (result == null) {
			LinearLayout linLayout = (LinearLayout) context.findViewById(R.id.recommendedLayout);
            linLayout.setVisibility(View.GONE);
            context.isRecommendedExist = false;
		} else {
			TextView textView = (TextView) context.findViewById(R.id.recommendedTxt);
			textView.setText(result);

			ImageView imageView = (ImageView) context.findViewById(R.id.recommendedImage);
			// A null bitmap from a failed download clears the image view.
			imageView.setImageBitmap(bitmap);
			
			TextView textViewFree = (TextView) context.findViewById(R.id.test_view_free);
			textViewFree.setVisibility(View.VISIBLE);
			
			LinearLayout linearLayout = (LinearLayout)context.findViewById(R.id.recommended);
			linearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
				    context.startActivity(browserIntent);
				}
			});
		}
	}

}
