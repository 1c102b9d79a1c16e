/*
 * Answers the media store authority in tests from an in-memory list of files. add appends a file
 * and returns its content URI, whose id is the file's 1-based position, and insert names a new
 * IMG_n.jpg in the public Pictures folder. query, openFile and delete find their file from the
 * URI's id, and install registers the provider so the app's resolver calls reach it.
 */
package com.bellania;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Plays the device's media store in tests: each row is an image file, found by its id in
 * content://media/external/images/media/ID, with its path in the DATA column.
 */
public class DeviceMedia extends ContentProvider {
	private final List<File> files = new ArrayList<File>();

	public static DeviceMedia install() {
		return Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
	}

	public Uri add(final File file) {
		files.add(file);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
	}

	private File file(final Uri uri) {
		// Ids start at 1, so 1 is subtracted to index the list; an id that add never returned
		// throws IndexOutOfBoundsException.
		return files.get((int) ContentUris.parseId(uri) - 1);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
			final String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			// Only the DATA column carries a value, the file's path; every other requested column
			// reads 0.
			row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? file(uri).getPath() : (Object) 0;
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// The name uses the id that add is about to assign, so the first insert gives IMG_1.jpg
		// behind id 1; the file is only named here, not created.
		return add(new File(dir, "IMG_" + (files.size() + 1) + ".jpg"));
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
		return 1;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] args) {
		// Reports one deleted row only when the file really was removed from disk.
		return file(uri).delete() ? 1 : 0;
	}

	@Override
	public String getType(final Uri uri) {
		return "image/jpeg";
	}
}
