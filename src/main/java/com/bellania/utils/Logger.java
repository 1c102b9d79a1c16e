/*
 * Logs through an IntentService, so file writes happen off the caller's thread. The static info,
 * debug and error methods pack a tag, a message, a type code and an optional Throwable into an
 * intent and start the service. onHandleIntent, on the service's single worker thread, writes each
 * entry to Logcat and appends a timestamped line to a private log file. That file rolls over to an
 * "old" file once it passes about 500 KB. The stream fos is opened lazily, kept across intents,
 * and flushed and closed in onDestroy.
 */
package com.bellania.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger extends IntentService{

 /**
  * Year-month-day_hour-minute-second pattern used for each log line's timestamp prefix.
  */
 public static final String mSimpleDateFormat = "yyyy-MM-dd_HH-mm-ss";

 /**
  * Type codes travel in the "type" extra; a missing extra reads as 0, which is debug.
  */
 private static final int TYPE_DEBUG = 0;
 private static final int TYPE_INFO = 1;
 private static final int TYPE_ERROR = 2;
 
 private static final String LOG_TAG = "BellaNia";
 private static final String ACTION_WRITE_LOG = "com.bellania.utils.Logger.WRITE_LOG";

 // Output stream of the log file
 FileOutputStream fos = null;

 public Logger(){
  super("BellaNiaLogger");
 }

 @Override
 protected void onHandleIntent(Intent intent) {

  if(intent.getAction().equals(ACTION_WRITE_LOG)){

   // The presence of the "err" key picks the branches that also log the Throwable and append its
   // stack trace.
   if(!intent.getExtras().containsKey("err")){

    switch(intent.getIntExtra("type", 0)){

    case TYPE_DEBUG:
     Log.d(LOG_TAG, intent.getStringExtra("tag")+">> "+intent.getStringExtra("msg"));
     writeLog(intent.getStringExtra("tag"), intent.getStringExtra("msg"), TYPE_DEBUG);
     break;

    case TYPE_INFO:
     Log.i(LOG_TAG, intent.getStringExtra("tag")+">> "+intent.getStringExtra("msg"));
     writeLog(intent.getStringExtra("tag"), intent.getStringExtra("msg"), TYPE_INFO);
     break;

    case TYPE_ERROR:
     Log.e(LOG_TAG, intent.getStringExtra("tag")+">> "+intent.getStringExtra("msg"));
     writeLog(intent.getStringExtra("tag"), intent.getStringExtra("msg"), TYPE_ERROR);
     break;
    }

   } else {

    switch(intent.getIntExtra("type", 0)){

    case TYPE_DEBUG:
     // The Throwable was stored as a Serializable extra, so it is read back through the generic
     // get and cast.
     Log.d(LOG_TAG, intent.getStringExtra("tag")+">> "+intent.getStringExtra("msg"), (Throwable) intent.getExtras().get("err"));
     writeLog(intent.getStringExtra("tag"), 
       intent.getStringExtra("msg") + "\n\r" + getStackTrace((Throwable) intent.getExtras().get("err")), TYPE_DEBUG);
     break;

    case TYPE_INFO:
     Log.i(LOG_TAG, intent.getStringExtra("tag")+">> "+intent.getStringExtra("msg"), (Throwable) intent.getExtras().get("err"));
     writeLog(intent.getStringExtra("tag"), 
       intent.getStringExtra("msg") + "\n\r" + getStackTrace((Throwable) intent.getExtras().get("err")), TYPE_INFO);
     break;

    case TYPE_ERROR:
     Log.e(LOG_TAG, intent.getStringExtra("tag")+">> "+intent.getStringExtra("msg"), (Throwable) intent.getExtras().get("err"));
     writeLog(intent.getStringExtra("tag"), 
       intent.getStringExtra("msg") + "\n\r" + getStackTrace((Throwable) intent.getExtras().get("err")), TYPE_ERROR);
     break;
    }
   }
  }
 }

 /**
  * Each call starts the service once; IntentService handles queued intents one at a time, so lines
  * are written in the order they are delivered.
  */
 public static void info(Context context, String tag, String msg){
  writeLog(context, tag, msg, TYPE_INFO);
 }

 public static void debug(Context context, String tag, String msg){
  writeLog(context, tag, msg, TYPE_DEBUG);
 }

 public static void error(Context context, String tag, String msg){
  writeLog(context, tag, msg, TYPE_ERROR);
 }

 public static void info(Context context, String tag, String msg, Throwable err){
  writeLog(context, tag, msg, err, TYPE_INFO);
 }

 public static void debug(Context context, String tag, String msg, Throwable err){
  writeLog(context, tag, msg, err, TYPE_DEBUG);
 }

 public static void error(Context context, String tag, String msg, Throwable err){
  writeLog(context, tag, msg, err, TYPE_ERROR);
 }

 private static void writeLog(Context context, String tag, String msg, int type){

  //-- call this logger service ------------------------------------------
  Intent loggerIntent = new Intent(context.getApplicationContext(), Logger.class);

  loggerIntent.setAction(ACTION_WRITE_LOG);
  loggerIntent.putExtra("type", type);
  loggerIntent.putExtra("tag", tag);
  loggerIntent.putExtra("msg", msg);

  context.startService(loggerIntent);
 }

 private static void writeLog(Context context, String tag, String msg, Throwable err, int type){

  // Any exception while building or sending the intent is dropped, so logging with a Throwable
  // never throws back into the caller's catch block.
  try{
   //-- call this logger service ------------------------------------------
   Intent loggerIntent = new Intent(context.getApplicationContext(), Logger.class);

   loggerIntent.setAction(ACTION_WRITE_LOG);
   loggerIntent.putExtra("type", type);
   loggerIntent.putExtra("tag", tag);
   loggerIntent.putExtra("msg", msg);
   loggerIntent.putExtra("err", err);

   context.startService(loggerIntent);
  }
  catch (Exception e) {}
 }

 @Override
 public void onDestroy() {
  // IntentService stops itself when its queue empties; closing here pushes buffered bytes to disk,
  // and the next intent reopens the file.
  flushLog();
  super.onDestroy();
 }

 private void openLog(){

  try {

   // MODE_APPEND keeps earlier entries; this is the same file that writeLog measures through
   // getFilesDir.
   fos = openFileOutput("loona_pix_log.txt", Context.MODE_APPEND);

  } catch (Exception e) {
   Log.e(LOG_TAG, "FAILED TO OPEN LOG", e); 
  }
 }

 private synchronized void flushLog(){

  try {

   if(fos != null) {
    fos.flush();
    fos.close();
    fos = null;
   }

  } catch (Exception e) {
   Log.e(LOG_TAG, "FAILED TO FLUSH LOG", e);
  }   
 }

 private synchronized void writeLog(String tag, String msg, int logType){

  File f;

  try{

   f = new File(getFilesDir(), "loona_pix_log.txt");

   // Integer KB division means rotation starts once the file reaches 501 * 1024 = 513,024 bytes.
   if((f.length()/1024)>500){
    // The stream is closed before the rename, so later writes go to a fresh file under the
    // original name.
    flushLog();    
    boolean result = f.renameTo(new File(getFilesDir(), "loona_pix_log_old.txt"));
    Log.d(LOG_TAG, tag+">> RENAME FILE : " + result);    
   }

   // fos is null on the first write and after a rotation or onDestroy. If openLog fails, it stays
   // null and the write below throws, which the catch reports to Logcat only.
   if(fos == null) 
    openLog();

   // An unknown type code writes nothing to the file.
   switch(logType){

   case TYPE_DEBUG:
    fos.write(("[" + getFormatedDate() + "]debug: <" + tag + ">: " + msg + "\n\r").getBytes());
    break;

   case TYPE_INFO:
    fos.write(("[" + getFormatedDate() + "]info: <" + tag + ">: " + msg + "\n\r").getBytes());
    break;

   case TYPE_ERROR:
    fos.write(("[" + getFormatedDate() + "]error: <" + tag + ">: " + msg + "\n\r").getBytes());
    break;
   }

  } catch (Exception e) {
   Log.e(LOG_TAG, tag+">> FAILED TO WRITE MSG:\n" + msg, e);
  }    
 }

 private String getStackTrace(Throwable e){

  String result = "";

  try{
   // Collects the printed stack trace in memory byte by byte; toString returns what has been
   // written so far.
   OutputStream out = new OutputStream()
   {
    StringBuffer msg = new StringBuffer();

    @Override
    public void write(int oneByte) throws IOException {
     msg.append((char)oneByte);
    }
    @Override
    public String toString() {
     return msg.toString();
    }
   };

   PrintStream err = new PrintStream(out);

   e.printStackTrace(err);

   result = out.toString();

   err.close();
   out.flush();
   out.close();
  }
  catch (Exception ex) {}

  return result;
 }

 public static String getFormatedDate() {

  // Wraps the current time in milliseconds; formatting uses the default time zone and locale.
  Date stamp = new Timestamp(Calendar.getInstance().getTime().getTime());

  return getFormatedDate(stamp);
 }

 public static String getFormatedDate(Date stamp){

  // A new SimpleDateFormat is made on each call, because one instance must not be shared across
  // threads.
  SimpleDateFormat sdf = new SimpleDateFormat(mSimpleDateFormat);

  String result = sdf.format(stamp);

  return result;
 }
}
