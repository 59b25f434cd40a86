/*
 * Caches the private SharedPreferences file named by key: the Context lookup runs on the first
 * getSharedPreferences call, and later calls return the same instance.
 */
package com.raltaria.shitousdk.main;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 获取SharedPreferences工厂
 */
public class SharedPreferencesFactory {
	
	private SharedPreferences sharedPreferences;
	private Context mContext;
	private String key;
	
	/**
	 * 
	 * @param curContext 上下文
	 * @param key sharedPreferences key
	 */
	protected SharedPreferencesFactory(Context curContext, String key){
		this.key = key;
		this.mContext = curContext;
	}
	
	public SharedPreferences getSharedPreferences(){
		
		// The lookup happens once per factory object, so each new factory looks the file up again.
		if(null == sharedPreferences) {
			sharedPreferences = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
		}
		return sharedPreferences;
	}

}
