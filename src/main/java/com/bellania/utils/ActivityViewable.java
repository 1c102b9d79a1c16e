/*
 * Declares what a host screen offers to helper classes: progress dialogs, dialogs by number,
 * preview and result bitmap setters, and access to string resources and the application context.
 */
package com.bellania.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public interface ActivityViewable {
	ProgressDialog getProgress();
	FullscreenProgressDialog getFProgress();
	void showDialog(int num);
	void dismissDialog(int num);
	void cancelTerminator();
	void setPreview();
	void setResultBitmap(Bitmap bmp);
	void setResultBitmapFile(File bmp);
	String getString(int resId);
	Context getApplicationContext();
}
