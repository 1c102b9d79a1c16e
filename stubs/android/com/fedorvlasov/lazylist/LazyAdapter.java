/*
 * Stand-in for LazyAdapter of the LazyList library, which no package registry serves. Written from
 * the app's calls: a grid adapter over image URLs that downloads each image off the main thread
 * and marks the cells that the static isNew list flags as new.
 */
package com.fedorvlasov.lazylist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LazyAdapter extends BaseAdapter {
	/** One flag per grid position of the adapter built with flags; true shows the "new" mark. */
	public static List<Boolean> isNew = new ArrayList<Boolean>();
	private static final Map<String, Bitmap> images = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());
	private final Activity activity;
	private final List<String> urls;
	private final boolean showMarks;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Shows the images without marks. */
	public LazyAdapter(final Activity activity, final List<String> urls) {
		this.activity = activity;
		this.urls = urls;
		this.showMarks = false;
	}

	/** Shows the images and sets the static isNew list that marks them. */
	public LazyAdapter(final Activity activity, final List<String> urls, final List<Boolean> newFlags) {
		this.activity = activity;
		this.urls = urls;
		this.showMarks = true;
		isNew = newFlags;
	}

	public int getCount() {
		return urls.size();
	}

	public Object getItem(final int position) {
		return urls.get(position);
	}

	public long getItemId(final int position) {
		return position;
	}

	public boolean isMarkedNew(final int position) {
		return showMarks && position < isNew.size() && Boolean.TRUE.equals(isNew.get(position));
	}

	public View getView(final int position, final View convertView, final ViewGroup parent) {
		FrameLayout cell = (FrameLayout) convertView;
		if (cell == null) {
			int size = (int) (100 * activity.getResources().getDisplayMetrics().density);
			cell = new FrameLayout(activity);
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
			ImageView image = new ImageView(activity);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
			TextView mark = new TextView(activity);
			mark.setText("NEW");
			mark.setTextColor(0xFFFFFFFF);
			mark.setBackgroundColor(0xFFD32F2F);
			mark.setPadding(6, 2, 6, 2);
			cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		}
		ImageView image = (ImageView) cell.getChildAt(0);
		cell.getChildAt(1).setVisibility(isMarkedNew(position) ? View.VISIBLE : View.GONE);
		String url = urls.get(position);
		image.setTag(url);
		image.setImageBitmap(images.get(url));
		if (!images.containsKey(url)) {
			load(url, image);
		}
		return cell;
	}

	private void load(final String url, final ImageView image) {
		if (!loading.add(url)) {
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				try {
					InputStream in = new URL(url).openStream();
					bmp = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					// the cell stays empty
				}
				final Bitmap loaded = bmp;
				images.put(url, loaded);
				loading.remove(url);
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(image.getTag())) {
							image.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}
}
