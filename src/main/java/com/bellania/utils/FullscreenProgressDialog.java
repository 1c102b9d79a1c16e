/*
 * Shows a full-screen overlay holding the inflated progress layout, and cycles its image through
 * frames. startAnimation stretches the view to the display and starts a thread that posts an empty
 * message to the handler every 100 ms. The handler reads the current frame from the image view's
 * tag, advances it and swaps the drawable. dismiss sets the shared volatile stopped flag and hides
 * the view, which ends the loop. show only clears that flag and marks the dialog shown; it neither
 * makes the view visible nor starts the thread.
 */
package com.bellania.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellania.R;

import java.util.ArrayList;

public class FullscreenProgressDialog extends LinearLayout implements Runnable{

 private static final String LOG_TAG = "FullscreenProgressDialog";

 private Context context;
 private volatile Thread animationThread;
 private volatile boolean stopped = false;

 private ImageView imageHolder;
 private ArrayList<String> images;
 
 private boolean shown = false;
 
 /**
  * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
  * creates the view, and frame changes run on that thread.
  */
 private Handler handler = new Handler(){
  @Override
  public void handleMessage(Message msg) {
   // The tag holds the current frame as a decimal string, from 1 to 12.
   int imageIndx = Integer.parseInt(imageHolder.getTag().toString());
   int nextImageIndx = 1;
   
   // Frames wrap after 12: a tag of "5" gives 6, and a tag of "12" gives 1.
   if(imageIndx < 12)
    nextImageIndx = imageIndx + 1;
   
   imageHolder.setTag("" + nextImageIndx);
   
   // The list index is the frame minus one, so frame 1 shows entry 0, looked up by name as a
   // drawable resource.
   imageHolder.setImageResource(getResources().getIdentifier(images.get(nextImageIndx - 1), "drawable", "com.bellania"));

   super.handleMessage(msg);
  }
 };

 public FullscreenProgressDialog( Context context ) {
  super(context);

  // Do some initialization
  this.context = context;
  prepareLayout();
 }

 public FullscreenProgressDialog( Context context , AttributeSet attrs ) {
  super(context,attrs);
  // Do some initialization
  this.context = context;
  prepareLayout();
 }

 public void dismiss(){
  
  Logger.debug(context, LOG_TAG, "dismiss");
  
  // The animation thread reads this at its next loop check, so one more tick may still post after
  // dismiss returns.
  stopped = true;
  setVisibility(View.GONE);
  shown = false;
 }
 
 public void setMessage(String message){
  
  TextView tv = (TextView) findViewById(R.id.TextView01);
  
  tv.setText(message);
 }
 
 public void show(){

  // A second call while already shown does nothing, so "show" is logged once per show/dismiss
  // cycle.
  if(!shown){
   Logger.debug(context, LOG_TAG, "show");
   shown = true;
   stopped = false;
  }
 }
 
 private void prepareLayout(){
  
  LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  // Inflated with a null root, then added as this layout's only child.
  View view = layoutinflater.inflate(R.layout.progress, null);
  
  addView(view);
 }

 public void startAnimation() {
  
  setVisibility(View.VISIBLE);
  
  // The cast requires the view's Context to be an Activity; any other Context throws
  // ClassCastException.
  Display display = ((Activity)context).getWindowManager().getDefaultDisplay(); 
  int height = display.getHeight(); 
  
  // getLayoutParams is non-null only once the view has layout params, for example after it is
  // added to a parent.
  getLayoutParams().height = height;
  getLayoutParams().width = display.getWidth();
      
  // Each call starts another ticking thread, and the one before stops at its next tick. Setting
  // stopped in dismiss() ends the running thread after its current sleep.
  animationThread = new Thread(this, "Progress");
  
  animationThread.start();
 }

 @Override
 public void run() {
  
  // The identity check lets a newer thread take over: older threads see animationThread change and
  // leave the loop.
  while(!stopped && animationThread == Thread.currentThread()){
   
   try {
    
    Thread.sleep(100);
    
    handler.sendEmptyMessage( 0 );
    
   } catch (InterruptedException e) {
    // An interrupt is only printed; the loop keeps running until stopped is set or the thread is
    // replaced.
    e.printStackTrace();
   }
  }
  
 }
}
