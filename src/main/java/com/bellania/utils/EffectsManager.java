/*
 * Keeps the catalogue of effects in effects.xml under the app's external EffectsCache directory,
 * next to JPEG thumbnails named after the last segment of each listUrl. get parses every effect
 * element into a map of six string attributes plus imgFile, the thumbnail's File. add merges new
 * maps into the document at its end or start, writes missing thumbnails from each map's img bitmap
 * and rewrites the whole file. createXml supplies an empty effects root when the file is absent,
 * and failures during parsing and writing are logged rather than thrown.
 */
package com.bellania.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class EffectsManager {
	private static final String LOG_TAG="EffectsManager";
	private final String xmlName="effects.xml";
	private Context context;
	
	public EffectsManager(Context c){
		this.context=c;
	}
	
	/**
	 * Get data from xml
	 */
	public ArrayList<HashMap<String,Object>> get(){
		// Items are added as they are parsed, so a failure midway returns the ones read before it,
		// and a missing file returns an empty list.
		ArrayList<HashMap<String,Object>> data=new ArrayList<HashMap<String,Object>>();
		
		File imgPath=context.getExternalFilesDir("EffectsCache");
		File file=new File(imgPath, xmlName);
		if (!file.exists()){
			Logger.error(context, LOG_TAG,"file "+xmlName+" does not exist");
		}else{
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				final Document doc = db.parse(file);
				final NodeList nodes=doc.getElementsByTagName("effect");
				Logger.debug(context, LOG_TAG,"got "+nodes.getLength()+" effects");
				
				for(int i=0;i<nodes.getLength();i++){
					final Element element=(Element)nodes.item(i);
					HashMap<String,Object> item=new HashMap<String,Object>();
					// getAttribute yields an empty string for a missing attribute, so every map
					// holds all six keys.
					item.put("id",element.getAttribute("id"));
					item.put("name",element.getAttribute("name"));
					item.put("windowHeight",element.getAttribute("windowHeight"));
					item.put("windowWidth",element.getAttribute("windowWidth"));
					item.put("previewUrl",element.getAttribute("previewUrl"));
					item.put("listUrl",element.getAttribute("listUrl"));
					
					String imgName=getFileNameByUrl((String)item.get("listUrl"));
					imgPath=context.getExternalFilesDir("EffectsCache");					
					final File imgFile=new File(imgPath, imgName);
					item.put("imgFile", imgFile);
					data.add(item);
				}
			} catch (Exception e){
				Logger.error(context, LOG_TAG, "failed to get: ",e);
			} catch (Error e){
				Logger.error(context, LOG_TAG, "failed to get: ",e);
			}
		}
		
		return data;
	}
	
	
	/**
	 * The mode "prepend" puts the new items at the top in their given order; any other value, null
	 * included, appends them.
	 */
	public void add(ArrayList<HashMap<String,Object>> items, String mode) {
		Logger.debug(context,LOG_TAG,"add; mode="+mode);
		File imgPath=context.getExternalFilesDir("EffectsCache");
		File file=new File(imgPath, xmlName);
		if(!file.exists()) {
			file=createXml();
		}
		if(file == null) {
			Logger.error(context, LOG_TAG,"file "+xmlName+" does not exist");
		} else {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				final Document doc = db.parse(file);
				// item(0) is null when the document has no effects element, and the inserts below
				// then throw into the outer catch.
				final Node rootNode=doc.getElementsByTagName("effects").item(0);
		
				// Reverses the caller's list in place, because inserting each element before the
				// current first child flips the order again: A, B, C into an existing X become C,
				// B, A, then C X, B C X, A B C X.
				if("prepend".equals(mode)) Collections.reverse(items);
				
				int i=0;
				for(HashMap<String,Object> item: items){
					i++;
					final Element element = doc.createElement("effect");
					element.setAttribute("id",(String)item.get("id"));
					element.setAttribute("name",(String)item.get("name"));
					element.setAttribute("windowHeight",(String)item.get("windowHeight"));
					element.setAttribute("windowWidth",(String)item.get("windowWidth"));
					element.setAttribute("previewUrl",(String)item.get("previewUrl"));
					element.setAttribute("listUrl",(String)item.get("listUrl"));
					if("prepend".equals(mode) && rootNode.hasChildNodes()) {
						rootNode.insertBefore(element, rootNode.getFirstChild());
					} else {
						rootNode.appendChild(element);
					}
					
					String imgName=getFileNameByUrl((String)item.get("listUrl"));
					imgPath=context.getExternalFilesDir("EffectsCache");					
					final File imgFile=new File(imgPath, imgName);
					// An existing thumbnail is kept as it is, and the map's img bitmap is not
					// touched.
					if(!imgFile.exists()) {
						try (FileOutputStream fos = new FileOutputStream(imgFile)) {
							Bitmap bmp = (Bitmap)item.get("img");
							// A map without img gives a null bitmap, so the write throws into the
							// catch below.
							bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
							// After recycle the bitmap can no longer be drawn, so callers must not
							// reuse the img they passed in.
							bmp.recycle();
							fos.flush();
						} catch(Exception e){
				    	    Logger.error(context,LOG_TAG, "failed to read fom file ["+imgName+"]: ",e);
				    	    // no empty thumbnail is left behind, so a later call writes it
				    	    imgFile.delete();
				    	}
					}
				}
				
				//save added data to xml and update it
				Source source = new DOMSource(doc);
				// The file is rewritten only after every item is in the document; an exception
				// before this point leaves the XML unchanged, though thumbnails already written
				// stay on disk.
				Result result = new StreamResult(file);
				Transformer xformer = TransformerFactory.newInstance().newTransformer();
				xformer.transform(source, result);
			}catch (Exception e){
				Logger.error(context, LOG_TAG, "failed to add: ",e);
			}
		}
	}
	
	/**
	 * Takes the text after the last slash: a listUrl ending in /thumbs/a.jpg gives a.jpg, and a
	 * string with no slash is returned whole.
	 */
	private String getFileNameByUrl(final String url){
		int slashIndex=url.lastIndexOf('/');
		String fileName=url.substring(slashIndex+1);
		return fileName;
	}
	
	/**
	 * Creating xml in case is not exists
	 */
	private File createXml(){
		File imgPath=context.getExternalFilesDir("EffectsCache");
		File file=new File(imgPath, xmlName);
		try {
			file.createNewFile();
			FileOutputStream fileos = new FileOutputStream(file);  
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "effects");
			serializer.endTag(null, "effects");
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch(Exception e){
			// Signals failure to add, which then skips the merge.
			file=null;
    	    Logger.error(context,LOG_TAG, "failed to createXml: ",e);
    	}
		return file;
	}
}
