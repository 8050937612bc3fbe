/*
 * Runs a started, unbound service that owns one background thread, created in onCreate. Every
 * QUERY_INTERVAL minutes the thread asks the shared ServerProxy whether a user is logged in. If
 * so, it fetches inspection data and raises a notification for the first entry. An expired session
 * triggers a relogin, and the data is fetched again on the next cycle. onDestroy stops the thread
 * through killSelf, which sets the loop flag and wakes the wait.
 */
package com.galdato.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galdato.R;
import com.galdato.activity.InspectActivity;
import com.galdato.communication.ServerProxy;
import com.galdato.data.InspectData;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.LogUtil;

import java.util.List;

public class MonitorService extends Service {
	/** 间隔时间 - 5分钟*/
	private static final int QUERY_INTERVAL = 5;
	private ServerProxy serverProxy;
	private MonitorThread thread; 
	
	@Override
	public void onCreate() {
		super.onCreate();
		serverProxy = ServerProxy.getInstance(this);
		startCheckThread();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system recreates the service after killing it, and onCreate then
		// starts a fresh monitor thread.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		thread.killSelf();
	}

	/**
	 * 启动定时线程
	 */
	private void startCheckThread(){
		thread = new MonitorThread();
		thread.start();
	}
	
	/**
	 * 检查线程
	 */
	private class MonitorThread extends Thread{
		/**
		 * The flag is volatile because killSelf writes it from the main thread while run reads it
		 * on the monitor thread.
		 */
		private volatile boolean isAlive = true;
		
		@Override
		public void run() {
			while (isAlive) {
				// wait must hold this object's monitor, so the lock is also held for the whole
				// server request that follows.
				synchronized(this){
					try {
			            // The first query comes only after one full interval, not when the service
			            // starts.
			            wait(QUERY_INTERVAL*60*1000);
						// A wake-up caused by killSelf must not lead to one more server request.
						if(isAlive == false){
							break;
						}
						LogUtil.serviceLog("MonitorService check loop~");
						if (!serverProxy.hasLogin()) {
			            	// When no one is logged in, this iteration is skipped and the thread
			            	// waits another full interval.
			            	continue;
			            }
			            List<InspectData> resultlist = serverProxy.getInspectDataList();
			            if(resultlist.size()>0){
			            	notifyInspection(resultlist);
			            }
			        } catch (InterruptedException e) {
			        	// The interrupt from killSelf arrives here; the loop condition then reads
			        	// false and the thread ends.
			        	LogUtil.serviceLog("MonitorThread exception: " + e.toString());
			        } catch (SessionObsoleteException e){
			        	try {
							// Only the session is renewed here; the inspection data is fetched on
							// the next cycle.
							serverProxy.relogin();
						} catch (Exception e1) {
							LogUtil.serviceLog("MonitorThread exception: " + e1.toString());
						}
			        } catch (Exception e){
			        	LogUtil.serviceLog("MonitorThread exception: " + e.toString());
			        }
				}
			}
			LogUtil.serviceLog("MonitorThread has stopped normally");
		}
		
		public void killSelf(){
			isAlive = false;
			// ends the wait at once; notify would block while the loop holds the lock for a request
			interrupt();
		}
	}
	
	/**
	 * Notification管理
	 * @param list 查岗消息列表，只通知第一条
	 */
	private void notifyInspection(List<InspectData> list){
		// A null or empty list posts nothing.
		if(list == null || list.size() == 0){
			return;
		}
		InspectData inspectData = list.get(0);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);    
		Notification notification = new Notification();    
		notification.icon = R.drawable.ic_dialog_alert_holo_light;    
		notification.tickerText = inspectData.getContent();
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType= Notification.STREAM_DEFAULT;       
		// In the vibration pattern the first value is a delay, then entries alternate between on
		// and off: wait 1s, vibrate 1s, pause 1s, vibrate 1s, pause 1s.
		notification.vibrate = new long[]{1000,1000,1000,1000,1000};
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(MonitorService.this, InspectActivity.class); 
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and FLAG_CANCEL_CURRENT, any earlier pending intent is replaced.
		PendingIntent contentIntent = PendingIntent.getActivity(MonitorService.this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);    
		notification.setLatestEventInfo(MonitorService.this, "查岗消息", inspectData.getContent(), contentIntent);    
		// The fixed id 0 makes each new notification replace the previous one, so only the latest
		// is shown.
		notificationManager.notify(0, notification);   
	}
}
