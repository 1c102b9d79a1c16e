/*
 * Downloads the logo, market link and locale-specific name of every recommended entry held by the
 * application object, then fills the recommendedXmlLayout container with one clickable row per
 * entry. doInBackground fills three parallel arrays, publishing a percentage before each download.
 * onPostExecute builds the rows from those arrays on the UI thread and then closes the progress
 * dialog. A non-null result string is the only sign that the arrays were filled.
 */
package com.bellania.async;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellania.BellaNiaApp;
import com.bellania.R;
import com.bellania.RecommendedActivity;
import com.bellania.utils.RecommendedForYou;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class GetAllRecommended extends AsyncTask<Object, Integer, String> {

	private RecommendedActivity context;
	private String[] marketLinks;
	private Bitmap[] bitmaps;
	private String[] names;
	final int PROGRESS_DLG_ID = 888;
	private ArrayList<RecommendedForYou> rForYou;
	private Locale locale;
	private String domain;
	
	public GetAllRecommended(RecommendedActivity c) {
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
			// The three arrays share the list's indices, so row i in onPostExecute reads
			// bitmaps[i], names[i] and marketLinks[i] together.
			bitmaps = new Bitmap[rForYou.size()];
			marketLinks = new String[rForYou.size()];
			names = new String[rForYou.size()];
			for(int i=0;i<rForYou.size();i++)
			{
				// Progress is the share of entries already started: with four entries it publishes
				// 0, 25, 50 and 75, so 100 is never shown.
				publishProgress((int)((100.0 / rForYou.size())*i));
				RecommendedForYou mRecommend = rForYou.get(i);
				String logoUrl = mRecommend.logoUrl;
				// A failed download leaves a null bitmap here, which onPostExecute passes on as an
				// empty image.
				bitmaps[i] = getBitmapFromURL(domain+logoUrl);
					
				marketLinks[i] = mRecommend.marketLink;
				names[i] = mRecommend.getNameAccordingToLocale(locale);
			}
			// The first name is returned only as a flag that data exists; if that name is null, no
			// rows are built.
			name = names[0];
		}
       
        return name;
    }
    
    protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// showDialog with the same id reuses one managed dialog, so repeated updates show a single
		// dialog whose message is then replaced.
		context.showDialog(PROGRESS_DLG_ID);
		context.progress.setMessage(context.getString(R.string.loading) + " " + values[0] + "%");

	};
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	
		if(result != null)
		{
		
			
			for(int i =0;i<rForYou.size();i++)
			{
				LayoutInflater ltInflater = context.getLayoutInflater();
				LinearLayout linLayout = (LinearLayout) context.findViewById(R.id.recommendedXmlLayout);
				// With no parent passed, the row is inflated detached and only attached by addView
				// below.
				View view1 = ltInflater.inflate(R.layout.recommended_item, null,false);
				
				TextView textView = (TextView) view1.findViewById(R.id.recommendedTxt);
				textView.setText(names[i]);
				
				ImageView imageView = (ImageView) view1.findViewById(R.id.recommendedImage);
				imageView.setImageBitmap(bitmaps[i]);
				
				LinearLayout linearLayout = (LinearLayout)view1.findViewById(R.id.recommended);
				
				// A final copy of the loop index lets each row's listener open its own market
				// link.
				final int tmpI = i;
				linearLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLinks[tmpI]));
					    context.startActivity(browserIntent);
					}
				});
				linLayout.addView(view1);
			}	
		}
		
		// Closes the dialog opened by onProgressUpdate, which an empty list never opened.
		if (context.progress != null) {
			context.dismissDialog(PROGRESS_DLG_ID);
		}
	}
	
	 /**
	  * Fetches and decodes an image over HTTP; it returns null when the stream cannot be decoded
	  * or an IOException occurs, and the finally block disconnects in every case.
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

}
