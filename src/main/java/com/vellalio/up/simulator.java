/*
 * Game Activity that loads the native library and publishes itself as the shared instance that
 * other classes use for files and assets. On creation it sends a device identifier, with fixed
 * channel and game ids, to a report URL.
 */
package com.vellalio.up;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class simulator extends Cocos2dxActivity{

	private final static String S_URL = "http://info.gameserver.example:8080/game_data/interfaces/report.do";
	
	private final static int chanelID = 5;
	private static simulator instance;
	private int connectServerCount = 0;
	
	Map<String, String> sendValue = new HashMap<String, String>();
	static {
		System.loadLibrary("cocos2dcpp");
	}
	
	public static simulator getInstance(){
		return instance;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must come before postImeiToServer, since RandKey and NDKFile reach storage through
        // getInstance().
        instance = this;
        postImeiToServer();
    }
    
    private void postImeiToServer(){

        RandKey randkey = new RandKey();
        randkey.loadDate();
        
        TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            // Without the phone-state permission this throws SecurityException, and the stored
            // random key is sent instead.
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if(imei == null || imei.equals(""))
        	imei= randkey.getKey();
        
    	sendValue.put("imei", imei);
    	sendValue.put("channelId", chanelID+"");
    	sendValue.put("gameId", 1+"");
    	new Thread(){
    		public void run(){
    			// up to three attempts; a "0" reply ends the loop
    			while(connectServerCount<3){
    				String ret = "";
    				try {
    					ret = HttpUtils.URLGet(S_URL, sendValue);
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				if("0".equals(ret)){
    	        		// Setting 3 before the increment makes it 4 and ends the loop; with other
    	        		// replies the count runs 0, 1, 2 for three requests.
    	        		connectServerCount = 3;
    				}
    				connectServerCount ++;
    			}
    		}
    		
    	}.start();
    }

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB 5-6-5 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

}
