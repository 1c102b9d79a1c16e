/*
 * Caches images as files in the app's external files directories, naming each file after the last
 * path segment of its URL. getImage and getImageFile read from "EffectsCache", and setImage writes
 * a JPEG there. checkCacheUsage trims that directory to MAX_DISK_CACHE_SIZE, keeping the newest
 * files. The static Utils helpers write raw bytes into "ResultCache", copy files, decode
 * downscaled thumbnails and decode files. clearTmpFolder empties "tmp" and "ResultCache". Errors
 * go to Logger and end in a null result or a placeholder bitmap instead of an exception.
 */
package com.bellania.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageCache {

 /**
  * 4 * 1024 * 1024 = 4,194,304 bytes, counted only over the files in "EffectsCache".
  */
 final int MAX_DISK_CACHE_SIZE = 4 * 1024 * 1024; //4 mbyte
 /**
  * The smallest edge, in pixels, that getThumbnail's power-of-two downscaling will go below only
  * once.
  */
 static final int REQUIRED_THUMBNAIL_SIZE = 300;
 
 private Context context;
 
 private static final String LOG_TAG = "ImageCache";
 
 public static class Utils{

  /**
   * Writes the bytes over any existing file of the same name; two URLs with the same last segment
   * share one file. Returns null if anything fails.
   */
  public static File getImageFile(Context context, String imageUrl, ByteArrayOutputStream data){

   File file = null;

   String fileName = getFileNameByUrl(imageUrl);

   try {
    File path = context.getExternalFilesDir("ResultCache");
    file = new File(path, fileName);	    			    	
    try (OutputStream os = new FileOutputStream(file)) {
     data.writeTo(os);
     os.flush();
    }
    

   } catch (Exception e) {

    Logger.error(context, LOG_TAG, "failed to Utils.getImageFile: ", e);
    file = null;
   }

   return file;
  }
  
  /**
   * Failures are only logged; the method returns normally either way, so callers cannot tell
   * whether the copy finished.
   */
  public static void copyfile(Context context, File srFile, File dtFile){
      
   try (InputStream in = new FileInputStream(srFile);
     OutputStream out = new FileOutputStream(dtFile)) {

       // Transfer bytes from in to out
       byte[] buf = new byte[1024];
       int len;
       // read returns -1 at end of stream, which ends the loop.
       while ((len = in.read(buf)) > 0) {
           out.write(buf, 0, len);
       }

   } catch(FileNotFoundException ex){
    Logger.error(context, LOG_TAG, "failed to Utils.copyfile: ", ex);
    
   } catch(IOException e){
    Logger.error(context, LOG_TAG, "failed to Utils.copyfile: ", e);
   }
  }
  
  public static Bitmap getThumbnail(Context context, ByteArrayOutputStream data) throws Exception{
   
   BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      // The first pass decodes only the dimensions into o.outWidth and o.outHeight, without
      // allocating pixels.
      BitmapFactory.decodeStream(new ByteArrayInputStream(data.toByteArray()),null,o);

      // Find the correct scale value. It should be the power of 2.
      int width_tmp=o.outWidth, height_tmp=o.outHeight;
      int scale=1;
      // Halves while both halves stay at or above 300. Example: for 2000x1200, the first pass
      // gives 1000x600 and scale 2, the second gives 500x300 and scale 4, then 250 is below 300,
      // so scale is 4 and the bitmap decodes to about 500x300.
      while(true){
          if(width_tmp/2<REQUIRED_THUMBNAIL_SIZE || height_tmp/2<REQUIRED_THUMBNAIL_SIZE)
              break;
          width_tmp/=2;
          height_tmp/=2;
          scale*=2;
      }

      // Decode with inSampleSize
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inJustDecodeBounds = false;
      // inSampleSize makes the decoder keep one pixel in every scale along each axis.
      o2.inSampleSize=scale;
      
      return BitmapFactory.decodeStream(new ByteArrayInputStream(data.toByteArray()),null,o2);
  }
  
  public static Bitmap getBitmapFromFile(Context context, File imgFile){

   Bitmap bmp;

   if(imgFile==null || !imgFile.exists()){
    // A missing or null file yields a blank 110x110 ALPHA_8 bitmap, the same placeholder used for
    // a read error.
    bmp = Bitmap.createBitmap(110, 110, Bitmap.Config.ALPHA_8);
    return bmp;
   }

   try (FileInputStream fis = new FileInputStream(imgFile)) {

    // BitmapFactory returns null for data it cannot decode without throwing, and that null is
    // returned.
    bmp = BitmapFactory.decodeStream(fis);

   } catch (Exception e) {
    Logger.error(context, LOG_TAG, "failed to Utils.getBitmapFromFile: ", e);
    bmp = Bitmap.createBitmap(110, 110, Bitmap.Config.ALPHA_8);
   }

   return bmp;
  }

  public static String getFileNameByUrl(String imageUrl){

   // lastIndexOf gives -1 when there is no slash, so substring(0) keeps the whole string:
   // "a/b/c.jpg" gives "c.jpg" and "c.jpg" stays "c.jpg".
   int beginIndex = imageUrl.lastIndexOf('/');

   String fileName = imageUrl.substring(beginIndex + 1);

   return fileName;
  }
 }
 
 public ImageCache(Context c){
  context = c;
 }
 
 /**
  * Returns null when the file is not cached or cannot be decoded.
  */
 public Bitmap getImage(String imageUrl){
  
  Logger.debug(context, LOG_TAG, "getImage: url=" + imageUrl);
  
  Bitmap bmp = null;

  String fileName = getFileNameByUrl(imageUrl);

  try {
   File path = context.getExternalFilesDir("EffectsCache");
   File file = new File(path, fileName);

   if (file.exists()) {

    try (FileInputStream fis = new FileInputStream(file)) {

     bmp = BitmapFactory.decodeStream(fis);

    }
   } 

  } catch (Exception e) {
   Logger.error(context, LOG_TAG, "failed to getImage: ", e);
  }
  
  return bmp;
 }

 /**
  * Returns a File only when it already exists in "EffectsCache", so a cache hit can be tested
  * without decoding.
  */
 public File getImageFile(String imageUrl){
  
  Logger.debug(context, LOG_TAG, "getImageFile: url=" + imageUrl);
  
  File file = null;

  String fileName = getFileNameByUrl(imageUrl);

  try {
   File path = context.getExternalFilesDir("EffectsCache");
   file = new File(path, fileName);

   if (!file.exists())
    file = null;

  } catch (Exception e) {
   Logger.error(context, LOG_TAG, "failed to getImageFile: ", e);
  }

  return file;
 }
 
 /**
  * Always stores JPEG at quality 50, overwriting any file of the same name. file is assigned
  * before the write, so it is returned even when compression throws.
  */
 public File setImage(Bitmap bmp, String imageUrl){
  
  Logger.debug(context, LOG_TAG, "setImage: url=" + imageUrl);
  
  String fileName = getFileNameByUrl(imageUrl);
  File file = null;

  try {

   File path = context.getExternalFilesDir("EffectsCache");
   file = new File(path, fileName);
   try (FileOutputStream fos = new FileOutputStream(file)) {
    bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
   }

  } catch (Exception e) {
   Logger.error(context, LOG_TAG, "failed to setImage: ", e);
  }
  
  return file;
 }

 /**
  * Uses the same rule as Utils.getFileNameByUrl.
  */
 private static String getFileNameByUrl(String imageUrl){

  int beginIndex = imageUrl.lastIndexOf('/');

  String fileName = imageUrl.substring(beginIndex + 1);

  return fileName;
 }

 public void checkCacheUsage(){
  
  try {
   long currentSize = 0;
   
   File[] fileList = context.getExternalFilesDir("EffectsCache").listFiles();
   
   // newest files first, so the oldest ones get deleted
   Arrays.sort(fileList, new Comparator<File>() {
    public int compare(File f1, File f2){
       return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
    } });

   // Once the running total passes the limit, the file that crossed it and each older file are
   // deleted. Example: 3 MB, 2 MB and 1 MB newest first give totals 3 (kept), 5 (deleted) and 6
   // (deleted) MB.
   for(File file : fileList){
    currentSize += file.length();
    
    if(currentSize > MAX_DISK_CACHE_SIZE)
     file.delete();   
   }
   
   // currentSize includes the deleted files, so the logged figure is the size before trimming.
   Logger.debug(context, LOG_TAG, "checkCacheUsage: " + currentSize + "("+MAX_DISK_CACHE_SIZE+")");
   
  } catch (Exception e) {
   Logger.error(context, LOG_TAG, "failed to checkCacheUsage: ", e);
  }
 }
 
 public void clearTmpFolder(){
  
  try {
   
   List<File> files = new ArrayList<File>(); 
   
   // The lists are read twice, once to check for emptiness and once to collect; both folders are
   // gathered before any delete.
   if(context.getExternalFilesDir("tmp").listFiles().length > 0)
    files.addAll(Arrays.asList(context.getExternalFilesDir("tmp").listFiles()));
   
   if(context.getExternalFilesDir("ResultCache").listFiles().length > 0)
    files.addAll(Arrays.asList(context.getExternalFilesDir("ResultCache").listFiles()));

   for(File file : files){
    file.delete();   
   }

   Logger.debug(context, LOG_TAG, "clearTmpFolder... done");

  } catch (Exception e) {
   Logger.error(context, LOG_TAG, "failed to clearTmpFolder: ", e);
  }
 }
}
