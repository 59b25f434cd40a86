/*
 * Keeps one random identifier per install in the private file RANDKEY: loadDate reads it back, and
 * creates and saves a UUID when none was stored.
 */
package com.vellalio.up;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.UUID;

public class RandKey {
	private static String RANDKEY_FILE = "RANDKEY";
	private NDKFile file = null;
	private String key = "";
	
	public RandKey(){
		file = new NDKFile();
	}
	
	public String getKey(){
		return key;
	}
	
	public void saveDate(){
		DataOutputStream dos = file.openWrite(RANDKEY_FILE);
		try{
			if(dos!=null){
				dos.writeUTF(key);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			file.close();
		}
	}
	
	public void loadDate(){
		DataInputStream dis = file.openRead(RANDKEY_FILE);
		try{
			if(dis!=null){
				key = dis.readUTF();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			file.close();
		}
		// The empty default remains when the file is missing or unreadable, so a new key is made
		// and written at once.
		if(key == null || key.equals("")){
			key = UUID.randomUUID().toString();
			saveDate();
		}
	}
	
	
}
