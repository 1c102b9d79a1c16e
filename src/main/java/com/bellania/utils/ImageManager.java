/*
 * Downloads a list of image URLs in parallel and blocks the calling thread until every one has
 * arrived or the parent task is cancelled. Each URL gets its own AsyncTask on
 * THREAD_POOL_EXECUTOR, tagged with its list position. The task fetches through RequestHelper with
 * retries, and its onPostExecute fills the matching slot of a shared array, bumps imagesLoaded and
 * reports progress to the parent. onPostExecute runs on the main thread, so the loaders must be
 * called from a background thread, or the wait loop could never see imagesLoaded grow. imagesCount
 * and imagesLoaded are shared by both loaders, so only one load may run at a time.
 */
package com.bellania.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class ImageManager {

 private static final String LOG_TAG = "ImageManager";
 
 private Context context;
 /**
  * Holds one task per URL for the current call, in URL order.
  */
 ArrayList<AsyncTask<Object, Integer, Object[]>> mLoadImage;
 ArrayList<AsyncTask<Object, Integer, Object[]>> mLoadImageFile; 
 
 private int imagesCount;
 private volatile int imagesLoaded;
 
 private Bitmap images[];
 private File imageFiles[];
 
 public ImageManager(Context c){
  context = c;
 }
 
 /**
  * Returns bitmaps in the same order as imgUrls. Slots not filled before parentTask is cancelled
  * stay null, and an empty list returns an empty result at once.
  */
 public ArrayList<Bitmap> loadImages(ArrayList<String> imgUrls, AsyncTask parentTask){
  
  imagesCount = imgUrls.size();
  imagesLoaded = 0;
  images = new Bitmap[imagesCount];
  
  Logger.debug(context, LOG_TAG, "load " + imagesCount + " Images...");
  
  //--- load images ---------------------------------------
  mLoadImage = new ArrayList<AsyncTask<Object, Integer, Object[]>>();
  
  for(AsyncTask<Object, Integer, Object[]> task: mLoadImage)
   if(task != null) task.cancel(true);
  mLoadImage.clear();

  // size() before add is this URL's index, so positions run 0, 1, 2 and match the slot in images.
  for(String imgUrl : imgUrls)
   mLoadImage.add(new LoadImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgUrl, mLoadImage.size(), parentTask));

  //-- wait for complete load images -------------------------------------
  while (imagesCount != imagesLoaded && !parentTask.isCancelled()) {
   try {
    Thread.sleep(500);
   } catch (InterruptedException e) {
    Logger.error(context, LOG_TAG, "loadImages was interrupted: ", e);
   }
  }

  // cancel(true) interrupts tasks still running after a cancellation; tasks that have finished are
  // unaffected.
  for(AsyncTask<Object, Integer, Object[]> task: mLoadImage)
   if(task != null) task.cancel(true);
  mLoadImage.clear();
 
  //-- convert to ArrayList<Bitmap> ----------------------------------------
  ArrayList<Bitmap> result = new ArrayList<Bitmap>();
  
  for(int i = 0; i < images.length; i++)
   result.add(images[i]);
  
  return result;  
 }
 
 /**
  * Same flow as loadImages, but each slot holds a cached File instead of a decoded Bitmap.
  */
 public ArrayList<File> loadImageFiles(ArrayList<String> imgUrls, AsyncTask parentTask){
  
  imagesCount = imgUrls.size();
  imagesLoaded = 0;
  imageFiles = new File[imagesCount];
  
  Logger.debug(context, LOG_TAG, "load " + imagesCount + " ImageFiles...");
  
  //--- load images ---------------------------------------
  mLoadImageFile = new ArrayList<AsyncTask<Object, Integer, Object[]>>();
  
  for(AsyncTask<Object, Integer, Object[]> task: mLoadImageFile)
   if(task != null) task.cancel(true);
  mLoadImageFile.clear();

  for(String imgUrl : imgUrls)
   mLoadImageFile.add(new LoadImageFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgUrl, mLoadImageFile.size(), parentTask));

  //-- wait for complete load images -------------------------------------
  while (imagesCount != imagesLoaded && !parentTask.isCancelled()) {
   try {
    Thread.sleep(500);
   } catch (InterruptedException e) {
    Logger.error(context, LOG_TAG, "loadImages was interrupted: ", e);
   }
  }

  for(AsyncTask<Object, Integer, Object[]> task: mLoadImageFile)
   if(task != null) task.cancel(true);
  mLoadImageFile.clear();
 
  //-- convert to ArrayList<File> ----------------------------------------
  ArrayList<File> result = new ArrayList<File>();
  
  for(int i = 0; i < imageFiles.length; i++)
   result.add(imageFiles[i]);
  
  return result;  
 }
 
 class LoadImage extends AsyncTask<Object, Integer, Object[]>{

  @Override
  protected Object[] doInBackground(Object... args) {

   // Arguments arrive in the order passed to executeOnExecutor: URL, position, parent task.
   String imageUrl = (String) args[0];
   int pos = (Integer) args[1];
   Bitmap img = null;
   
   Thread.currentThread().setName("LoadImage[" + pos + "]");
   
   Logger.debug(context, LOG_TAG, "LoadImage start["+pos+"]");
   
   AsyncTask parentTask = (AsyncTask) args[2];

   RequestHelper rh = new RequestHelper(context);
   
   int tryCount = 0;
   
   // Up to six attempts: after the sixth, tryCount is 6 and fails the <= 5 test. A cancelled
   // parent ends the retries early.
   do{
    tryCount++;
    img = rh.loadImage(imageUrl);
   }
   while(img == null && tryCount <= 5 && !parentTask.isCancelled());
   
   //-- when return null create dummy image ----------------------------
   if(img == null)
    img = Bitmap.createBitmap(110, 110, Bitmap.Config.ALPHA_8);
   
   Logger.debug(context, LOG_TAG, "LoadImage stop["+pos+"]");
   
   return new Object[]{ img, pos, parentTask};
  }

  @Override
  protected void onPostExecute(Object[] result) {
   super.onPostExecute(result);
   
   Bitmap img = (Bitmap) result[0];
   int pos = (Integer) result[1];
   
   // The parent task must implement TaskLoadable; any other AsyncTask throws ClassCastException
   // here.
   TaskLoadable parentTask = (TaskLoadable) result[2];
   
   // Each onPostExecute runs on the main thread; the lock on the array guards the slot write and
   // the count together.
   synchronized (images) {
    images[pos] = img;
    imagesLoaded++;
   }

   // Maps progress onto 20 to 100 percent: 3 of 4 loaded gives 20 + 0.75 * 80 = 80.
   int progressPercent = Math.round( 20f + (((float)imagesLoaded / imagesCount) * 80f) );

   parentTask.parentProgressPublish( progressPercent );
   
   Logger.debug(context, LOG_TAG, "LoadImage complete["+pos+"]");
   
  }
 }
 
 class LoadImageFile extends AsyncTask<Object, Integer, Object[]>{

  @Override
  protected Object[] doInBackground(Object... args) {

   String imageUrl = (String) args[0];
   int pos = (Integer) args[1];
   File imgFile = null;
   
   Thread.currentThread().setName("LoadImageFile[" + pos + "]");
   
   Logger.debug(context, LOG_TAG, "LoadImageFile start["+pos+"]");
   
   AsyncTask parentTask = (AsyncTask) args[2];

   RequestHelper rh = new RequestHelper(context);
   
   int tryCount = 0;
   
   do{
    tryCount++;
    imgFile = rh.loadImageFile(imageUrl);
   }
   while(imgFile == null && tryCount <= 5 && !parentTask.isCancelled());
   
   //-- when return null create dummy image file ----------------------------
   if(imgFile == null){
    ImageCache ic = new ImageCache(context);
    // The placeholder is written through ImageCache.setImage into "EffectsCache" under the URL's
    // file name, so every slot gets a real file.
    imgFile = ic.setImage(Bitmap.createBitmap(110, 110, Bitmap.Config.ALPHA_8), imageUrl);
   }
   
   Logger.debug(context, LOG_TAG, "LoadImageFile stop["+pos+"]");
   
   return new Object[]{ imgFile, pos, parentTask};
  }

  @Override
  protected void onPostExecute(Object[] result) {
   super.onPostExecute(result);
   
   File imgFile = (File) result[0];
   int pos = (Integer) result[1];
   
   TaskLoadable parentTask = (TaskLoadable) result[2];
   
   synchronized (imageFiles) {
    imageFiles[pos] = imgFile;
    imagesLoaded++;
   }

   // Uses the same 20 to 100 percent mapping as LoadImage.
   int progressPercent = Math.round( 20f + (((float)imagesLoaded / imagesCount) * 80f) );
   parentTask.parentProgressPublish( progressPercent );
   
   Logger.debug(context, LOG_TAG, "LoadImageFile complete["+pos+"]");
  }
 }
}
