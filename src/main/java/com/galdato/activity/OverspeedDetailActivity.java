/*
 * Shows the details of one overspeed record for a vehicle as a fixed list of labelled rows.
 * onCreate reads the plate number and record id from the launching Intent, builds the spinner
 * dialog, the main-thread Handler and the views, and then getServerData fetches the record on a
 * worker thread. The worker reports back only through Handler messages, so updateInfoView,
 * inflateItem and the adapter all run on the main thread and fill each ShowItem's text from
 * detailInfo. A stale session starts a renewal thread, and its success message repeats the fetch.
 */
package com.galdato.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.statistic.MileageData;
import com.galdato.data.statistic.OverspeedDetailData;
import com.galdato.exception.InvalidCarNumException;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.DisplayUtil;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.util.ArrayList;

public class OverspeedDetailActivity extends Activity {

	/**
	 * Extras read in onCreate; the plate number is required, while the record id is passed as
	 * given to the server call and to the track screen.
	 */
	public static final String INTENT_KEY_PLATE_NUMBER = "plate_number";
	public static final String INTENT_KEY_RECORD_ID = "record_id";

	/**
	 * Message codes that the worker threads post to localHandler; each one selects one branch of
	 * handleMessage.
	 */
	public static final int ID_DETAIL_INFO_GET_SUCCESS = 0;
	public static final int ID_CAR_NUMBER_NOT_EXIST = 1;
	public static final int ID_SESSION_OBSOLETE = 2;
	public static final int ID_PULL_DATA_EXCEPTION = 3;
	/**
	 * Private because only handleSessionObsolete posts it; receiving it runs getServerData again.
	 */
	private static final int ID_SESSION_RECOVERED = 4;

	private ServerProxy serverProxy;
	private String plateNumber;
	private String recordId;
	private ProgressDialog progressDialog;
	/**
	 * Seven rows built once by initShowItems; the order they are added in is the display order,
	 * and each successful fetch refills them in place.
	 */
	private ArrayList<ShowItem> showItems;
	/**
	 * Written on the worker thread just before the success message is posted, then read on the
	 * main thread when that message is handled.
	 */
	private OverspeedDetailData detailInfo;
	private BaseAdapter listAdapter;
	private Handler localHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overspeed_detail);

		serverProxy = ServerProxy.getInstance(this);
		// If getInstance returns null, nothing below runs, so the activity shows its bare layout
		// with no fetch and no listeners.
		if (serverProxy != null) {
			Intent intent = getIntent();
			plateNumber = intent.getStringExtra(INTENT_KEY_PLATE_NUMBER);
			recordId = intent.getStringExtra(INTENT_KEY_RECORD_ID);

			// Order matters here: getServerData uses progressDialog and localHandler, so both are
			// built before it, and a missing plate number ends the activity before any fetch.
			if (plateNumber == null) {
				finish();
			} else {
				initDialog();
				initHandler();
				setActivityView();
				getServerData();
			}
		}
	}

	/**
	 * titleResId is also the key that inflateItem switches on, so each title needs a case there to
	 * get text; until then descString stays "".
	 */
	private void initShowItems() {
		showItems = new ArrayList<ShowItem>();
		ShowItem item;

		// 开始时间
		item = new ShowItem();
		item.titleResId = R.string.ovs_info_start_time;
		item.iconResId = R.drawable.carinfo_ico_time;
		showItems.add(item);

		// 持续时间
		item = new ShowItem();
		item.titleResId = R.string.ovs_info_duration;
		item.iconResId = R.drawable.carinfo_ico_time;
		showItems.add(item);

		// 里程
		item = new ShowItem();
		item.titleResId = R.string.ovs_info_mileage;
		item.iconResId = R.drawable.carinfo_ico_miles;
		showItems.add(item);

		// 最高车速
		item = new ShowItem();
		item.titleResId = R.string.ovs_info_max_speed;
		item.iconResId = R.drawable.carinfo_ico_speed;
		showItems.add(item);

		// 平均车速
		item = new ShowItem();
		item.titleResId = R.string.ovs_info_average_speed;
		item.iconResId = R.drawable.carinfo_ico_speed;
		showItems.add(item);

		// 限速
		item = new ShowItem();
		item.titleResId = R.string.ovs_info_speed_limit;
		item.iconResId = R.drawable.carinfo_ico_speed;
		showItems.add(item);

		// 地址
		item = new ShowItem();
		item.titleResId = R.string.ovs_info_location;
		item.iconResId = R.drawable.carinfo_ico_position;
		showItems.add(item);
	}

	/**
	 * Not cancelable, so the spinner stays up until a handled message or the session thread
	 * dismisses it.
	 */
	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在获取车辆详细信息, 请稍等");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
	}

	private void initHandler() {
		localHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every message, whatever its outcome, first ends the spinner that getServerData
				// or handleSessionObsolete showed.
				progressDialog.dismiss();
				switch (msg.what) {
				case ID_DETAIL_INFO_GET_SUCCESS:
					updateInfoView();
					break;
				case ID_SESSION_OBSOLETE:
					handleSessionObsolete();
					break;
				case ID_PULL_DATA_EXCEPTION:
					ToastUtil.showMessageShort(OverspeedDetailActivity.this
							.getBaseContext(), "获取数据失败，请稍后再试");
					break;
				// Sent when the server call throws InvalidCarNumException; detailInfo and the rows
				// keep their previous contents.
				case ID_CAR_NUMBER_NOT_EXIST:
					ToastUtil.showMessageShort(OverspeedDetailActivity.this,
							R.string.toast_car_not_exist);
					break;
				case ID_SESSION_RECOVERED:
					LogUtil.serviceLog("Session recoverd");
					getServerData();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Shows the spinner again and asks serverProxy to renew the session off the main thread. Only
	 * a result of 0 posts ID_SESSION_RECOVERED, which runs getServerData again; any other result
	 * leaves the screen as it was, with the spinner dismissed.
	 */
	private void handleSessionObsolete() {
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				int res = serverProxy
						.sessionObsolete(OverspeedDetailActivity.this);

				progressDialog.dismiss();
				if (res == 0) {
					localHandler.obtainMessage(ID_SESSION_RECOVERED)
							.sendToTarget();
				}
			}
		}).start();
	}

	private void getServerData() {
		// Without a network nothing is started and the spinner is not shown, so the user sees only
		// the toast.
		if (!ServerProxy.isNetworkConnect(this)) {
			ToastUtil.showMessageShort(this, R.string.network_not_available);
		} else {
			progressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The two specific exceptions are caught before the general Exception, which
					// maps every other failure to ID_PULL_DATA_EXCEPTION.
					try {
						detailInfo = serverProxy.getOverspeedDetailData(
								plateNumber, recordId);
						localHandler.obtainMessage(ID_DETAIL_INFO_GET_SUCCESS)
								.sendToTarget();
					} catch (InvalidCarNumException e) {
						localHandler.obtainMessage(ID_CAR_NUMBER_NOT_EXIST)
								.sendToTarget();
					} catch (SessionObsoleteException e) {
						localHandler.obtainMessage(ID_SESSION_OBSOLETE)
								.sendToTarget();
					} catch (Exception e) {
						localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION)
								.sendToTarget();
					}
				}
			}).start();
		}
	}

	private void setActivityView() {
		TextView titleTextView = (TextView) findViewById(R.id.menu_title);
		titleTextView.setText(plateNumber);

		View trackView = findViewById(R.id.btn_view_car_track);
		trackView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchCarTrackActivity();
			}
		});

		View backView = findViewById(R.id.back);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OverspeedDetailActivity.this.finish();
			}
		});

		View freshView = findViewById(R.id.refresh);
		freshView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getServerData();
			}
		});

		ListView listView = (ListView) findViewById(R.id.detail_list);

		// The adapter can be attached before initShowItems runs because getCount reports 0 while
		// showItems is null.
		listAdapter = new MyAdapter();
		listView.setAdapter(listAdapter);

		initShowItems();

		// Replaces the listener set above: the button shows this record's track
		View viewTrack = findViewById(R.id.btn_view_car_track);
		viewTrack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchTrackActivity();
			}
		});
	}

	/**
	 * Opens the track history in its show-track mode for this plate and record; the track button
	 * calls this once setActivityView has finished.
	 */
	private void launchTrackActivity() {
		Intent intent = new Intent(this, CarTrackHistoryActivity.class);
		intent.setAction(CarTrackHistoryActivity.INTENT_ACTION_SHOW_TRACK);
		intent.putExtra(CarTrackHistoryActivity.INTENT_KEY_PLATE_NUMBER, plateNumber);
		intent.putExtra(CarTrackHistoryActivity.INTENT_KEY_RECORD_ID, recordId);
		startActivity(intent);
	}

	/**
	 * A null detailInfo leaves every row's text unchanged; otherwise all rows are refilled and the
	 * list is redrawn.
	 */
	private void updateInfoView() {
		if (detailInfo != null) {
			for (ShowItem item : showItems) {
				inflateItem(item);
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Picks the formatter by the row's title resource. For example, the max-speed row gets
	 * getSpeedDesc(detailInfo.getMaxSpeed()), and a title with no case here keeps its previous
	 * text.
	 */
	private void inflateItem(final ShowItem item) {
		switch (item.titleResId) {
		case R.string.ovs_info_start_time:
			item.descString = DisplayUtil.getFullTimeDesc(detailInfo
					.getStartTime());
			break;
		case R.string.ovs_info_duration:
			item.descString = DisplayUtil
					.getDurationDesc(detailInfo.getDuration());
			break;
		case R.string.ovs_info_mileage:
			item.descString = MileageData.getMileageDesc(detailInfo
					.getMileage());
			break;
		case R.string.ovs_info_max_speed:
			item.descString = getSpeedDesc(detailInfo.getMaxSpeed());
			break;
		case R.string.ovs_info_average_speed:
			item.descString = getSpeedDesc(detailInfo.getAverageSpeed());
			break;
		case R.string.ovs_info_speed_limit:
			item.descString = getSpeedDesc(detailInfo.getSpeedLimit());
			break;
		case R.string.ovs_info_location:
			item.descString = detailInfo.getLocation();
			break;
		}
	}

	/**
	 * Appends the unit directly, so 85 becomes "85Km/h".
	 */
	private String getSpeedDesc(int speed) {
		return speed + "Km/h";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a spinner that is still showing from outliving the activity's
		// window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * One list row: icon and title resources, the text that inflateItem fills in, and an optional
	 * trailing icon, where a resource of 0 means hidden.
	 */
	private class ShowItem {
		int iconResId = 0;
		int titleResId = 0;
		String descString = "";
		int subIconResID = 0;
		OnClickListener subIconListener = null;
	}

	/**
	 * Opens the dialer with the number filled in rather than placing the call; a null number does
	 * nothing.
	 */
	private void makePhoneCall(String number) {
		if (number != null) {
			Uri uriCall = Uri.parse("tel:" + number);
			Intent intentCALL = new Intent(Intent.ACTION_DIAL, uriCall);
			startActivity(intentCALL);
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts 0 until initShowItems has run, so the adapter never touches a null list
			// during setActivityView.
			return showItems == null ? 0 : showItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// Each new row is inflated once and its child views are cached in a ViewHolder
				// tag, so recycled rows skip the findViewById lookups.
				convertView = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.overspeed_detail_item, null);

				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subTitle = (TextView) convertView
						.findViewById(R.id.sub_title);
				holder.subIcon = (ImageView) convertView
						.findViewById(R.id.sub_icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ShowItem item = showItems.get(position);

			holder.icon.setImageResource(item.iconResId);
			holder.title.setText(item.titleResId);
			holder.subTitle.setText(item.descString);

			// Keeps the trailing icon from taking focus away from the row.
			holder.subIcon.setFocusable(false);
			if (item.subIconResID == 0) {
				// INVISIBLE rather than GONE, so the row keeps the icon's space and rows line up
				// whether or not they have an icon.
				holder.subIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.subIcon.setVisibility(View.VISIBLE);
				holder.subIcon.setImageResource(item.subIconResID);
				if (item.subIconListener != null) {
					holder.subIcon.setOnClickListener(item.subIconListener);
				}
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView icon;
			ImageView subIcon;
			TextView title;
			TextView subTitle;
		}
	}

	/**
	 * Opens the track history with no action or extras.
	 */
	private void launchCarTrackActivity() {
		Intent intent = new Intent(this, CarTrackHistoryActivity.class);
		startActivity(intent);
	}
}
