package com.galdato.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.CarItemData;
import com.galdato.data.CarMonitorDataPool;
import com.galdato.data.MonitorItemData;
import com.galdato.exception.InvalidCarNumException;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.exception.UnknowErrException;
import com.galdato.overlay.MapEventCenter;
import com.galdato.overlay.MonitorOverlay;
import com.galdato.overlay.MyLocOverlay;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

/**
 * 车辆监控, 单个车辆的实时定位
 * 
 */
public class CarMonitorActivity extends Activity{

	/**
	 * Key for the last map zoom. It is saved as a float in onDestroy and read in setActivityView,
	 * where any older int value stored under the same key is removed first.
	 */
	public static final String PREFERENCE_MONITOR_ZOOM = "monitor_zoom";
	
	/**
	 * Session过期
	 */
	private static final int ID_SESSION_OBSOLETE = 1;
	
	/**
	 * 拉取数据成功
	 */
	private static final int ID_PULL_DATA_SUCCESS = 2;
	
	/**
	 * 拉取数据异常
	 */
	private static final int ID_PULL_DATA_EXCEPTION = 3;
	
	/**
	 * 没有该车辆信息
	 */
	private static final int ID_PLATE_NUMBER_NOT_EXIST = 4;
	
	/**
	 * Session恢复
	 */
	private static final int ID_SESSION_RECOVERED = 6;
	
	/**
	 * 未定义异常错误
	 */
	private static final int ID_UNKNOW_ERROR_EXCEPTION = 7;
	
	/**
	 * Its lifecycle is forwarded by hand from onCreate (through setActivityView), onResume,
	 * onPause, onSaveInstanceState and onDestroy.
	 */
	private MapView mapView;
	
	private AMap aMap;
	private UiSettings mUiSettings;
	
	/**
	 * 车辆数据
	 */
	private CarItemData itemData;
	/**
	 * Stays null when getInstance returns null. onCreate then stops early, and each lifecycle
	 * method that checks it skips its work, because the views, dialog and thread were never built.
	 */
	private ServerProxy serverProxy;
	private SharedPreferences preferences;
	/**
	 * Latest car location, null until the first successful fetch. It is written by the fetch
	 * threads and read on the main thread by refreshMonitorData and the car button.
	 */
	private MonitorItemData monitorItemData;
	
	/**
	 * Shown before the one-off fetch and before re-login. handleMessage dismisses it on every
	 * message it receives.
	 */
	private ProgressDialog progressDialog;
	
	private MyLocOverlay myLocOverlay;
	private MonitorOverlay monitorOverlay;
	/**
	 * 是否以我的位置为中心, 默认以监控车辆为中心
	 */
	private boolean isMyLocCenter = false;
	
	/**
	 * Created in initHandler on the main thread, so handleMessage runs on the UI thread.
	 */
	private Handler localHandler;
	private UpdateThread updateThread;
	
	/**
	 * Seconds between polls, -1 until getUpdateSetting sets it.
	 */
	private int intervalInSeconds = -1;
	
	private MapEventCenter mMapEventCenter;
	
	/**
	 * setActivityView builds the dialog and overlays that handleMessage and getServerData use.
	 * initData then shows the dialog, and the thread starts last, so it sees the interval already
	 * set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_monitor);
		
		serverProxy = ServerProxy.getInstance(this);
		if(serverProxy == null){
			return;
		}
		// May be null. setActivityView then shows a toast and getServerData fetches nothing.
		itemData = CarMonitorDataPool.getInstance(this).getMonitoredCar();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		setActivityView(savedInstanceState);
		initHandler();
		initData();
		
		activateUpdateThread();
	}
	
	private void activateUpdateThread() {
		updateThread = new UpdateThread();
		updateThread.start();
	}

	private void initData(){
		/*获取更新时间*/
		getUpdateSetting();
		
		/*获取服务端数据*/
		getServerData();
	}

	/**
	 * One-off fetch: it checks the network, shows the spinner, and calls getCarLocation on a
	 * worker thread. It then posts the outcome to localHandler as a message code.
	 */
	private void getServerData() {
		if(!ServerProxy.isNetworkConnect(this)){ //无网络
			ToastUtil.showMessageShort(this, R.string.network_not_available);
			return;
		}
		
		// With no car selected, nothing is fetched and the spinner is never shown.
		if(itemData != null){
			progressDialog.show();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The result is stored before the message is sent, so refreshMonitorData
						// reads the new value.
						monitorItemData = serverProxy.getCarLocation(itemData.getPlateNumber());
						localHandler.obtainMessage(ID_PULL_DATA_SUCCESS).sendToTarget();
					} catch (SessionObsoleteException e) {
						localHandler.obtainMessage(ID_SESSION_OBSOLETE).sendToTarget();
					} catch (InvalidCarNumException e){
						localHandler.obtainMessage(ID_PLATE_NUMBER_NOT_EXIST).sendToTarget();
					} catch (UnknowErrException e){
						// Only this code carries the exception in msg.obj, so the handler can show
						// its message.
						localHandler.obtainMessage(ID_UNKNOW_ERROR_EXCEPTION, e).sendToTarget();
					} catch (Exception e) { 
						localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION).sendToTarget();
					}
				}
			}).start();
		}
	}

	private void initHandler() {
		localHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Dismissing first covers every code, including the timer results and session
				// recovery, when the dialog may not be showing.
				progressDialog.dismiss(); 
				switch(msg.what){
				case ID_PULL_DATA_SUCCESS:
					refreshMonitorData();
					break;
				case ID_PULL_DATA_EXCEPTION:
					ToastUtil.showMessageShort(CarMonitorActivity.this, R.string.toast_pull_data_exception);
					break;
				case ID_PLATE_NUMBER_NOT_EXIST:
					ToastUtil.showMessageShort(CarMonitorActivity.this, "车辆不存在");
					// An unknown plate ends polling for good.
					updateThread.kill();
					break;
				case ID_SESSION_OBSOLETE:
					handleSessionObsolete();
					break;
				case ID_SESSION_RECOVERED:
					LogUtil.serviceLog("Session recoverd");
					// Wakes UpdateThread from its wait, so a poll runs right after re-login
					// instead of after a full interval.
					updateThread.notifyUpdate();
					break;
				case ID_UNKNOW_ERROR_EXCEPTION:
					ToastUtil.showMessageShort(getBaseContext(), ((Exception)msg.obj).getMessage());
					break;
				}
			}
		};
		
	}
	
	/**
	 * Re-login runs off the main thread. Only a result of 0 posts ID_SESSION_RECOVERED; for any
	 * other result polling just continues at the normal interval.
	 */
	private void handleSessionObsolete() {
		progressDialog.show();
		/*重新登陆*/
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int res = serverProxy.sessionObsolete(CarMonitorActivity.this);
				progressDialog.dismiss();
				if(res == 0){ //重新登陆成功
					localHandler.obtainMessage(ID_SESSION_RECOVERED).sendToTarget(); 
				}
			}
		}).start();
	}

	/**
	 * 更新监控信息
	 */
	private void refreshMonitorData() {
		if(monitorItemData == null){
			return;
		}
		// The monitor overlay gets the new location and draws it on the map.
		monitorOverlay.onLocationUpdated(monitorItemData);
	}

	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.info_inquring));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so only handleMessage, the re-login thread or onDestroy can close it.
		progressDialog.setCancelable(false);
	}

	private void setActivityView(Bundle savedInstanceState) {
		// The view is still built without a car; the title is then left unset.
		if(itemData == null){
			ToastUtil.showMessageShort(this, "没有指定车辆!");
		}
		
		initDialog();
		
		/*清除以int类型保存的旧缩放数据*/
		try{
			// If an int is stored here, it is removed so that getFloat below does not fail on the
			// old type. A float value makes getInt throw, which the catch ignores. For example, an
			// old int 15 is removed and the zoom falls back to 17.0.
			if(preferences.getInt(PREFERENCE_MONITOR_ZOOM, -1) != -1){
				preferences.edit().remove(PREFERENCE_MONITOR_ZOOM).commit();
			}
		}catch (Exception e){ /* dont care */  }
		
		float lastZoomLevel = preferences.getFloat(PREFERENCE_MONITOR_ZOOM, 17.0F);
		
		/*地图*/
		mapView = (MapView)findViewById(R.id.map_view);
		// The MapView must receive onCreate before getMap is used.
		mapView.onCreate(savedInstanceState);
		if(aMap == null){
			aMap = mapView.getMap();
		}
		
		/**地图事件监听*/
		mMapEventCenter = new MapEventCenter(this);
		// Both overlays below take this event center, so map events reach them through it.
		mMapEventCenter.takeControl(aMap);
		
		mUiSettings = aMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(false);
		mUiSettings.setRotateGesturesEnabled(false); //禁止地图旋转
		mUiSettings.setTiltGesturesEnabled(false); //禁止地图倾斜
		
		/*设定摄像头位置*/
		CameraPosition position = CameraPosition.builder().target(new LatLng(31.238068, 121.501654))
				.zoom(lastZoomLevel).build();
		// The camera starts at a fixed target with the remembered zoom.
		aMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

		/*监控车辆*/
		monitorOverlay = new MonitorOverlay(this, localHandler, mMapEventCenter);
		monitorOverlay.setItemData(itemData);
		monitorOverlay.addToMap();
		
		/*我的定位*/
		myLocOverlay = new MyLocOverlay(this, null, mMapEventCenter);
		myLocOverlay.enableInfoWindow();
		myLocOverlay.addToMap();
		
		/*顶部按钮*/
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if(itemData != null){
			titleView.setText(itemData.getPlateNumber());
		}

		View freshView = findViewById(R.id.refresh);
		freshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh switches the my-location overlay to CONSUME mode and reruns the one-off
				// fetch.
				myLocOverlay.setLocationType(MyLocOverlay.LOCATION_TYPE_CONSUME);
				getServerData();
			}
		});
		
		View backView = findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		View myLocView = findViewById(R.id.btn_myloc);
		View carLocView = findViewById(R.id.btn_mycar);
		myLocView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Centering on the user works only once a location fix exists; otherwise a waiting
				// toast is shown.
				if(!myLocOverlay.isMyLocationFixed()) //无定位
				{
					ToastUtil.showMessageShort(getBaseContext(), "等待定位...");
				}else{
					isMyLocCenter = true;
					myLocOverlay.refreshMyLocOverlay();
					myLocOverlay.setLocationType(MyLocOverlay.LOCATION_TYPE_LOCATE);
				}
			}
		});
		
		carLocView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isMyLocCenter = false;
				myLocOverlay.setLocationType(MyLocOverlay.LOCATION_TYPE_CONSUME);
				// Uses the last fetched car location; before the first fetch it shows a toast
				// instead.
				if(monitorItemData != null)
					monitorOverlay.moveCameraTo(new LatLng(monitorItemData.getLocation().getLatitude(), 
							monitorItemData.getLocation().getLongitude()));
				else
					ToastUtil.showMessageShort(CarMonitorActivity.this, "正在定位,请稍后再試...");
			}
		});
		
		setZoomController();

	}

	@Override
	protected void onStart() {
		super.onStart();
		if(serverProxy == null){
			return;
		}
		// Location updates run only while the activity is visible: enabled in onStart, disabled in
		// onStop.
		myLocOverlay.enableMyLocation();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(serverProxy == null){
			return;
		}
		myLocOverlay.disableMyLocation();
	}

	/**
	 * Each button compares the current zoom with the map's limit by exact float equality. At the
	 * limit it shows a toast; otherwise it animates one zoom level.
	 */
	private void setZoomController() {
		final View zoomInView = findViewById(R.id.zoom_in);
		final View zoomOutView = findViewById(R.id.zoom_out);

		zoomInView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (aMap.getMaxZoomLevel() == aMap.getCameraPosition().zoom) {
					ToastUtil.showMessageShort(CarMonitorActivity.this, "地图已缩放至最大级别");
				}else{
					CameraUpdate cUpdate = CameraUpdateFactory.zoomIn();
					aMap.animateCamera(cUpdate);
				}
			}
		});

		zoomOutView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (aMap.getMinZoomLevel() == aMap.getCameraPosition().zoom) {
					ToastUtil.showMessageShort(CarMonitorActivity.this, "地图已缩放至最小级别");
				}else{
					CameraUpdate cUpdate = CameraUpdateFactory.zoomOut();
					aMap.animateCamera(cUpdate);
				}
			}
		});
	}
	
	/**
	 * 获取车辆更新时间
	 */
	private void getUpdateSetting() {
		String keyString = getString(R.string.preference_car_refresh_inteval);
		// The interval is stored as a string, and "-1" means unset. Example: nothing stored gives
		// -1, so 60 is used and written back as "60".
		int value = Integer.valueOf(preferences.getString(keyString, "-1"));
		if(value == -1){
			intervalInSeconds = 60;
			preferences.edit().putString(keyString, String.valueOf(intervalInSeconds)).commit();
		}
		else
			intervalInSeconds = value;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		if(serverProxy == null){
			super.onDestroy();
			return;
		}
		// The zoom is saved before super.onDestroy and mapView.onDestroy, while aMap is still
		// usable.
		progressDialog.dismiss();
		/*记住缩放级别*/
		preferences.edit().putFloat(PREFERENCE_MONITOR_ZOOM, aMap.getCameraPosition().zoom).commit();
		
		super.onDestroy();
		mapView.onDestroy();
		
		// kill clears alive and notifies the thread, so it leaves its wait and exits the loop.
		updateThread.kill();
		myLocOverlay.removeFromMap();
		monitorOverlay.removeFromMap();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(serverProxy == null){
			return;
		}
		mapView.onPause();
		// While paused the thread keeps waking each interval but skips fetching.
		updateThread.pauseUpdate();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(serverProxy == null){
			return;
		}
		mapView.onResume();
		updateThread.resumeUpdate();
	}
	
	/**
	 * 定时更新车辆位置线程
	 */
	private class UpdateThread extends Thread{
		/**
		 * Volatile because the main thread sets these flags while the loop reads them.
		 */
		private volatile boolean alive = true;
		private volatile boolean isPaused = false;
		
		@Override
		public void run() {
			while(alive){
				try{
					synchronized(this){
						// Waits up to the interval or until notified. For example, 60 seconds
						// gives a 60000 ms wait. With an interval of 0, wait(0) blocks until
						// notifyUpdate, and the check below then skips the fetch.
						wait(intervalInSeconds * 1000);
					}
					// kill() clears the flag and ends the wait. Checking here stops a fetch from
					// starting after the activity was destroyed.
					if(!alive){
						break;
					}
					// Success is reported with the same message code as the one-off fetch, so both
					// paths refresh the overlay.
					if(!isPaused && intervalInSeconds != 0){
						monitorItemData = serverProxy.getCarLocation(itemData.getPlateNumber());
						localHandler.obtainMessage(ID_PULL_DATA_SUCCESS).sendToTarget();
					}
				}catch (SessionObsoleteException e) {
					localHandler.obtainMessage(ID_SESSION_OBSOLETE).sendToTarget();
				} catch (InvalidCarNumException e){
					localHandler.obtainMessage(ID_PLATE_NUMBER_NOT_EXIST).sendToTarget();
				} catch (Exception e) { 
					/*dont care */ 
				}
			}
			LogUtil.serviceLog("UpdateThread has stoped normally");
		}
		
		public void notifyUpdate(){
			// notify requires holding this object's monitor, the same one run waits on.
			synchronized(this){
				notify();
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
