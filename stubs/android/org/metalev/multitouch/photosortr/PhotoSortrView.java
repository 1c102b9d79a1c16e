/*
 * Stand-in for PhotoSortrView of the multitouch photosortr library, which no package registry
 * serves. Written from the app's calls: it shows the given image file fitted to the view, above
 * RECOMMENDED_HEIGHT_RESULT_SCREEN pixels kept free at the bottom; nothing when the file is null.
 */
package org.metalev.multitouch.photosortr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import java.io.File;

public class PhotoSortrView extends View {
	public int RECOMMENDED_HEIGHT_RESULT_SCREEN = 100;
	private final File imageFile;
	private Bitmap image;

	public PhotoSortrView(final Context context, final File imageFile) {
		super(context);
		this.imageFile = imageFile;
	}

	public void loadImages(final Context context) {
		image = imageFile == null ? null : BitmapFactory.decodeFile(imageFile.getPath());
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight() - RECOMMENDED_HEIGHT_RESULT_SCREEN;
		if (image == null || getWidth() <= 0 || height <= 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / image.getWidth(), (float) height / image.getHeight());
		float width = image.getWidth() * scale;
		float left = (getWidth() - width) / 2;
		float top = (height - image.getHeight() * scale) / 2;
		canvas.drawBitmap(image, null, new RectF(left, top, left + width, top + image.getHeight() * scale), null);
	}
}
