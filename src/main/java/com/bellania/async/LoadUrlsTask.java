/*
 * Loads start-up configuration on a worker thread. It fetches a JSON object from params[0] for
 * api_url, api_img_url and amount, then downloads rcmnd.xml from the params[1] base URL and
 * flattens each numbered app entry into nine strings. Everything is returned as one array: the
 * three config values first, then one block of nine per app. onPostExecute stores these in
 * BellaNiaApp and calls firstLoad; any failure there posts RESULT_TERMINATE to the activity's
 * handler instead. Progress is published at 0, 7 and 14 percent.
 */
package com.bellania.async;

import android.os.AsyncTask;

import com.bellania.BellaNiaActivity;
import com.bellania.BellaNiaApp;
import com.bellania.R;
import com.bellania.utils.Logger;
import com.bellania.utils.RecommendedForYou;
import com.bellania.utils.RequestHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * class fetchs the api urls and the recommended apps list
 * 
 */
public class LoadUrlsTask extends AsyncTask<String, Integer, String[]> {

	private static final String LOG_TAG = "LoadUrlsTask";
	private BellaNiaApp appState;
    private boolean standartProgress;
    
	/**
	 * The same id must be given to showDialog here and wherever the activity dismisses the dialog.
	 */
	final int PROGRESS_DLG_ID = 777;
	
	private BellaNiaActivity context;

	public LoadUrlsTask(BellaNiaActivity context, BellaNiaApp appState) {
		super();
		this.context = context;
		this.appState = appState;
		
		standartProgress = appState.standartProgress;
	}

	@Override
	protected String[] doInBackground(String... params) {
		Thread.currentThread().setName(LOG_TAG);
		Logger.debug(context, LOG_TAG, "start");
		publishProgress(0);
		String startUrl = params[0];
		String domainUrl = params[1];
		String[] result = new String[3];
		
		RequestHelper rh = new RequestHelper(context);
		int i = 0;
		String jsonUrls = "";
		
		// Repeats while the answer is at most one character long, for up to six requests in all (i
		// runs from 1 to 6).
		do {
			++i;
			jsonUrls = rh.loadGetString(startUrl);
		} while (jsonUrls.length() <= 1 && i <= 5);
		
		try {
			JSONObject object = (JSONObject) new JSONTokener(jsonUrls).nextValue();
			result[0] = object.getString("api_url");
			result[1] = object.getString("api_img_url");
			result[2] = object.getString("amount");
		} catch (JSONException e) {
			// null values make Integer.parseInt throw in onPostExecute, which then posts the
			// terminate message.
			result[0] = null;
			result[1] = null;
			result[2] = null;
			Logger.error(context, LOG_TAG, "failed to read JSON: ", e);
		}
		
		publishProgress(7);
		String xmlFileName = "rcmnd.xml";
		// Returns an empty list on the handled XML and network errors.
		ArrayList<String> strings = parseRecommendenXml(domainUrl, xmlFileName);
		publishProgress(14);
		// Inserting at index 0 in reverse order gives [api_url, api_img_url, amount, first app's
		// logo, ...], the layout that createRecommendedStruc expects.
		strings.add(0,result[2]);
		strings.add(0,result[1]);
		strings.add(0,result[0]);
		
		result = new String[strings.size()];
		
		for (int j = 0; j < result.length; j++) {
			result[j] = strings.get(j);
		}
		Logger.debug(context, LOG_TAG, "stop");
		return result;
	}

	// updating ProgressDialog percentage
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (!isCancelled()) {
			if (standartProgress) {
				context.showDialog(PROGRESS_DLG_ID);
				// Uses the activity's progress field directly, with no null check.
				context.progress.setMessage(context.getString(R.string.loading)+" "+values[0]+"%");
			} else {
				context.fProgress.show();
				context.fProgress.setMessage(context.getString(R.string.loading)+" "+values[0]+"%");
			}
		}
	}

	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);
		
		try {
			// Called before the parsing below, so it runs even when the start-up then fails.
			context.cancelTerminator();
			appState.setApiUrl(result[0]);
			appState.setApiImgUrl(result[1]);
			// amount must be decimal integer text.
			appState.setAmount(Integer.parseInt(result[2]));// throws NumberFormatException
			appState.setRecommendedForYou(createRecommendedStruc(result));
			context.firstLoad();
		} catch(Exception e) {
			Logger.error(context, LOG_TAG, "failed to start app: ", e);
			context.mHandler.obtainMessage(BellaNiaApp.RESULT_TERMINATE, context.getString(R.string.app_err_fetch_urls)).sendToTarget();			
		}
		
		Logger.debug(context, LOG_TAG, "complete");
	}
	
	private ArrayList<String> parseRecommendenXml(String domainUrl, String xmlFileName) {
		ArrayList<String> strings = new ArrayList<String>();
		boolean errorFound = false;
	    
	    try {
	          URL url = new URL(domainUrl+xmlFileName);
	          URLConnection ucon = url.openConnection();
	          ucon.connect();
	          InputStream in = ucon.getInputStream();
	           
	          DocumentBuilder builder = DocumentBuilderFactory.newInstance()
	                                                          .newDocumentBuilder();
	          Document dom;
	          try {
	              dom = builder.parse(in, null);
	          } finally {
	              in.close();
	          }
	          Element docEle = dom.getDocumentElement();

	          // Reads app1, app2, ... and stops at the first missing number; e.g. with app1, app2
	          // and app4 only two apps are read. item(0) takes the first match anywhere under the
	          // root.
	          int count = 2;
	          NodeList nl = docEle.getElementsByTagName("app1");

	          while (nl != null && nl.getLength() > 0) {
	        	Element el = (Element) nl.item(0);
	            // The order logo, link, then names in en, ru, de, es, fr, it, pt is the order in
	            // which each nine-string block reaches RecommendedForYou.
	            strings.add( el.getElementsByTagName("logo").item(0).getTextContent() );
	            strings.add( el.getElementsByTagName("link").item(0).getTextContent() );
	            strings.add( el.getElementsByTagName("name_en").item(0).getTextContent() );
	            strings.add( el.getElementsByTagName("name_ru").item(0).getTextContent() );
	            strings.add( el.getElementsByTagName("name_de").item(0).getTextContent() );
	            strings.add( el.getElementsByTagName("name_es").item(0).getTextContent() );
	            strings.add( el.getElementsByTagName("name_fr").item(0).getTextContent() );
	            strings.add( el.getElementsByTagName("name_it").item(0).getTextContent() );
	            strings.add( el.getElementsByTagName("name_pt").item(0).getTextContent() );
	            
	            nl = docEle.getElementsByTagName("app"+count++);
	          }

	    } catch (MalformedURLException e) {
	          Logger.error(context, LOG_TAG, "Bad url to xml File. MalformedURLException!", e);
	          errorFound = true;
	          e.printStackTrace();
	    } catch (IOException e) {
	          Logger.error(context, LOG_TAG, "Could read xml file from connection. IOException!", e);
	          errorFound = true;
	          e.printStackTrace();
	    } catch (ParserConfigurationException e) {
	          Logger.error(context, LOG_TAG, "Bad xml file - not parseable. ParserConfigurationException!", e);
	          errorFound = true;
	          e.printStackTrace();
	    }catch (SAXException e) {
	          Logger.error(context, LOG_TAG, "Bad xml file - not parseable. SAXException!", e);
	          errorFound = true;
	          e.printStackTrace();
	    }
	      
	    // Apps read before a handled error are dropped, so the caller gets either every app or
	    // none.
	    if (errorFound) {
	    	strings = new ArrayList<String>();
	    }
	    
		return strings;
	}
	
	private ArrayList<RecommendedForYou> createRecommendedStruc(String[] result) {
		// Skips the three config values; integer division drops a trailing partial block. For
		// example, length 21 gives (21 - 3) / 9 = 2 entries, copied from indices 3 and 12.
		int startPoint = 3;
		int totalCount = 9;
		ArrayList<RecommendedForYou> rfy = new ArrayList<RecommendedForYou>();
		
		for (int i = 0; i < (result.length - startPoint) / totalCount; i++) {
			String[] newArray = new String[totalCount];
			System.arraycopy(result, (startPoint + i * totalCount), newArray, 0, totalCount);
			RecommendedForYou recommended = new RecommendedForYou(newArray);
			rfy.add(recommended);
		}
		return rfy;
	}
	
	@Override
	protected void onCancelled() {
		context.cancelTerminator();
		
		super.onCancelled();
	}
}
