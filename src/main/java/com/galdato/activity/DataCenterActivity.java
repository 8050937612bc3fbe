/*
 * Shows a fleet overview screen of car counts, ratios and statistics fetched from a ServerProxy,
 * and lets each item open a detail screen. Network calls run on short-lived worker threads, and
 * their outcomes come back as message codes to a main-thread Handler, which dismisses the shared
 * progress dialog and then updates views, starts activities or starts session recovery. A
 * long-lived UpdateThread refetches the overview every intervalInMinute minutes, taken from shared
 * preferences; onPause, onResume and onDestroy pause, resume and stop it. The overviewData field
 * is written by worker threads and read by the handler when redrawing.
 */
package com.galdato.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.CarMonitorDataPool;
import com.galdato.data.OverviewData;
import com.galdato.data.StatItemData;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.DisplayUtil;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.util.ArrayList;

public class DataCenterActivity extends Activity {
	private static final int ID_GET_DATA_SUCCESS = 0;
	private static final int ID_SESSION_OBSOLETE = 1;
	private static final int ID_PULL_DATA_EXCEPTION = 2;
	private static final int ID_SESSION_RECOVERED = 3;
	private static final int ID_GET_STAT_DATA_SUCCESS = 4;

	private Handler localHandler;
	private ProgressDialog progressDialog;
	private OverviewData overviewData;
	private ServerProxy serverProxy;
	private SharedPreferences preferences;
	private UpdateThread updateThread;
	private CarMonitorDataPool pool;
	/**
	 * Minutes between automatic refreshes; -1 until getUpdateSetting runs, and 0 turns off
	 * automatic refresh in UpdateThread. Volatile because UpdateThread reads it while onResume may
	 * rewrite it.
	 */
	private volatile int intervalInMinute = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_data_center);
		
		serverProxy = ServerProxy.getInstance(this);
		
		// With no proxy, nothing below is set up, so the lifecycle methods check the same
		// condition before touching progressDialog or updateThread.
		if(serverProxy == null)
			return;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this); 
		pool = CarMonitorDataPool.getInstance(this);
		// The handler must exist before initData, because the fetch it starts posts to
		// localHandler.
		initHandler();
		// Builds progressDialog, which getServerData shows right away in initData.
		setActivityView();
		initData();
		// Started last because the thread's first wait uses intervalInMinute; at the initial -1
		// the timeout would be negative, which Object.wait rejects.
		activateUpdateThread();
	}
	
	private void initData(){
		getUpdateSetting();
		getServerData();
	}
	
	private void activateUpdateThread(){
		updateThread = new UpdateThread();
		updateThread.start();
	}
	
	private void getUpdateSetting(){
		String keyString = getString(R.string.preference_statistic_refresh_interval);
		// -1 is the marker for an unset preference. The value is stored as a string and parsed
		// here.
		int value = Integer.valueOf(preferences.getString(keyString, "-1"));
		if (value == -1){
			intervalInMinute = 5;
			// Writes the default back so later reads, including from onResume, find 5 rather than
			// the marker.
			preferences.edit().putString(keyString, String.valueOf(intervalInMinute)).commit(); 
		}else{
			intervalInMinute = value;
		}
	}
	
	private void initHandler() {
		localHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every outcome ends the current operation, so the dialog is closed before the
				// message is handled.
				progressDialog.dismiss();
				switch (msg.what) {
				case ID_GET_DATA_SUCCESS:
					refreshViewData();
					break;
				case ID_SESSION_OBSOLETE:
					handleSessionObsolete();
					break;
				case ID_PULL_DATA_EXCEPTION:
					ToastUtil.showMessageShort(getBaseContext(), R.string.toast_pull_data_exception);
					break;
				case ID_SESSION_RECOVERED:
					LogUtil.serviceLog("Session recoverd");
					// Wakes UpdateThread early so the data that failed on the old session is
					// fetched again at once.
					updateThread.notifyUpdate();							
					break;
				case ID_GET_STAT_DATA_SUCCESS:
					launchStatDetailActivity();
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void launchStatDetailActivity(){
		Intent intent = new Intent(this, StatDetailActivity.class);
		startActivity(intent);
	}

	/**
	 * Shows the dialog again and tries to renew the session off the main thread. A result of 0 is
	 * the only case that leads to a retry; any other result leaves the screen as it is.
	 */
	private void handleSessionObsolete() {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int res = serverProxy.sessionObsolete(DataCenterActivity.this);
				progressDialog.dismiss();
				if (res == 0) {
					localHandler.obtainMessage(ID_SESSION_RECOVERED).sendToTarget();
				}
			}
		}).start();		
	}

	private void initDialog(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.info_inquring));
		progressDialog.setIndeterminate(true);// 设置进度条是否为不明确
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
		progressDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
	}

	private void getServerData() {
		// With no network, only a toast is shown; no dialog is opened and overviewData keeps its
		// last value.
		if (ServerProxy.isNetworkConnect(this) == false) {
			ToastUtil.showMessageShort(this, R.string.network_not_available);
			return;
		}
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					overviewData = serverProxy.getOverviewData();
					localHandler.obtainMessage(ID_GET_DATA_SUCCESS).sendToTarget();
				} catch (SessionObsoleteException e) {
					localHandler.obtainMessage(ID_SESSION_OBSOLETE).sendToTarget();
				} catch (Exception e) {
					// The exception travels as the message object, but the handler only shows a
					// generic toast.
					localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION, e).sendToTarget();
				}
			}
		}).start();

	}

	private void setActivityView(){
		initDialog();
		
		View conView = findViewById(R.id.con_num_touch);
		View unconView = findViewById(R.id.uncon_num_touch);
		View movView = findViewById(R.id.mov_num_touch);
		View flameoutView = findViewById(R.id.flameout_num_touch);
		View offlineView = findViewById(R.id.offline_num_touch);
		View outageView = findViewById(R.id.outage_num_touch);
		View unlocateView = findViewById(R.id.not_locate_num_touch);
		
		View overspdView = findViewById(R.id.overspd_num_touch);
		View mileageView = findViewById(R.id.mileage_num_touch);
		View runtimeView = findViewById(R.id.runtime_num_touch);
		
		// statistic type codes requested from the server
		conView.setOnClickListener(new ItemClickListener(StatItemData.STAT_TYPE_CON_CAR_LIST));
		unconView.setOnClickListener(new ItemClickListener(StatItemData.STAT_TYPE_UNCON_CAR_LIST));
		movView.setOnClickListener(new ItemClickListener(StatItemData.STAT_TYPE_NORMAL_CAR_LIST));
		flameoutView.setOnClickListener(new ItemClickListener(StatItemData.STAT_TYPE_FLAMEOUT_CAR_LIST));
		offlineView.setOnClickListener(new ItemClickListener(StatItemData.STAT_TYPE_OFFLINE_CAR_LIST));
		outageView.setOnClickListener(new ItemClickListener(StatItemData.STAT_TYPE_OUTAGE_CAR_LIST));
		unlocateView.setOnClickListener(new ItemClickListener(StatItemData.STAT_TYPE_NOT_LOCATED_LIST));
		
		overspdView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				launchOverspeedStatActivity();
			}
		});
		
		mileageView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				launchMileageStatActivity();
			}
		});
		
		runtimeView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				launchRuntimeStatActivity();
			}
		});
		
		View refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				getServerData();
			}
		});
		// overviewData is still null here, so this draws nothing on first creation; it matters
		// only if the field is already set.
		refreshViewData();
	}
	
	private void launchOverspeedStatActivity(){
		Intent intent = new Intent(this, OverspeedStatActivity.class);
		startActivity(intent);
	}
	
	private void launchMileageStatActivity(){
		Intent intent = new Intent(this, MileageStatActivity.class);
		startActivity(intent);
	}
	
	private void launchRuntimeStatActivity(){
		Intent intent = new Intent(this, RuntimeStatActivity.class);
		startActivity(intent);
	}
	
    /**
     * Binds one statistic type code to a view so that each touch area requests its own list.
     */
    private class ItemClickListener implements View.OnClickListener {
    	private int type;
        public ItemClickListener(int t) {
        	type = t;
        }

        @Override
        public void onClick(View v) {
        	getStatData(type);
        }
    }
	
	/**
	 * The type and list are stored in the shared CarMonitorDataPool before success is posted, so
	 * StatDetailActivity, which the handler starts, finds them there. On failure the pool is left
	 * as it was.
	 */
	private void getStatData(final int type){
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {					
					ArrayList<StatItemData> dataList = serverProxy.getStatCarList(type);
					pool.setStatType(type);
					pool.setStatItemList(dataList);
					localHandler.obtainMessage(ID_GET_STAT_DATA_SUCCESS).sendToTarget();
					
				} catch (SessionObsoleteException e) {
					localHandler.obtainMessage(ID_SESSION_OBSOLETE).sendToTarget();
				} catch (Exception e) {
					localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION).sendToTarget();
				}
			}
		}).start();
	}

	private void setStatisticInfoTable() {
		if(overviewData != null){
	        TextView overspeedView = (TextView) findViewById(R.id.statistic_overspeed);
	        TextView mileageView = (TextView) findViewById(R.id.statistic_mileage);
	        TextView runtimeView = (TextView) findViewById(R.id.statistic_runtime);
	
	        // The overspeed count is shown with a Chinese unit suffix; mileage and runtime come
	        // already formatted from OverviewData.
	        overspeedView.setText(overviewData.getStatOverspeed() + "次");
	        mileageView.setText(overviewData.getStatMileageDesc());
			runtimeView.setText(overviewData.getStatRuntimeDesc());
		}
	}
	
	/**
	 * Reached only through refreshViewData, which checks that overviewData is not null. Each ratio
	 * is shown as the number followed by a percent sign, e.g. 42 becomes "42%".
	 */
	private void setBasicInfoPanel(){
        TextView totalNumView = (TextView) findViewById(R.id.total_num);
        totalNumView.setText(String.valueOf(overviewData.getCarCount()));
        
        TextView connectNumView = (TextView) findViewById(R.id.connect_num);
        TextView connectRatioView = (TextView) findViewById(R.id.connect_ratio);
        connectNumView.setText(String.valueOf(overviewData.getConnectedCount()));
        connectRatioView.setText(String.valueOf(overviewData.getConnectRatio()) + "%");
        
        TextView unConnectNumView = (TextView) findViewById(R.id.unconnect_num);
        TextView unConnectRatioView = (TextView) findViewById(R.id.unconnect_ratio);
        unConnectNumView.setText(String.valueOf(overviewData.getUnConnectedCount()));
        unConnectRatioView.setText(String.valueOf(overviewData.getUnConnectRatio()) + "%");
        
        TextView normalNumView = (TextView) findViewById(R.id.moving_num);
        TextView movingRatioView = (TextView) findViewById(R.id.moving_ratio);
        normalNumView.setText(String.valueOf(overviewData.getNormalCount()));
        movingRatioView.setText(String.valueOf(overviewData.getMovingRatio()) + "%");
        
        TextView flameoutNumView = (TextView) findViewById(R.id.flameout_num);
        TextView flameoutRatioView = (TextView) findViewById(R.id.flameout_ratio);
        flameoutNumView.setText(String.valueOf(overviewData.getFlameoutCount()));
        flameoutRatioView.setText(String.valueOf(overviewData.getFlameoutRatio()) + "%");
        
        TextView offlineNumView = (TextView) findViewById(R.id.offline_num);
        TextView offlineRatioView = (TextView) findViewById(R.id.offline_ratio);
        offlineNumView.setText(String.valueOf(overviewData.getOfflineCount()));
        offlineRatioView.setText(String.valueOf(overviewData.getOfflineRatio()) + "%");
        
        TextView outageView = (TextView) findViewById(R.id.outage_num);
        TextView outageRatioView = (TextView) findViewById(R.id.outage_ratio);
        outageView.setText(String.valueOf(overviewData.getOutageCount()));
        outageRatioView.setText(String.valueOf(overviewData.getOutageRatio()) + "%");
        
        TextView unlocateView = (TextView) findViewById(R.id.not_locate_num);
        TextView unlocateRatioView = (TextView) findViewById(R.id.not_locate_ratio);
        unlocateRatioView.setText(String.valueOf(overviewData.getUnlocateRatio()) + "%");
        unlocateView.setText(String.valueOf(overviewData.getUnlocateCount()));
	}
	
	private void refreshViewData() {  
		if(overviewData != null){
			setStatisticInfoTable();
			setBasicInfoPanel();
			setUpdateTime();
		}
	}

	private void setUpdateTime(){
		String fmtString = getString(R.string.fmt_update_time);

		// Shows the device time when the views were redrawn, not a time reported by the server.
		String timeString = DisplayUtil.getFullTimeDesc(System.currentTimeMillis());
		String showString = String.format(fmtString, timeString);
		TextView view = (TextView)findViewById(R.id.time);
		view.setText(showString);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(serverProxy == null)
			return;
		progressDialog.dismiss();
		// Wakes the thread so it leaves its wait and exits instead of sleeping out the rest of the
		// interval.
		updateThread.kill();
	}

	@Override
	protected void onPause(){
		super.onPause();
		if(serverProxy == null)
			return;
		// The thread keeps running and waking; while paused it skips only the fetch.
		updateThread.pauseUpdate();
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(serverProxy == null)
			return;
		// Saved so a change made in the settings screen can be detected after the preference is
		// read again.
		int lastInterval = intervalInMinute;
		getUpdateSetting();
		updateThread.resumeUpdate();
		// a changed interval wakes the thread, which refreshes and then waits the new interval
		if(intervalInMinute != lastInterval){
			updateThread.notifyUpdate();
		}
	}

	private class UpdateThread extends Thread{      //定义刷新状态线程
	    private volatile boolean alive = true;
	    private volatile boolean isPaused = false;
	    public void run(){
	    	// For 5 minutes the wait is 5 × 1000 × 60 = 300000 ms; for 0 it is wait(0), which
	    	// waits until notifyUpdate is called.
	    	while (alive){
	    		try {
	    			synchronized (this) {
	                    wait(intervalInMinute * 1000 * 60);
					}
	    			// kill sets alive to false before notifying, so a thread woken to stop exits
	    			// here without one more fetch.
	    			if(alive == false){
	    				break;
	    			}

	    			if(isPaused == false){
				        // With a 0 interval, a wake-up from notifyUpdate still does not fetch.
				        if(intervalInMinute != 0){
				            overviewData = serverProxy.getOverviewData();
	                        localHandler.obtainMessage(ID_GET_DATA_SUCCESS).sendToTarget();
				        }
				    }		    		
				} catch (SessionObsoleteException e) {
					// Session recovery runs through the handler; once it succeeds, the handler
					// wakes this thread to fetch again.
					localHandler.obtainMessage(ID_SESSION_OBSOLETE).sendToTarget();
				} catch (Exception e) {
					// keep polling on any other failure
				}
	    	}
    		LogUtil.serviceLog("UpdateThread has stoped normally");
	    }
	    
	    public void notifyUpdate(){
	    	// notify must be called while holding the same monitor run waits on, which is this
	    	// thread object.
	    	synchronized (this) {
	            notify();  //唤醒线程
            }
	    }

	    public void pauseUpdate(){
	    	isPaused = true;
	    }

	    public void resumeUpdate(){
	    	isPaused = false;
	    }

	    public void kill(){
	    	alive = false;
	    	notifyUpdate();
	    }
	}

}
