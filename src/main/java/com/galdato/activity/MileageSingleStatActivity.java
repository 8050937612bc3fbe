/*
 * Shows the mileage records of one vehicle, whose plate number arrives in the starting intent, as
 * a list sorted by ascending time. getServerData fetches on a worker thread and posts the outcome
 * to localHandler as one of four message ids; the handler dismisses the progress dialog, then
 * stores and sorts the list, shows a toast, or starts session recovery. A successful recovery
 * posts ID_SESSION_RECOVERED, which runs getServerData again. The refresh button repeats the fetch
 * and the back button finishes the activity.
 */
package com.galdato.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.galdato.data.statistic.MileageSingleData;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.DisplayUtil;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MileageSingleStatActivity extends Activity {
	
	/**
	 * MileageStatActivity puts the tapped row's plate number under this key.
	 */
	public static final String INTENT_KEY_PLATE_NUMBER = "plate_number";

	private ServerProxy serverProxy;

	private String plateNumber;

	private ProgressDialog progressDialog;

	private Handler localHandler;

	/**
	 * Ids of the messages that worker threads post to localHandler; each fetch or recovery outcome
	 * maps to one of them.
	 */
	private static final int ID_SESSION_OBSOLETE = 1;

	private static final int ID_PULL_DATA_SUCCESS = 2;

	private static final int ID_PULL_DATA_EXCEPTION = 3;

	private static final int ID_SESSION_RECOVERED = 4;

	/**
	 * Replaced as a whole by each success message; null until the first one arrives, and the
	 * adapter reports 0 rows while it is null.
	 */
	private List<MileageSingleData> dataList;

	private BaseAdapter baseAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_mileage_single);

		serverProxy = ServerProxy.getInstance(this);
		plateNumber = getIntent().getStringExtra(INTENT_KEY_PLATE_NUMBER);
		// Without a plate number the activity finishes before the dialog, adapter or handler are
		// created.
		if (plateNumber == null) {
			finish();
			return;
		}

		// Order matters: setActivityView creates the progress dialog and adapter and initHandler
		// creates localHandler, and getServerData uses both.
		setActivityView();
		initHandler();

		getServerData();
	}

	private void setActivityView() {
		initDialog();
		TextView titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(plateNumber + "里程记录");

		ListView listView = (ListView) findViewById(R.id.list_view);
		setListEmptyText(listView);

		baseAdapter = new MyAdapter();
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MileageSingleData item = dataList.get(position);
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
	 * Adds a centred text view to the list's parent and sets it as the empty view, so it shows
	 * while the adapter's count is 0; the parent must be a ViewGroup.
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
					// The object is whatever getMileageSingleData returned, passed unchanged by
					// the worker thread.
					dataList = (List<MileageSingleData>) msg.obj;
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
	 * Shows the spinner again and calls sessionObsolete on a worker thread; a result of 0 posts
	 * ID_SESSION_RECOVERED and the fetch is retried, while any other result, such as 1, closes the
	 * spinner and posts nothing more.
	 */
	private void handleSessionObsolete() {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int res = serverProxy.sessionObsolete(MileageSingleStatActivity.this);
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
		// Sorted in place, so the order persists until the next success message replaces the list.
		Collections.sort(dataList, new ItemComparator());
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
					// The fetch result is attached as the message object for the handler to store.
					localHandler.obtainMessage(ID_PULL_DATA_SUCCESS,
							serverProxy.getMileageSingleData(plateNumber)).sendToTarget();
				} catch (SessionObsoleteException e) {
					localHandler.obtainMessage(ID_SESSION_OBSOLETE)
							.sendToTarget();
				} catch (Exception e) {
					// The exception rides along on the message, but the handler only shows a
					// toast.
					localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION, e)
							.sendToTarget();
				}
			}
		}).start();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is null when onCreate finished early for lack of a plate number.
		if (progressDialog != null) {
			progressDialog.dismiss();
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
			ViewHolder viewHolder;
			// New rows are inflated once and their text views cached in a holder; recycled rows
			// reuse the holder from the tag.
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

			MileageSingleData data = dataList.get(position);
			// The plate number view shows the record's formatted time here, and the count view its
			// mileage description.
			viewHolder.plateNumberView.setText(DisplayUtil.getDisplayTime(data.getTime()));
			viewHolder.countView.setText(data.getMileageDesc());

			// Rows alternate backgrounds: even positions such as 0 get selector_1, odd positions
			// such as 1 get selector_0.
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
	 * Orders records by ascending time using comparisons, not subtraction; for times 5 and 3,
	 * compare returns 1, so the record at 3 is placed first, and equal times return 0.
	 */
	private class ItemComparator implements Comparator<MileageSingleData> {

		@Override
		public int compare(MileageSingleData lhs, MileageSingleData rhs) {
			/*
			 * Ascending by time
			 */
			if (lhs.getTime() < rhs.getTime()) {
				return -1;
			}
			return lhs.getTime() == rhs.getTime() ? 0 : 1;
		}

	}

}
