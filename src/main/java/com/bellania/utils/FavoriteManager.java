/*
 * Stores favorite effects as effect elements under an effects root in favorites.xml, in the app's
 * external EffectsFavorites directory. Every method re-reads the file from disk, so calls need no
 * fixed order and see each other's writes. add appends one element and rewrites the file, and
 * remove drops the first element whose id matches and rewrites it. isFavorite, get and getCount
 * only read. add and remove report their outcome with a short toast, and failures in parsing or
 * writing are logged.
 */
package com.bellania.utils;

import android.content.Context;
import android.util.Xml;
import android.widget.Toast;

import com.bellania.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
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

public class FavoriteManager {
	private static final String LOG_TAG="FavoriteManager";
	private final String xmlName="favorites.xml";
	private Context context;
	
	public FavoriteManager(Context c){
		this.context=c;
	}

	/**
	 * Returns true on the first effect whose id equals the given one exactly; a missing or
	 * unreadable file gives false.
	 */
	public boolean isFavorite(final String id){
		boolean res=false;
		Logger.debug(context, LOG_TAG,"isFavorite: id="+id);
		
		File imgPath=context.getExternalFilesDir("EffectsFavorites");
		File file=new File(imgPath, xmlName);
		if (!file.exists()){
			Logger.debug(context, LOG_TAG,"file "+xmlName+" does not exist");
		}else{
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();			
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				final Document doc = db.parse(file);
				final NodeList nodes=doc.getElementsByTagName("effect");
				for(int i=0;i<nodes.getLength();i++){
					final Element element=(Element)nodes.item(i);
					final String elId=element.getAttribute("id"); 
					// Calling equals on the attribute means a null id simply never matches.
					if(elId.equals(id)){
						res=true;
						break;
					}
				}
			}catch (Exception e){
				Logger.error(context, LOG_TAG, "failed to isFavorite: ",e);
			}
		}
		return res;
	}
	
	
	public void add(final HashMap<String,Object> itemData) {
		File imgPath=context.getExternalFilesDir("EffectsFavorites");
		File file=new File(imgPath, xmlName);
		if(!file.exists()) {
			Logger.error(context, LOG_TAG,"file "+xmlName+" does not exist");
			// If creation fails, the returned file is not a usable document, so the parse below
			// throws and the error toast appears.
			file=createXml();
		}
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			final Document doc = db.parse(file);
			final Node rootNode=doc.getElementsByTagName("effects").item(0);

			final Element element = doc.createElement("effect");
			element.setAttribute("id",(String)itemData.get("id"));
			element.setAttribute("name",(String)itemData.get("name"));
			element.setAttribute("windowHeight",(String)itemData.get("windowHeight"));
			element.setAttribute("windowWidth",(String)itemData.get("windowWidth"));
			element.setAttribute("previewUrl",(String)itemData.get("previewUrl"));
			element.setAttribute("listUrl",(String)itemData.get("listUrl"));
			
			Logger.debug(context, LOG_TAG,"adding ["+itemData.get("id")+"]"+itemData.get("name"));
			
			// There is no check for an existing id, so adding the same effect twice leaves two
			// elements, and remove then takes out only one of them.
			rootNode.appendChild(element);
			
			Source source = new DOMSource(doc);
			Result result = new StreamResult(file);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
			
			Toast.makeText(context, context.getString(R.string.addedToFavorites), Toast.LENGTH_SHORT).show();
		}catch (Exception e){
			Toast.makeText(context, context.getString(R.string.addToFavoritesError), Toast.LENGTH_SHORT).show();
			Logger.error(context, LOG_TAG, "failed to add: ",e);
		}
	}
	
	/**
	 * Nothing happens, and no toast is shown, when favorites.xml is absent.
	 */
	public void remove(final HashMap<String,Object> itemData) {
		File imgPath=context.getExternalFilesDir("EffectsFavorites");
		File file=new File(imgPath, xmlName);
		if(file.exists()) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				final Document doc = db.parse(file);
				final NodeList nodes=doc.getElementsByTagName("effect");
				Element element=null;
				// element is reset after each non-matching node, so it stays non-null only when
				// the loop ends by break on a match.
				for(int i=0;i<nodes.getLength();i++){
					element=(Element)nodes.item(i);
					final String elId=element.getAttribute("id"); 
					// The map's id is compared as an Object, so it matches only when it is a
					// String with the same text.
					if(elId.equals(itemData.get("id"))){
						break;
					}
					element=null;
				}

				final Node rootNode=doc.getElementsByTagName("effects").item(0);
			
				Logger.debug(context, LOG_TAG,"removing ["+itemData.get("id")+"]"+itemData.get("name"));

				if(element!=null) {
					// removeChild needs the effect to be a direct child of the root, as add writes
					// it; a nested one throws into the catch.
					rootNode.removeChild(element);
				}
				
				//save changed data to xml and update it
				Source source = new DOMSource(doc);
				Result result = new StreamResult(file);
				Transformer xformer = TransformerFactory.newInstance().newTransformer();
				xformer.transform(source, result);
				
				Toast.makeText(context, context.getString(R.string.removedFromFavorites), Toast.LENGTH_SHORT).show();
				
			}catch (Exception e){
				Toast.makeText(context, context.getString(R.string.removeFromFavoritesError), Toast.LENGTH_SHORT).show();
				Logger.error(context, LOG_TAG, "failed to remove: ",e);
			}
		}
	}
	
	/**
	 * Get data from xml
	 */
	public ArrayList<HashMap<String,Object>> get(){
		// Builds the same maps as EffectsManager.get, but imgFile is resolved in EffectsFavorites
		// rather than EffectsCache; items read before a failure are still returned.
		ArrayList<HashMap<String,Object>> items=new ArrayList<HashMap<String,Object>>();
		
		File imgPath=context.getExternalFilesDir("EffectsFavorites");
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
					item.put("id",element.getAttribute("id"));
					item.put("name",element.getAttribute("name"));
					item.put("windowHeight",element.getAttribute("windowHeight"));
					item.put("windowWidth",element.getAttribute("windowWidth"));
					item.put("previewUrl",element.getAttribute("previewUrl"));
					item.put("listUrl",element.getAttribute("listUrl"));
					
					String imgName=getFileNameByUrl((String)item.get("listUrl"));
					imgPath=context.getExternalFilesDir("EffectsFavorites");
					final File imgFile=new File(imgPath, imgName);
					item.put("imgFile", imgFile);
					items.add(item);
				}
			} catch (Exception e){
				Logger.error(context, LOG_TAG, "failed to get: ",e);
			}
		}
		return items;
	}

	
	/**
	 * Returns the number of effect elements, or 0 when the file is missing or cannot be parsed.
	 */
	public int getCount(){
		int count=0;

		File imgPath=context.getExternalFilesDir("EffectsFavorites");
		File file=new File(imgPath, xmlName);
		if(file.exists()) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				final Document doc = db.parse(file);
				final NodeList nodes=doc.getElementsByTagName("effect");
				count=nodes.getLength();
			} catch(Exception e){
				Logger.error(context, LOG_TAG, "failed to count: ",e);
				count=0;
			}
		}
		return count;
	}
	
	
	/**
	 * Creating xml in case is not exists
	 */
	private File createXml(){
		// Writes an XML declaration and an empty effects root, replacing any earlier content.
		File imgPath=context.getExternalFilesDir("EffectsFavorites");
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
			// Shows the add error toast, since add is the only caller; the file is returned
			// anyway, whereas EffectsManager returns null on failure.
			Toast.makeText(context, context.getString(R.string.addToFavoritesError), Toast.LENGTH_SHORT).show();
			Logger.error(context, LOG_TAG, "failed to createXml: ",e);
		}
		return file;
	}
	

	/**
	 * Uses the same rule as EffectsManager, keeping the text after the last slash: a listUrl
	 * ending in /img/b.png gives b.png, and one without a slash is used whole.
	 */
	private String getFileNameByUrl(final String url){
		int slashIndex=url.lastIndexOf('/');
		String fileName=url.substring(slashIndex+1);
		return fileName;
	}
}
