/*
 * Wraps the app's private file storage and its assets as data streams, reached through the
 * Activity that simulator.getInstance() returns, so that Activity must already exist. One instance
 * holds a single open direction at a time: open, use the returned stream, then close before
 * opening again.
 */
package com.vellalio.up;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NDKFile {
	private final static String SD_PATH = "/appdata";
	
	private FileOutputStream fos;
	private DataOutputStream dos;
	
	private FileInputStream fis;
	private DataInputStream dis;
	//是否需要保存到沙盒内，默认是
	private final static boolean SAVE_SANDBOX = true;
	
	
	public NDKFile(){
		
	}
	
	/**
	 * Returns the writer that is already open, or null while a reader is open; if opening fails,
	 * dos stays null and null comes back.
	 */
	public DataOutputStream openWrite(String filename){
		if(dos!=null){
			return dos;
		}
		else if(dis!=null)
			return null;
		try{
			fos = simulator.getInstance().openFileOutput(filename, Context.MODE_PRIVATE);
		    
		    dos = new DataOutputStream(fos);
		}
		catch(IOException e){
			e.printStackTrace();
		}
		return dos;
	}
	
	public DataInputStream openRead(String filename){
		if(dis!=null){
			return dis;
		}
		else if(dos!=null)
			return null;
		try{
			// A missing file throws FileNotFoundException, a kind of IOException, so reading
			// before any save returns null.
			fis = simulator.getInstance().openFileInput(filename);
			
		    dis = new DataInputStream(fis);
		}
		catch(IOException e){
			e.printStackTrace();
		}
		return dis;
	}
	
	public void close(){
		try{
			if(dos!=null)
			{
				dos.close();
			}
			if(fos!=null)
				fos.close();
			if(dis!=null)
				dis.close();
			if(fis!=null)
				fis.close();
			// Clearing the fields lets the next open call create a fresh stream instead of
			// returning the closed one.
			dos = null;
			fos = null;
			dis = null;
			fis = null;
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a file from the asset folder; a leading "/" in the path is stripped,<br>
	 * so "/XXX/xxx/xxx/xx.png" and "XXX/xxx/xxx/xx.png" name the same asset.<br>
	 * Returns null if the asset cannot be opened.
	 */
	public static InputStream getInputStream(String filePathString) {
		InputStream is = null;
		try {
			// For example "/img/a.png" becomes "img/a.png", the same asset as without the slash.
			final String sTemp = filePathString.startsWith("/")? filePathString.substring(1): filePathString;
			AssetManager am = simulator.getInstance().getAssets();
			is = am.open(sTemp);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
		}
		return is;
	}
	
	
}
