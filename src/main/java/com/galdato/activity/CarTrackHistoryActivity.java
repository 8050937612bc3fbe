/*
 * Shows a vehicle's recorded track on an AMap map and drives playback of it through TrackOverlay.
 * The intent action picks the mode: "query_track" first asks for a time range in a dialog, while
 * "show_track" fetches the track for a record id straight away. Fetches run on a worker thread
 * that fills the shared wrapper and then posts a message code to localHandler. The handler,
 * running on the main thread, dismisses the progress dialog and hands the data to the overlay, or
 * shows an error toast. An obsolete session is renewed and the fetch repeated, and the map zoom
 * level is saved on destroy and restored on the next launch.
 */
package com.galdato.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.ExtendTrackItem;
import com.galdato.exception.InvalidCarNumException;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.overlay.MapEventCenter;
import com.galdato.overlay.TrackOverlay;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 汽车轨迹查询页面
 */
public class CarTrackHistoryActivity extends Activity {

	/**
	 * Intent actions that select the mode; onCreate finishes the activity when the action or the
	 * plate number extra is missing.
	 */
	public static final String INTENT_ACTION_QUERY_TRACK = "query_track";
	public static final String INTENT_ACTION_SHOW_TRACK = "show_track";

	public static final String INTENT_KEY_PLATE_NUMBER = "plate_number";
	public static final String INTENT_KEY_RECORD_ID = "record_id";

	/**
	 * Message codes carried in Message.what from worker threads to localHandler.
	 */
	private static final int ID_SESSION_OBSOLETE = 1; // Session过期

	private static final int ID_PULL_DATA_SUCCESS = 2;

	private static final int ID_PULL_DATA_EXCEPTION = 3; // 数据获取异常

	private static final int ID_PLATE_NUMBER_NOT_EXIST = 4; // 车牌号不存在

	private static final int ID_SESSION_RECOVERED = 5; // 会话Session恢复

	private static final int ID_PLAY_STATE_CHANGED = 6;

	private static final int ID_MYLOCATION_FIXED = 7;

	public static final String TIME_FORMAT_STRING = "yyyy-MM-dd  HH:mm";

	/**
	 * Preference key that stores the last map zoom as a float; written in onDestroy and read in
	 * setActivityView.
	 */
	public static final String PREFERENCE_TRACK_ZOOM = "track_zomm";

	private ServerProxy serverProxy;

	private MapView mapView;
	private AMap aMap;
	private TrackOverlay trackOverlay;
	private MapEventCenter mEventCenter;
	private SharedPreferences preferences;

	private Handler localHandler;
	private ProgressDialog progressDialog;

	private String startTimeString;

	private String endTimeString;
	private String plateNumber;
	private String recordId;
	private String action;

	public enum PlayState {
		PLAYING, PAUSED, STOP
	}

	/**
	 * Written by the fetch thread before ID_PULL_DATA_SUCCESS is posted, and read by
	 * handleRecvTrack after that message arrives.
	 */
	private ExtendTrackPackWrapper wrapper = new ExtendTrackPackWrapper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_track_history);

		serverProxy = ServerProxy.getInstance(this);

		// Without a ServerProxy instance the rest of setup is skipped and the activity keeps only
		// its bare layout.
		if (serverProxy != null) {
			Intent intent = getIntent();
			action = intent.getAction();
			if (action == null) {
				finish();
				return;
			}

			plateNumber = intent
					.getStringExtra(CarTrackHistoryActivity.INTENT_KEY_PLATE_NUMBER);
			if (plateNumber == null) {
				finish();
				return;
			}

			// 仅在轨迹显示时才会有  该参数
			recordId = intent
					.getStringExtra(CarTrackHistoryActivity.INTENT_KEY_RECORD_ID);

			preferences = PreferenceManager.getDefaultSharedPreferences(this);

			initHandler();
			setActivityView(savedInstanceState);
		}
	}

	/**
	 * 初始化Handler
	 */
	private void initHandler() {
		// The handler is created in onCreate, so it binds to the main looper and every case below
		// may touch views.
		localHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ID_SESSION_RECOVERED:
					LogUtil.serviceLog("Session recoverd");
					getServerData();
					break;

				case ID_SESSION_OBSOLETE:
					handleSessionObsolete();
					break;

				case ID_PULL_DATA_EXCEPTION:
					progressDialog.dismiss();
					ToastUtil.showMessageShort(CarTrackHistoryActivity.this,
							R.string.toast_pull_data_exception);
					break;
				case ID_PULL_DATA_SUCCESS:
					progressDialog.dismiss();

					handleRecvTrack();
					break;

				case ID_PLATE_NUMBER_NOT_EXIST:
					progressDialog.dismiss();
					ToastUtil.showMessageShort(CarTrackHistoryActivity.this,
							R.string.toast_car_not_exist);
					break;

				// msg.obj must hold a PlayState, or the cast throws.
				case ID_PLAY_STATE_CHANGED:
					handlePlayStateChanged((PlayState) msg.obj);

					break;

				}
			}

		};

	}

	private void handlePlayStateChanged(PlayState state) {
		ImageView playView = (ImageView) findViewById(R.id.play);

		if (state == PlayState.PLAYING)
			playView.setImageResource(R.drawable.btn_pause_mv);
		else
			playView.setImageResource(R.drawable.btn_play);
	}

	/**
	 * Shows the spinner, then calls sessionObsolete off the main thread. A result of 0 posts
	 * ID_SESSION_RECOVERED, which reruns getServerData. Any other result only dismisses the
	 * dialog, so no fetch follows.
	 */
	private void handleSessionObsolete() {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int res = serverProxy
						.sessionObsolete(CarTrackHistoryActivity.this);
				progressDialog.dismiss();

				if (res == 0)
					localHandler.obtainMessage(ID_SESSION_RECOVERED)
							.sendToTarget();
			}
		}).start();
	}

	/**
	 * A null list leaves the overlay unchanged, and an empty list only shows a toast. Otherwise
	 * the list and its matching footprints go to the overlay together.
	 */
	private void handleRecvTrack() {
		if (wrapper.trackList != null) {
			if (wrapper.trackList.isEmpty()) {
				ToastUtil.showMessageShort(CarTrackHistoryActivity.this,
						"没有该时间段内的轨迹信息");
			} else {
				trackOverlay.updateTrackData(wrapper.trackList,
						wrapper.footprints);
			}
		}
	}

	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.info_inquring));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 设置Activity的View
	 * 
	 * @param savedInstanceState
	 */
	private void setActivityView(Bundle savedInstanceState) {
		initDialog();

		// 删除上次存有错误数据的zoom level
		try {
			// If an int is stored under the key, it is removed so that getFloat below falls back
			// to 17. If a float is already stored, getInt throws ClassCastException, the empty
			// catch swallows it, and the saved zoom is kept.
			if (preferences
					.getInt(CarTrackHistoryActivity.PREFERENCE_TRACK_ZOOM, -1) != -1)
				preferences
						.edit()
						.remove(CarTrackHistoryActivity.PREFERENCE_TRACK_ZOOM)
						.commit();
		} catch (Exception e) {

		}

		float lastZoomLevel = preferences.getFloat(
				CarTrackHistoryActivity.PREFERENCE_TRACK_ZOOM, 17);

		// 设置地图View和事件监听源
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		mEventCenter = new MapEventCenter(this);
		mEventCenter.takeControl(aMap);

		aMap.getUiSettings().setRotateGesturesEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setCompassEnabled(false);

		CameraPosition position = new CameraPosition.Builder()
		// 上海市中心为默认定位
				.target(new LatLng(31.238068, 121.501654)).zoom(lastZoomLevel)
				.build();
		aMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));

		// The overlay must exist before the seek bar, play indicator and button listeners below
		// are wired to it.
		trackOverlay = new TrackOverlay(CarTrackHistoryActivity.this,
				mEventCenter);

		trackOverlay.addToMap();

		// 关联播放进度条
		SeekBar bar = (SeekBar) findViewById(R.id.play_seekbar);
		trackOverlay.associateWith(bar);

		// 初始化Title
		TextView titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(plateNumber);

		View backView = findViewById(R.id.back);
		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// In query mode the refresh button reopens the time range dialog. In show mode the same
		// record is fetched again directly.
		View menuView = findViewById(R.id.refresh);
		menuView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (INTENT_ACTION_QUERY_TRACK.equals(action))
					showTimeEditDialog();
				else {
					getServerData();
				}
			}
		});

		// 初始化控制的View
		View firstView = findViewById(R.id.first);
		View preView = findViewById(R.id.play_prev);
		View nextView = findViewById(R.id.play_next);
		View lastView = findViewById(R.id.last);
		ImageView playView = (ImageView) findViewById(R.id.play);
		trackOverlay.setPlayStateIndicator(playView);

		// The playback buttons only forward clicks to TrackOverlay, which owns the playback
		// position and state.
		firstView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackOverlay.handlePreviousAction();
			}
		});

		preView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackOverlay.handleRewindAction();
			}
		});

		nextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackOverlay.handleForwardAction();
			}
		});

		lastView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackOverlay.handleNextAction();
			}
		});

		playView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackOverlay.handlePlayAction();
			}
		});

		setZoomController();

		// Show mode fetches at once. Query mode waits until the time dialog's ok button calls
		// getServerData.
		if (INTENT_ACTION_SHOW_TRACK.equals(action)) {
			getServerData();
		} else {
			showTimeEditDialog();
		}
	}

	/**
	 * 设置缩放地图的控件
	 */
	private void setZoomController() {
		View zoomInView = findViewById(R.id.zoom_in);
		View zoomOutView = findViewById(R.id.zoom_out);

		zoomInView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Zooming in is refused only when the current zoom exactly equals the map's
				// maximum. Otherwise the camera zooms in by one step.
				if (aMap.getMaxZoomLevel() == aMap.getCameraPosition().zoom)
					ToastUtil.showMessageShort(CarTrackHistoryActivity.this,
							"地图已缩放至最大级别");
				else
					aMap.animateCamera(CameraUpdateFactory.zoomIn());
			}
		});

		zoomOutView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same check against the minimum zoom level before zooming out.
				if (aMap.getMinZoomLevel() == aMap.getCameraPosition().zoom) {
					ToastUtil.showMessageShort(CarTrackHistoryActivity.this,
							"地图已缩放至最小级别");
				} else
					aMap.animateCamera(CameraUpdateFactory.zoomOut());
			}
		});
	}

	/**
	 * With no network a toast is shown and no thread starts. Otherwise the spinner stays up until
	 * the handler receives one of the posted message codes.
	 */
	private void getServerData() {
		if (ServerProxy.isNetworkConnect(this)) {
			progressDialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					try {
						// Query mode sends the start and end times as epoch milliseconds in
						// decimal strings. Both strings come from the dialog fields, parsed by
						// getDateFromString. An unparsable field becomes the current time.
						if (INTENT_ACTION_QUERY_TRACK.equals(action)) {
							String start = String
									.valueOf(getDateFromString(startTimeString)
											.getTime());
							String end = String
									.valueOf(getDateFromString(endTimeString)
											.getTime());

							wrapper.trackList = serverProxy
									.getCarTrackHistory(plateNumber, start, end);
						} else if (INTENT_ACTION_SHOW_TRACK.equals(action)) {

							// Show mode ignores the time fields and uses the record id passed in
							// the intent.
							wrapper.trackList = serverProxy
									.getOverspeedTrackHistory(plateNumber,
											recordId);
						}

						// footprints is rebuilt only for a non-empty list, so index i holds the
						// position of trackList item i. An empty result leaves the previous
						// footprints in place, but handleRecvTrack does not pass them on.
						if (wrapper.trackList != null
								&& !wrapper.trackList.isEmpty()) {
							wrapper.footprints = new ArrayList<LatLng>();
							for (ExtendTrackItem item : wrapper.trackList) {
								wrapper.footprints.add(new LatLng(item
										.getLatitude(), item.getLongitude()));
							}
						}

						localHandler.obtainMessage(ID_PULL_DATA_SUCCESS)
								.sendToTarget();
					} catch (SessionObsoleteException e) {
						localHandler.obtainMessage(ID_SESSION_OBSOLETE)
								.sendToTarget();
					} catch (InvalidCarNumException e) {
						localHandler.obtainMessage(
								ID_PLATE_NUMBER_NOT_EXIST).sendToTarget();
					}

					catch (Exception e) {
						localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION, e)
								.sendToTarget();
					}
				}
			}).start();

		} else {
			ToastUtil.showMessageShort(CarTrackHistoryActivity.this,
					R.string.network_not_available);
		}
	}

	/**
	 * Produces text in TIME_FORMAT_STRING, which has two spaces between date and time.
	 * getDateFromString parses that same pattern back.
	 */
	public String getDisplayTime(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT_STRING);

		String currentTimeString = dateFormat.format(date);
		return currentTimeString;

	}

	/**
	 * Null, empty or unparsable input yields the current time rather than throwing. Callers
	 * therefore always receive a Date, even from a garbled field.
	 */
	private Date getDateFromString(String value) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				TIME_FORMAT_STRING);
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		Date date;

		if (value == null || value.length() == 0) {
			date = new Date();
		} else {
			try {
				date = simpleDateFormat.parse(value);
			} catch (ParseException e) {
				date = new Date();
			}
		}

		return date;

	}

	/**
	 * 设置查询时间段的弹出框
	 */
	private void showTimeEditDialog() {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();

		View view = LayoutInflater.from(this).inflate(
				R.layout.time_set_popup, null);

		final TextView startView = (TextView) view
				.findViewById(R.id.start_time);
		Date date = new Date();
		// The default range is the last two hours. The start is now minus 60*60*1000*2 = 7,200,000
		// ms, and the end field below is set to now.
		startView.setText(getDisplayTime(new Date(date.getTime() - 60 * 60
				* 1000 * 2)));

		startView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String value = startView.getText().toString();
				launchTimePicker(startView, getDateFromString(value));
			}
		});

		final TextView endView = (TextView) view.findViewById(R.id.end_time);
		endView.setText(getDisplayTime(date));
		endView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String value = endView.getText().toString();
				launchTimePicker(endView, getDateFromString(value));
			}
		});

		TextView okView = (TextView) view.findViewById(R.id.button_ok);
		okView.setText(R.string.ok);
		okView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				startTimeString = startView.getText().toString();
				endTimeString = endView.getText().toString();

				// Checks run in order, stopping at the first failure: start field empty, end field
				// empty, then the time order.
				if (startTimeString.length() == 0) {
					ToastUtil.showMessageShort(CarTrackHistoryActivity.this,
							"开始时间未设置");
				} else if (endTimeString.length() == 0) {
					ToastUtil.showMessageShort(CarTrackHistoryActivity.this,
							"结束时间未设置");
				} else if (getDateFromString(startTimeString).getTime()
						- getDateFromString(endTimeString).getTime() >= 0) {
					ToastUtil.showMessageShort(CarTrackHistoryActivity.this,
							"结束时间应大于起始时间");
				} else {
					// Only a valid range closes the dialog and starts the fetch. The values
					// already stored in startTimeString and endTimeString are the ones the worker
					// thread reads.
					dialog.dismiss();
					getServerData();
				}
			}
		});

		TextView cancelView = (TextView) view.findViewById(R.id.button_cancel);
		cancelView.setText(R.string.cancel);
		cancelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The inflated layout replaces the window content once the dialog is shown. Its own ok and
		// cancel views then do the dismissing.
		dialog.setView(new EditText(this));
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(view);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});

	}

	/**
	 * Edits a copy of initDate in a Calendar that the date and time listeners update. Ok writes
	 * the result back into textView in display format, and cancel leaves the text as it was.
	 * Seconds from initDate stay in the Calendar but are dropped by the display format.
	 */
	private void launchTimePicker(final TextView textView, Date initDate) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();

		View view = LayoutInflater.from(this)
				.inflate(R.layout.pick_time, null);

		// set the default time to the given date
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(initDate);

		DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.datePicker1);
		// Calendar.MONTH is zero-based, which matches what DatePicker expects and returns. That is
		// why the values pass through unchanged.
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth);
					}
				});

		TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePicker1);
		// The 24-hour view matches the HH field of TIME_FORMAT_STRING, so picking 18:05 is shown
		// as 18:05.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
			}
		});

		TextView okView = (TextView) view.findViewById(R.id.ok);
		okView.setText(R.string.ok);
		okView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				textView.setText(getDisplayTime(calendar.getTime()));
			}
		});

		TextView cancelView = (TextView) view.findViewById(R.id.cancel);
		cancelView.setText(R.string.cancel);
		cancelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setView(new EditText(this));
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(view);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map resumes before the overlay. onPause below pauses them in the reverse order.
		mapView.onResume();
		trackOverlay.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		trackOverlay.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null)
			progressDialog.dismiss();
		if (trackOverlay != null)
			trackOverlay.onDestroy();
		// preferences is set only after onCreate passed its early checks. When it is set, the
		// current camera zoom is saved for the next launch to restore.
		if (preferences != null) {
			float zoom = aMap.getCameraPosition().zoom;

			preferences.edit()
					.putFloat(PREFERENCE_TRACK_ZOOM, zoom)
					.commit();
		}
		// mapView is not set when onCreate finished early
		if (mapView != null)
			mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Holds the result of one fetch. footprints lists the LatLng of each trackList item in the
	 * same order, and it is built only when trackList is non-empty.
	 */
	static class ExtendTrackPackWrapper {

		public List<LatLng> footprints;
		public List<ExtendTrackItem> trackList;
	}

}
