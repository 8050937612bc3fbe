/*
 * Shows per-vehicle overspeed counts from the server in a list ordered from most to fewest, and
 * opens a per-vehicle detail screen when a row is tapped. onCreate builds the views and progress
 * dialog, then the Handler, then starts the first fetch. getServerData runs the request on a new
 * thread and reports back through localHandler with one of the ID_ message codes, which the
 * handler turns into a list refresh, an error toast or a session-recovery attempt. A successful
 * recovery posts ID_SESSION_RECOVERED, which starts the fetch again. dataList is replaced only
 * inside handleMessage and is read by the adapter, the comparator and the click listener.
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.statistic.OverspeedData;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 获取超速统计数据的界面Activity
 * 
 */

public class OverspeedStatActivity extends Activity {

	/**
	 * Message codes carried in msg.what from the worker threads to localHandler; each one selects
	 * a branch of handleMessage.
	 */
	private static final int ID_SESSION_OBSOLETE = 1;

	private static final int ID_PULL_DATA_SUCCESS = 2;

	private static final int ID_PULL_DATA_EXCEPTION = 3;

	private static final int ID_SESSION_RECOVERED = 4;

	private ServerProxy serverProxy;

	/**
	 * Null until the first successful fetch; the adapter reports zero rows while it is null, so
	 * the empty view shows instead.
	 */
	private List<OverspeedData> dataList;

	private BaseAdapter baseAdapter;

	private ProgressDialog progressDialog;

	private Handler localHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stat_overspeed_all);

		serverProxy = ServerProxy.getInstance(this);

		setActivityView();

		initHandler();

		getServerData();
	}

	private void setActivityView() {
		initDialog();

		ListView listView = (ListView) findViewById(R.id.list_view);

		setListEmptyText(listView);

		baseAdapter = new MyAdapter();

		listView.setAdapter(baseAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes dataList directly because getItem returns null;
				// refreshListData sorts in place before redrawing, so row order and list order
				// agree.
				launchSingleStatActivity(dataList.get(position));
			}
		});

		View refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A refresh goes through the same network check and background fetch as the first
				// load.
				getServerData();
			}
		});

		View backView = findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void launchSingleStatActivity(OverspeedData data) {
		String plateNumber = data.getPlateNumber();

		Intent intent = new Intent(this, OverspeedSingleStatActivity.class);
		intent.putExtra(OverspeedSingleStatActivity.INTENT_KEY_PLATE_NUMBER, plateNumber);

		startActivity(intent);
	}

	/**
	 * Adds a centered text view to the list's parent and registers it as the empty view, so
	 * ListView shows it whenever getCount is zero, including before the first fetch ends.
	 */
	private void setListEmptyText(ListView listView) {
		TextView emptyView = new TextView(this);
		emptyView.setTextSize(18);
		emptyView.setText(R.string.no_result_showed);
		emptyView.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ViewGroup vGroup = (ViewGroup) listView.getParent();
		vGroup.addView(emptyView, params);
		listView.setEmptyView(emptyView);
	}

	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.info_inquring));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner stays until a handler branch or onDestroy dismisses it.
		progressDialog.setCancelable(false);
	}

	private void initHandler() {
		// A no-argument Handler binds to the looper of the thread that creates it, here the UI
		// thread in onCreate, so handleMessage may update views and dataList.
		localHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dismissed first for every message code; the branches that start new work show it
				// again themselves.
				progressDialog.dismiss();
				switch (msg.what) {
				case ID_SESSION_OBSOLETE:
					handleSessionObsolete();
					break;
				case ID_PULL_DATA_SUCCESS:
					// Unchecked cast of whatever getOverspeedData returned for this message.
					dataList = (List<OverspeedData>) msg.obj;
					refreshListData();
					break;
				case ID_PULL_DATA_EXCEPTION:
					ToastUtil.showMessageShort(getBaseContext(),
							R.string.toast_pull_data_exception);
					break;
				case ID_SESSION_RECOVERED:
					LogUtil.serviceLog("Session recoverd");
					getServerData();
					break;
				}
			}
		};
	}

	/**
	 * Shows the spinner and calls sessionObsolete off the UI thread; only a result of 0 posts
	 * ID_SESSION_RECOVERED and refetches, while any other result sends no message and the list
	 * keeps its previous data.
	 */
	private void handleSessionObsolete() {
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				int res = serverProxy.sessionObsolete(OverspeedStatActivity.this);
				progressDialog.dismiss();
				// 0 means the session was recovered
				if (res == 0) {
					localHandler.obtainMessage(ID_SESSION_RECOVERED)
							.sendToTarget();
				}
			}
		}).start();
	}

	private void refreshListData() {
		// In-place sort by descending count before the adapter redraws.
		Collections.sort(dataList, new OverspeedComparator());
		baseAdapter.notifyDataSetChanged();
	}

	/**
	 * With no network connection it only shows a toast; no thread starts and the dialog stays
	 * hidden.
	 */
	private void getServerData() {
		if (!ServerProxy.isNetworkConnect(this)) {
			ToastUtil.showMessageShort(this, R.string.network_not_available);
			return;
		}

		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					localHandler.obtainMessage(ID_PULL_DATA_SUCCESS,
							serverProxy.getOverspeedData()).sendToTarget();
				} catch (SessionObsoleteException e) {
					localHandler.obtainMessage(ID_SESSION_OBSOLETE)
							.sendToTarget();
				} catch (Exception e) {
					// Every other failure, runtime exceptions included, ends in a toast; the
					// exception rides in msg.obj but the handler does not read it.
					localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION, e)
							.sendToTarget();
				}

			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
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
			ViewHolder holder;
			// Inflates the row only when no recycled view is supplied; the ViewHolder kept as the
			// tag saves the findViewById lookups on reuse.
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

			OverspeedData data = dataList.get(position);
			holder.plateNumberView.setText(data.getPlateNumber());
			// The count is shown with a fixed text suffix.
			holder.countView.setText(data.getCount() + "次");

			// Odd positions get car_item_selector_0 and even ones car_item_selector_1, so row 0
			// uses selector_1 and rows alternate.
			if (position % 2 == 1) {
				convertView.setBackgroundResource(R.drawable.car_item_selector_0);
			} else {
				convertView.setBackgroundResource(R.drawable.car_item_selector_1);
			}

			return convertView;

		}

		class ViewHolder {
			TextView plateNumberView;

			TextView countView;
		}
	}

	private class OverspeedComparator implements Comparator<OverspeedData> {
		@Override
		public int compare(OverspeedData lhs, OverspeedData rhs) {
			// Negating the difference puts larger counts first: counts 3 and 7 give -(3-7)=4, so
			// the row with 7 sorts ahead of the row with 3.
			return -(lhs.getCount() - rhs.getCount());
		}

	}
}
