/*
 * Shows a list of cars fetched from a server, sorted by status and narrowed by the plate text
 * typed into a search box. Fetches run on worker threads, either on demand through getServerData
 * or on a timer in UpdateThread. Each fetch replaces itemDataList and posts a message to
 * localHandler, which runs on the main thread, dismisses the progress dialog and re-sorts,
 * re-filters and redraws. An expired session starts a recovery attempt, after which the update
 * thread is woken to fetch again. Lifecycle callbacks pause, resume and stop that thread, and all
 * setup is skipped when ServerProxy.getInstance returns null.
 */
package com.galdato.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.CarItemData;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.DisplayUtil;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CarListActivity extends Activity {

	/**
	 * Message ids sent from the worker threads to localHandler; handleMessage switches on them.
	 */
	private static final int ID_SESSION_OBSOLETE = 1;
	private static final int ID_PULL_DATA_SUCCESS = 2;
	private static final int ID_PULL_DATA_EXCEPTION = 3;
	private static final int ID_SESSION_RECOVERED = 4;

	private ServerProxy serverProxy;
	private Handler localHandler;
	private MyListAdapter listAdapter;
	private ProgressDialog progressDialog;
	private EditText searchBoxView;

	private ArrayList<CarItemData> filteredDataList;
	private ArrayList<CarItemData> itemDataList;
	/**
	 * Volatile because getUpdateSetting writes it on the main thread while UpdateThread reads it.
	 * It is -1 until the first read, and 0 turns periodic fetching off.
	 */
	private volatile int intervalInMinute = -1;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_list);

		serverProxy = ServerProxy.getInstance(this);
		if (serverProxy != null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			filteredDataList = new ArrayList<CarItemData>();
			itemDataList = new ArrayList<CarItemData>();

			// Order matters: getServerData shows progressDialog and its worker posts to
			// localHandler, so both must exist before initData runs.
			initHandler();
			setActivityView();
			initData();
			activateUpdateThread();
		}
	}

	private void initData() {
		getUpdateSetting();
		getServerData();
	}

	private UpdateThread updateThread;

	private void activateUpdateThread() {
		updateThread = new UpdateThread();
		updateThread.start();
	}

	private void setUpdateTime() {
		String fmtString = getString(R.string.fmt_update_time);
		String timeString = DisplayUtil.getFullTimeDesc(System
				.currentTimeMillis());
		String showString = String.format(fmtString, timeString);
		TextView view = (TextView) findViewById(R.id.time);
		view.setText(showString);
	}

	/**
	 * Sorts the whole list, then rebuilds filteredDataList from the current search text so the
	 * rows still match what is typed.
	 */
	private void refreshListData() {
		String filterString = searchBoxView.getText().toString();
		Collections.sort(itemDataList, new CarComparator());
		performTextFilter(filterString);
		listAdapter.notifyDataSetChanged();
		setUpdateTime();
	}

	private class CarComparator implements Comparator<CarItemData> {

		@Override
		public int compare(CarItemData lhs, CarItemData rhs) {
			// Sorts by descending weight. For example, lhs NORMAL (4) and rhs OFFLINE (2) give 2 -
			// 4 = -2, so lhs comes first; any state not listed gets -1 and sorts last.
			return getWeightByState(rhs.getStatus())
					- getWeightByState(lhs.getStatus());
		}

		// higher weight sorts first
		private int getWeightByState(int state) {
			int weight = -1;
			switch (state) {
			case CarItemData.STATE_NORMAL:
				weight = 4;
				break;
			case CarItemData.STATE_FLAMEOUT:
				weight = 3;
				break;
			case CarItemData.STATE_OFFLINE:
				weight = 2;
				break;
			case CarItemData.STATE_OUTAGE:
				weight = 1;
				break;
			case CarItemData.STATE_NOT_LOCATED:
				weight = 0;
				break;
			}
			return weight;
		}
	}

	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.info_inquring));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
	}

	private void getUpdateSetting() {
		String keyString = getString(R.string.preference_list_refresh_interval);
		// A missing key reads as "-1", which stores the 5-minute default so the preference holds a
		// real value from then on.
		int value = Integer.valueOf(preferences.getString(keyString, "-1"));
		if (value == -1) {
			intervalInMinute = 5; // default to 5 minutes
			preferences.edit().putString(keyString,
					String.valueOf(intervalInMinute)).commit();
		} else {
			intervalInMinute = value;
		}
	}

	private void hideInputMethod() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void initHandler() {
		localHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Every message ends a fetch or a recovery attempt, so the dialog is dismissed
				// before any case runs.
				progressDialog.dismiss();
				switch (msg.what) {
				case ID_SESSION_OBSOLETE:
					handleSessionObsolete();
					break;
				case ID_PULL_DATA_SUCCESS:
					refreshListData();
					break;
				case ID_PULL_DATA_EXCEPTION:
					ToastUtil.showMessageShort(CarListActivity.this,
							R.string.toast_pull_data_exception);
					break;
				// Wakes the update thread early so it fetches now instead of after a full
				// interval; it still skips the fetch if paused or if the interval is 0.
				case ID_SESSION_RECOVERED:
					LogUtil.serviceLog("Session recoverd");
					updateThread.notifyUpdate();
					break;
				}
			}
		};
	}

	private void handleSessionObsolete() {
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				// Only a result of 0 posts a message; any other result leaves the list as it was.
				int res = serverProxy.sessionObsolete(CarListActivity.this);
				progressDialog.dismiss();
				if (res == 0) {
					// recovered
					localHandler.obtainMessage(ID_SESSION_RECOVERED)
							.sendToTarget();
				}
			}
		}).start();
	}

	private void getServerData() {
		// first check if there is network available
		if (!ServerProxy.isNetworkConnect(this)) {
			ToastUtil.showMessageShort(this, R.string.network_not_available);
		} else {
			progressDialog.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						// Replaces the list reference rather than filling it; the rows only change
						// once the main thread handles the message and re-filters.
						itemDataList = serverProxy.getCarList();
						localHandler.obtainMessage(ID_PULL_DATA_SUCCESS)
								.sendToTarget();
					} catch (SessionObsoleteException e) {
						localHandler.obtainMessage(ID_SESSION_OBSOLETE)
								.sendToTarget();
					} catch (Exception e) {
						// The exception rides along as msg.obj, but the handler only shows a
						// toast.
						localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION, e)
								.sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * Adds the text view to the list's parent so ListView shows it in place of the rows whenever
	 * getCount is 0.
	 */
	private void setListEmptyText(ListView listView) {
		TextView emptyView = new TextView(this);
		emptyView.setTextSize(18.0f);
		emptyView.setText(R.string.no_result_showed);
		emptyView.setGravity(Gravity.CENTER);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		ViewGroup viewGroup = (ViewGroup) listView.getParent();
		viewGroup.addView(emptyView, params);
		listView.setEmptyView(emptyView);
	}

	private void setActivityView() {
		initDialog();

		listAdapter = new MyListAdapter();
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(listAdapter);
		setListEmptyText(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				launchCarDetailInfo(position);
			}
		});

		View freshView = findViewById(R.id.refresh);
		freshView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getServerData();
			}
		});

		setSearchBox();
		hideInputMethod();
	}

	private void launchCarDetailInfo(int position) {
		// Position indexes filteredDataList, the same list the adapter draws from, so it matches
		// the tapped row.
		CarItemData itemData = filteredDataList.get(position);
		if (itemData.getStatus() == CarItemData.STATE_NOT_CONNECT) {
			ToastUtil.showMessageShort(this, "该车辆未上线, 没有数据");
		} else {
			Intent intent = new Intent(this, CarDetailActivity.class);
			intent.setAction(CarDetailActivity.INTENT_ACTION_VIEW_ITEM_DETAIL);
			intent.putExtra(CarDetailActivity.INTENT_KEY_ITEM_DATA, itemData);
			startActivity(intent);
		}
	}

	private void setSearchBox() {
		searchBoxView = (EditText) findViewById(R.id.search_edit);
		searchBoxView.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters on every keystroke against the last fetched list, which is already
				// sorted, so the order stays the same.
				String filterString = s.toString();
				performTextFilter(filterString);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void performTextFilter(String filterString) {
		if (filterString != null) {
			// The upper-cased query is matched as a substring of the plate as stored; for example,
			// typing "ab1" searches for "AB1". An empty query matches every item.
			String s = filterString.toUpperCase();
			filteredDataList.clear();
			for (CarItemData itemData : itemDataList) {
				if (itemData.getPlateNumber().contains(s)) {
					filteredDataList.add(itemData);
				}
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Same guard as onCreate, since every field stays null when no proxy was obtained.
		if (serverProxy == null) {
			return;
		}
		// The thread keeps waking while paused but skips the fetch until onResume clears the flag.
		updateThread.pauseUpdate();
		hideSearchBoxInputMethod();
	}

	private void hideSearchBoxInputMethod() {
		InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imManager.hideSoftInputFromWindow(searchBoxView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (serverProxy == null) {
			return;
		}
		progressDialog.dismiss();
		// kill clears the flag and wakes the thread, which then exits without fetching.
		updateThread.kill();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (serverProxy == null) {
			return;
		}
		// Re-read the interval. A changed one wakes the thread, which refreshes and then waits
		// the new interval.
		int lastInterval = intervalInMinute;
		getUpdateSetting();
		updateThread.resumeUpdate();
		if (intervalInMinute != lastInterval) {
			updateThread.notifyUpdate();
		}
	}

	private class UpdateThread extends Thread {

		private volatile boolean alive = true;
		private volatile boolean isPaused = false;
		int tickCount = 0;
		int execCount = 0;

		/**
		 * Each pass waits one interval, for example 5 minutes is 300000 ms, or less if
		 * notifyUpdate wakes it. With an interval of 0, wait(0) blocks until notified. After
		 * waking, the thread re-checks alive before fetching.
		 */
		public void run() {
			while (alive) {
				try {
					synchronized (this) {
						wait(intervalInMinute * 60 * 1000);
					}
					if (alive) {
						tickCount++;
						LogUtil.serviceLog("UpdateThread tickCount = "
								+ tickCount + "");
						// Paused or interval 0 counts a tick but fetches nothing.
						if (!isPaused && intervalInMinute != 0) {
							execCount++;
							LogUtil.serviceLog("UpdateThread execCount = "
									+ execCount + "");
							itemDataList = serverProxy.getCarList();
							localHandler.obtainMessage(ID_PULL_DATA_SUCCESS)
									.sendToTarget();
						}
					} else {
						break;
					}
				} catch (SessionObsoleteException e) {
					localHandler.obtainMessage(ID_SESSION_OBSOLETE)
							.sendToTarget();
				} catch (Exception e) {
				}
			}
			LogUtil.serviceLog("UpdateThread has stoped normally");
		}

		public void notifyUpdate() {
			synchronized (this) {
				notify();
			}
		}

		public void pauseUpdate() {
			isPaused = true;
		}

		public void resumeUpdate() {
			isPaused = false;
		}

		/**
		 * The flag is cleared before notifying so the woken thread sees it and breaks out instead
		 * of fetching.
		 */
		public void kill() {
			alive = false;
			notifyUpdate();
		}
	}

	private class MyListAdapter extends BaseAdapter {

		public int getCount() {
			return filteredDataList.size();
		}

		/**
		 * Rows are read from filteredDataList by position in getView and launchCarDetailInfo, not
		 * through this method.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView plateNumber;
			TextView statusView;
		}

		/**
		 * Recycles convertView and keeps its child views in a ViewHolder tag, so findViewById runs
		 * only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CarListActivity.this)
						.inflate(R.layout.car_list_item, null);
				holder.plateNumber = (TextView) convertView
						.findViewById(R.id.plate_number);// plate number
				holder.statusView = (TextView) convertView
						.findViewById(R.id.car_status);// status
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CarItemData itemData = filteredDataList.get(position);
			holder.plateNumber.setText(itemData.getPlateNumber());
			holder.statusView.setText(itemData.getStringResByStatus());
			holder.statusView.setTextColor((getResources()
					.getColor(itemData.getColorResByStatus())));
			// Odd rows get selector_0 and even rows get selector_1. It is set on every bind so a
			// recycled row never keeps its old background.
			if (position % 2 == 1) {
				convertView
						.setBackgroundResource(R.drawable.car_item_selector_0);
			} else {
				convertView
						.setBackgroundResource(R.drawable.car_item_selector_1);
			}
			return convertView;
		}
	}
}
