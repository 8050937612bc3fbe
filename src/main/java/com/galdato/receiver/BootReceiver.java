/*
 * Starts MonitorService on every broadcast delivered here, without checking the intent's action.
 */
package com.galdato.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdato.service.MonitorService;
import com.galdato.util.LogUtil;

/**
 * 系统启动信号处理 
 */
public class BootReceiver extends BroadcastReceiver{
 
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.serviceLog("check start service event!");
		startService(context);
	}
	
	private void startService(Context context){
		Intent it = new Intent(context,MonitorService.class);
		// A start request for a service that is already running only calls its onStartCommand, so
		// no second monitor thread is created.
		context.startService(it);
	}
}
