/*
 * Runs the main screen as a tab host whose four tabs each embed a child activity, built in
 * onCreate through setTabHost and getTabSpec. After the tabs are built, a worker thread asks the
 * server for inspection data and posts a status-bar notification for the first item. The back key
 * is caught to show an exit dialog; confirming destroys the server proxy, stops MonitorService,
 * clears all notifications and finishes. The tab host is kept in a static field so other
 * activities can read it through getTabHost, and onDestroy clears it along with the
 * CarMonitorDataPool instance.
 */
package com.galdato.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.CarMonitorDataPool;
import com.galdato.data.InspectData;
import com.galdato.service.MonitorService;

import java.util.List;

public class MainActivity extends ActivityGroup {

	/**
	 * Set once in onCreate; read by the worker thread in getInspectData and by doExit.
	 */
	private ServerProxy serverProxy;

	private LayoutInflater inflater;

	/**
	 * Tab tags; getTabSpec matches on these exact strings, so a tag added here also needs a branch
	 * there.
	 */
	public static final String PAGE_DATA_CENTER = "data_center";

	public static final String PAGE_CAR_LIST = "car_list";

	public static final String PAGE_INSPECTION_INFO = "inspection_info";

	public static final String PAGE_MORE = "settings";

	/*
	 * Static so that other activities can reach it through getTabHost()
	 */
	private static TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		serverProxy = ServerProxy.getInstance(this);
		// When no proxy is returned, onCreate stops after setting the layout, so no tabs are
		// built, inflater stays null and no inspection fetch runs.
		if (serverProxy == null) {
			return;
		}

		// Must be set before setActivityView, because getTabSpec inflates every tab indicator with
		// it.
		inflater = LayoutInflater.from(this);
		setActivityView();

		getInspectData();
	}

	private void getInspectData() {
		// The network call runs off the main thread; any exception is only printed, so a failed
		// fetch shows nothing to the user.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<InspectData> list = serverProxy.getInspectDataList();
					if (list.size() > 0) {
						// Runs on the worker thread, not the main thread.
						notifyInspection(list);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	private void notifyInspection(List<InspectData> list) {
		if (list == null || list.size() == 0) {
			return;
		}

		// Only the first item is shown; the rest of the list is ignored.
		InspectData inspectData = list.get(0);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_dialog_alert_holo_light;
		notification.tickerText = inspectData.getContent();
		// DEFAULT_VIBRATE would replace the pattern below, so only the sound is the default.
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		// The first value is the delay before vibrating, and the values after it alternate on and
		// off, giving 1 s wait, 1 s buzz, 1 s pause, 1 s buzz, 1 s pause.
		notification.vibrate = new long[] { 1000, 1000, 1000, 1000, 1000 };
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(this, InspectActivity.class);
		// The activity is started from the notification, outside any of this app's tasks, so it
		// needs its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and FLAG_CANCEL_CURRENT, each new notification cancels the earlier
		// pending intent and replaces it.
		PendingIntent pendContentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(this, "查岗消息",
				inspectData.getContent(), pendContentIntent);
		// A fixed id of 0 makes a later inspection notice replace the earlier one instead of
		// stacking; doExit clears it with cancelAll.
		notificationManager.notify(0, notification);

	}

	private void setActivityView() {
		setTabHost();
	}

	/**
	 * Every tab corresponding to an child activity
	 */
	private void setTabHost() {
		tabHost = (TabHost) findViewById(R.id.main_tabhost);
		// The local activity manager must be passed so that intent-based tab contents run as
		// embedded child activities.
		tabHost.setup(getLocalActivityManager());
		// Tabs appear in the order they are added, and the data center tab is selected first.
		tabHost.addTab(getTabSpec(PAGE_DATA_CENTER));
		tabHost.addTab(getTabSpec(PAGE_CAR_LIST));
		tabHost.addTab(getTabSpec(PAGE_INSPECTION_INFO));
		tabHost.addTab(getTabSpec(PAGE_MORE));
		tabHost.setCurrentTabByTag(PAGE_DATA_CENTER);
	}

	/**
	 * Maps a tag to its label, icon and target activity; only the four page tags set a label, icon
	 * and class.
	 */
	private TabSpec getTabSpec(String pageDesc) {
		TabSpec tabSpec = tabHost.newTabSpec(pageDesc);
		Intent intent = new Intent();
		// Inflated with no parent so that the tab widget supplies the layout parameters when the
		// indicator is attached.
		View view = inflater.inflate(R.layout.tab_indicator_item, null);
		TextView tabItemTextView = (TextView) view
				.findViewById(R.id.tab_indicator_item_text);

		/*
		 * Setting item text and icon
		 */
		int textId = 0;
		int imageId = 0;
		if (PAGE_INSPECTION_INFO.equals(pageDesc)) {
			textId = R.string.inspection_info;
			imageId = R.drawable.ico_userinfo;
			intent.setClass(this, InspectActivity.class);
		} else if (PAGE_CAR_LIST.equals(pageDesc)) {
			textId = R.string.car_list;
			imageId = R.drawable.ico_carlist;
			intent.setClass(this, CarListActivity.class);
		} else if (PAGE_DATA_CENTER.equals(pageDesc)) {
			textId = R.string.data_center;
			imageId = R.drawable.ico_datacenter;
			intent.setClass(this, DataCenterActivity.class);
		} else if (PAGE_MORE.equals(pageDesc)) {
			textId = R.string.more;
			imageId = R.drawable.ico_more;
			intent.setClass(this, SettingsActivity.class);
		}

		tabItemTextView.setBackgroundResource(R.drawable.tab_item_bg);
		tabItemTextView.setText(textId);
		// The icon goes in the top slot, so it is drawn above the label.
		tabItemTextView.setCompoundDrawablesWithIntrinsicBounds(0, imageId, 0,
				0);

		tabSpec.setIndicator(view);
		tabSpec.setContent(intent);
		return tabSpec;
	}

	/**
	 * Free all static instance
	 */
	private void freeStaticInstance() {
		CarMonitorDataPool.destroyInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, getTabHost returns null, so callers must handle a destroyed main screen.
		tabHost = null;
		freeStaticInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back is consumed; every other event goes through the normal
		// dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			confirmExitApp();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	private void confirmExitApp() {
		// The negative button's empty listener just lets the dialog close; only the positive
		// button exits.
		new AlertDialog.Builder(this)
				.setTitle(R.string.alert_dialog_confirm_title)
				.setMessage(R.string.alert_dialog_confirm_message)
				.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				})
				.setPositiveButton(R.string.alert_dialog_confirm,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								doExit();
							}
						}).show();
	}

	private void doExit() {
		// Releases the proxy and the background service before finishing, so nothing keeps polling
		// after the screen closes.
		serverProxy.destroy();
		Intent intent = new Intent(this, MonitorService.class);
		stopService(intent);
		cancelNotification();

		finish();
	}

	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public static final String MAIN_ACTION_SELECT_CAR = "select_car";

	/**
	 * Null before onCreate has built the tabs and again after onDestroy.
	 */
	public static TabHost getTabHost() {
		return tabHost;
	}

}
