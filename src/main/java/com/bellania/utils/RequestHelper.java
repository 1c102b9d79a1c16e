package com.bellania.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET requests for the tasks: a body as text, an image, or an image kept in the
 * EffectsCache folder.
 */
public class RequestHelper {
	private static final String LOG_TAG = "RequestHelper";
	private Context context;

	public RequestHelper(final Context context) {
		this.context = context;
	}

	/**
	 * Returns the body as UTF-8 text, or "" when the request fails.
	 */
	public String loadGetString(final String url) {
		try {
			return new String(load(url), "UTF-8");
		} catch (Exception e) {
			Logger.error(context, LOG_TAG, "failed to load " + url + ": ", e);
			return "";
		}
	}

	/**
	 * Returns the decoded image, or null when the request or the decoding fails.
	 */
	public Bitmap loadImage(final String url) {
		try {
			byte[] data = load(url);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Logger.error(context, LOG_TAG, "failed to load image " + url + ": ", e);
			return null;
		}
	}

	/**
	 * Returns the image stored in EffectsCache under the URL's file name, or null when it could
	 * not be loaded.
	 */
	public File loadImageFile(final String url) {
		Bitmap bmp = loadImage(url);
		if (bmp == null) {
			return null;
		}
		return new ImageCache(context).setImage(bmp, url);
	}

	private byte[] load(final String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
