/*
 * Static helpers that build and immediately show a short or long toast from a string resource id
 * or literal text.
 */
package com.galdato.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	/**
	 * The int overloads treat the number as a string resource id, which Toast resolves through the
	 * context's resources.
	 */
	public static void showMessageShort(Context ctx,int messageId){
		Toast toast = Toast.makeText(ctx, messageId, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void showMessageShort(Context ctx,String message){
		Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void showMessageLong(Context ctx,int messageId){
		Toast toast = Toast.makeText(ctx, messageId, Toast.LENGTH_LONG);
		toast.show();
	}
	
	public static void showMessageLong(Context ctx,String message){
		Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Shows a fixed short placeholder message.
	 */
	public static void showDeveloping(Context ctx){
		Toast toast = Toast.makeText(ctx, "功能开发中。。。", Toast.LENGTH_SHORT);
		toast.show();
	}
}
