/*
 * Lists the total mileage of each vehicle, sorted from highest to lowest, and opens
 * MileageSingleStatActivity with a row's plate number when that row is tapped. getServerData
 * fetches on a worker thread and posts one of four message ids to localHandler, which dismisses
 * the progress dialog and then stores and sorts the list, shows a toast, or starts session
 * recovery. A successful recovery posts ID_SESSION_RECOVERED, which runs the fetch again; the
 * refresh button repeats it and the back button finishes.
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
import com.galdato.data.statistic.MileageData;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MileageStatActivity extends Activity {
	private ServerProxy serverProxy;

	private ProgressDialog progressDialog;

	private Handler localHandler;

	/**
	 * Ids of the messages that worker threads post to localHandler, one per fetch or recovery
	 * outcome.
	 */
	private static final int ID_SESSION_OBSOLETE = 1;

	private static final int ID_PULL_DATA_SUCCESS = 2;

	private static final int ID_PULL_DATA_EXCEPTION = 3;

	private static final int ID_SESSION_RECOVERED = 4;

	/**
	 * Null until the first success message; the adapter shows 0 rows while it is null.
	 */
	private List<MileageData> dataList;

	private BaseAdapter baseAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_mileage_all);

		serverProxy = ServerProxy.getInstance(this);
		// setActivityView creates the dialog and adapter and initHandler the handler, and
		// getServerData needs both, so this order must be kept.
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
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row position indexes dataList directly, because the adapter draws dataList
				// in its sorted order.
				MileageData item = dataList.get(position);
				launchSingleStatActivity(item.getPlateNumber());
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

	/**
	 * Passes the plate under the key the single-vehicle screen reads; that screen finishes at once
	 * if the extra is missing.
	 */
	private void launchSingleStatActivity(String plateNumber) {
		Intent intent = new Intent(MileageStatActivity.this,
				MileageSingleStatActivity.class);
		intent.putExtra(MileageSingleStatActivity.INTENT_KEY_PLATE_NUMBER,
				plateNumber);
		startActivity(intent);
	}

	/**
	 * Adds a centred text view to the list's parent and makes it the empty view, shown while the
	 * adapter's count is 0.
	 */
	private void setListEmptyText(ListView listView) {
		TextView tv = new TextView(this);
		tv.setTextSize(18);
		tv.setText(R.string.no_result_showed);
		tv.setGravity(Gravity.CENTER);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		ViewGroup vp = (ViewGroup) listView.getParent();
		vp.addView(tv, lp);
		listView.setEmptyView(tv);
	}

	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.info_inquring));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner stays until a handler message or the recovery thread
		// dismisses it.
		progressDialog.setCancelable(false);
	}

	private void initHandler() {
		localHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dismissed first for every message id, so each outcome ends the spinner.
				progressDialog.dismiss();
				switch (msg.what) {
				case ID_SESSION_OBSOLETE:
					handleSessionObsolete();
					break;
				case ID_PULL_DATA_SUCCESS:
					// The object is whatever getMileageData returned, passed unchanged by the
					// worker thread.
					dataList = (List<MileageData>) msg.obj;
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
	 * Shows the spinner and calls sessionObsolete on a worker thread; a result of 0 posts
	 * ID_SESSION_RECOVERED, which retries the fetch, and any other result only closes the spinner.
	 */
	private void handleSessionObsolete() {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int res = serverProxy.sessionObsolete(MileageStatActivity.this);
				progressDialog.dismiss();
				if (res == 0) {
					localHandler.obtainMessage(ID_SESSION_RECOVERED).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Sorts in place the list that the success message brought, then redraws the rows.
	 */
	private void refreshListData() {
		// Sorted in place, then the adapter is told to redraw every row from the new order.
		Collections.sort(dataList, new MileComparator());
		baseAdapter.notifyDataSetChanged();
	}

	private void getServerData() {
		// Checked before the spinner is shown; when offline only a toast appears and no thread
		// starts.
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
							serverProxy.getMileageData()).sendToTarget();
				} catch (SessionObsoleteException e) {
					localHandler.obtainMessage(ID_SESSION_OBSOLETE)
							.sendToTarget();
				} catch (Exception e) {
					localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION, e)
							.sendToTarget();
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is always set here, since onCreate has no early return before initDialog.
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
			ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getBaseContext());
				viewHolder = new ViewHolder();

				convertView = inflater.inflate(R.layout.stat_listitem, null);
				viewHolder.plateNumberView = (TextView) convertView
						.findViewById(R.id.plate_number);
				viewHolder.countView = (TextView) convertView
						.findViewById(R.id.count);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			MileageData data = dataList.get(position);
			// Shows the plate number and the mileage description of the record at this position.
			viewHolder.plateNumberView.setText(data.getPlateNumber());
			viewHolder.countView.setText(data.getMileageDesc());

			// Rows alternate backgrounds: even positions such as 0 get selector_1, odd positions
			// get selector_0.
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

	/**
	 * Orders records by descending mileage by negating the difference; for 120 and 80, compare
	 * returns -(120 - 80) = -40, so 120 is placed first.
	 */
	private class MileComparator implements Comparator<MileageData> {
		@Override
		public int compare(MileageData lhs, MileageData rhs) {
			/*
			 * Descending by mileage
			 */
			return -(lhs.getMileage() - rhs.getMileage());
		}

	}

}
