/*
 * Lists the overspeed records of one vehicle, oldest start time first, and opens
 * OverspeedDetailActivity for a tapped record. onCreate reads the plate number, builds the views
 * and dialog and then the Handler, and getServerData fetches the records on a worker thread. The
 * worker hands results and failures back through localHandler messages. A success replaces
 * dataList, which refreshListData sorts before redrawing, and a stale session is renewed on
 * another thread whose success message repeats the fetch.
 */
package com.galdato.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.statistic.OverspeedSingleData;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.DisplayUtil;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OverspeedSingleStatActivity extends Activity {

	public static final String INTENT_KEY_PLATE_NUMBER = "plate_number";
	/**
	 * Codes that the worker threads post to localHandler; ID_SESSION_RECOVERED comes only from
	 * handleSessionObsolete.
	 */
	private static final int ID_SESSION_OBSOLETE = 1;
	private static final int ID_PULL_DATA_SUCCESS = 2;
	private static final int ID_PULL_DATA_EXCEPTION = 3;
	private static final int ID_SESSION_RECOVERED = 4;

	private String plateNumber;
	private ServerProxy serverProxy;
	private ProgressDialog progressDialog;
	/**
	 * Null until the first successful fetch; each success message then replaces the whole list,
	 * and it is sorted in place on the main thread.
	 */
	private List<OverspeedSingleData> dataList;
	private BaseAdapter baseAdapter;
	private Handler localHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_overspeed_single);

		serverProxy = ServerProxy.getInstance(this);
		Intent intent = getIntent();
		plateNumber = intent.getStringExtra(INTENT_KEY_PLATE_NUMBER);
		// setActivityView runs first because it builds progressDialog, and initHandler must run
		// before getServerData, whose worker posts to localHandler.
		if (plateNumber == null) {
			finish();
		} else {
			setActivityView();
			initHandler();
			getServerData();
		}
	}

	private void setActivityView() {
		initDialog();

		TextView titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(plateNumber + "超速记录");

		ListView listView = (ListView) findViewById(R.id.list_view);
		setListEmptyText(listView);

		baseAdapter = new MyAdapter();
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Indexes dataList directly; the position matches because the adapter renders
				// dataList in the same sorted order.
				OverspeedSingleData data = dataList.get(position);
				launchDetailActivity(data);
			}
		});

		View refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getServerData();
			}
		});

		View backView = findViewById(R.id.back);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void launchDetailActivity(OverspeedSingleData data) {
		Intent intent = new Intent(this, OverspeedDetailActivity.class);
		intent.putExtra(OverspeedDetailActivity.INTENT_KEY_PLATE_NUMBER,
				plateNumber);
		intent.putExtra(OverspeedDetailActivity.INTENT_KEY_RECORD_ID,
				data.getRecordId());
		startActivity(intent);
	}

	/**
	 * Adds a centred message to the list's parent and registers it as the empty view, so it shows
	 * whenever getCount is 0, including before the first fetch finishes.
	 */
	private void setListEmptyText(ListView listView) {
		TextView emptyView = new TextView(this);
		emptyView.setTextSize(18);
		emptyView.setText(R.string.no_result_showed);
		emptyView.setGravity(Gravity.CENTER);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ViewGroup viewGroup = (ViewGroup) listView.getParent();
		viewGroup.addView(emptyView, params);
		listView.setEmptyView(emptyView);
	}

	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.info_inquring));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
	}

	private void initHandler() {
		localHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every outcome first dismisses the spinner shown by getServerData or
				// handleSessionObsolete.
				progressDialog.dismiss();
				switch (msg.what) {
				case ID_SESSION_OBSOLETE:
					handleSessionObsolete();
					break;
				case ID_PULL_DATA_EXCEPTION:
					ToastUtil.showMessageShort(
							OverspeedSingleStatActivity.this.getBaseContext(),
							R.string.toast_pull_data_exception);
					break;
				case ID_PULL_DATA_SUCCESS:
					// The unchecked cast relies on getServerData sending the result of
					// getOverspeedSingleData as msg.obj under this code.
					dataList = (List<OverspeedSingleData>) msg.obj;
					refreshListData();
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
	 * Renews the session off the main thread. Only a result of 0 posts ID_SESSION_RECOVERED, which
	 * fetches again; any other result leaves the list unchanged.
	 */
	private void handleSessionObsolete() {
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				int res = serverProxy
						.sessionObsolete(OverspeedSingleStatActivity.this);

				progressDialog.dismiss();
				if (res == 0) {
					localHandler.obtainMessage(ID_SESSION_RECOVERED)
							.sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Sorting here, on the main thread just before notifying, keeps the adapter from reading the
	 * list while it is being reordered.
	 */
	private void refreshListData() {
		Collections.sort(dataList, new ItemComparator());
		baseAdapter.notifyDataSetChanged();
	}

	private void getServerData() {
		// With no network only a toast appears; no spinner or thread is started.
		if (!ServerProxy.isNetworkConnect(this)) {
			ToastUtil.showMessageShort(this, R.string.network_not_available);
		} else {
			progressDialog.show();

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The fetched list travels with the success message and replaces the old
						// one on the main thread, where refreshListData sorts it.
						localHandler.obtainMessage(ID_PULL_DATA_SUCCESS,
								serverProxy.getOverspeedSingleData(plateNumber)).sendToTarget();
					} catch (SessionObsoleteException e) {
						localHandler.obtainMessage(ID_SESSION_OBSOLETE)
								.sendToTarget();
					} catch (Exception e) {
						// Every failure other than a stale session ends in the same short toast.
						localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION, e)
								.sendToTarget();
					}
				}
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Orders by start time ascending, so 100 against 200 gives -1 and earlier records come first;
	 * comparing rather than subtracting cannot overflow.
	 */
	private class ItemComparator implements Comparator<OverspeedSingleData> {

		@Override
		public int compare(OverspeedSingleData lhs, OverspeedSingleData rhs) {
			return lhs.getStartTime() < rhs.getStartTime() ? -1
					: (lhs.getStartTime() == rhs.getStartTime() ? 0 : 1);
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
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
			// Recycles row views through the ViewHolder tag, so each row inflates stat_listitem
			// only once.
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getBaseContext());
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.stat_listitem, null);
				holder.plateNumberView = (TextView) convertView
						.findViewById(R.id.plate_number);
				holder.countView = (TextView) convertView
						.findViewById(R.id.count);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			OverspeedSingleData data = dataList.get(position);

			// The item layout's plate_number and count views are reused here to show the start
			// time and the duration.
			holder.plateNumberView.setText(DisplayUtil.getFullTimeDesc(data
					.getStartTime()));
			holder.countView.setText(DisplayUtil.getDurationDesc(data
					.getDuration()));

			// Alternates backgrounds by position: row 0 gets car_item_selector_1 and row 1 gets
			// car_item_selector_0.
			if (position % 2 == 1) {
				convertView
						.setBackgroundResource(R.drawable.car_item_selector_0);
			} else {
				convertView
						.setBackgroundResource(R.drawable.car_item_selector_1);
			}

			return convertView;
		}

		class ViewHolder {
			TextView plateNumberView;
			TextView countView;
		}
	}
}
