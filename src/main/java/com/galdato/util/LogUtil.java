/*
 * Static helpers that write every message at debug level through android.util.Log, with a fixed
 * tag per category. The private constructor prevents instances.
 */
package com.galdato.util;

import android.util.Log;

public class LogUtil {
	// ERROR LOG
	public static void errLog(String s){
		Log.d("error",s);
	}
	
	// SERVICE LOG
	public static void serviceLog(String s){
		Log.d("service",s);
	}
	
	// ACTIVITY LOG
	public static void activityLog(String s){
		Log.d("activity",s);
	}
	
	// UI LOG
	public static void uiLog(String s){
		Log.d("ui",s);
	}
	
	// TEMP LOG
	public static void tempLog(String s){
		Log.d("temp",s);
	}
	
	// UPDATE LOG
	public static void updateLog(String s){
		Log.d("update",s);
	}
	
	// LOCATION LOG
	public static void locationLog(String s){
		Log.d("location",s);
	}
	
	private LogUtil() {}
}
