/*
 * Shows the user's inspection history, each row with its full send time and whether it was
 * answered, sorted by send time. getServerData checks connectivity, then fetches on a background
 * thread and posts the result to localHandler. The handler always dismisses progressDialog first,
 * then stores the list, shows a failure toast or starts session recovery. A recovered session
 * triggers a fresh fetch; a failed recovery posts nothing, so the screen stays as it was. The
 * dialog and handler are built in onCreate before the first fetch, which uses both.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.InspectHistoryData;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.DisplayUtil;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InspectHistoryActivity extends Activity {
	
	private static final int ID_PULL_DATA_SUCCESS = 2;
	private static final int ID_PULL_DATA_EXCEPTION = 3;
	private static final int ID_SESSION_RECOVERED = 4;
	private static final int ID_SESSION_OBSOLETE = 1;
	
	private ProgressDialog progressDialog;
	private ServerProxy serverProxy;
	private BaseAdapter listAdapter;
	/**
	 * Null until the first successful fetch; the adapter reports 0 rows, and so the empty view,
	 * while it is null.
	 */
	private ArrayList<InspectHistoryData> dataList;
	private Handler localHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inspect_history_list);
		serverProxy = ServerProxy.getInstance(this);
		setActivityView();
		initHandler();
		getServerData();
	}
	
	/**
	 * The empty text fills the ListView's parent and is shown whenever the adapter count is 0.
	 */
	private void setListEmptyText(ListView listView) {
		TextView emptyView = new TextView(this);
		emptyView.setTextSize(18);
		emptyView.setText(R.string.no_result_showed);
		emptyView.setGravity(Gravity.CENTER);
		
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT
				, LayoutParams.FILL_PARENT);
		ViewGroup viewGroup = (ViewGroup) listView.getParent();
		viewGroup.addView(emptyView, params);
		
		listView.setEmptyView(emptyView);
	}
	
	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		// The message is set once here, since this screen only ever shows the spinner for loading.
		progressDialog.setMessage(getString(R.string.info_inquring));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
	}
	
	private void initHandler() {
		
		localHandler = new Handler(){
			public void handleMessage(Message msg) {
				// Dismissed for every message, so any branch that needs the spinner again shows it
				// itself, as handleSessionObsolete and getServerData do.
				progressDialog.dismiss();
				switch (msg.what) {
				case ID_SESSION_OBSOLETE:
					handleSessionObsolete();
					break;
				case ID_PULL_DATA_SUCCESS:
					dataList = (ArrayList<InspectHistoryData>) msg.obj;
					refreshListData();
					break;
				case ID_PULL_DATA_EXCEPTION:
					ToastUtil.showMessageShort(
							InspectHistoryActivity.this
							, R.string.toast_pull_data_exception);
					break;
				case ID_SESSION_RECOVERED:
					// Recovery only ever refetches the history, since no other request is retried
					// on this screen.
					LogUtil.serviceLog("Session recoverd");
					getServerData();
					break;
				}
			}
		};
	}

	private void refreshListData() {
		Collections.sort(dataList, new InspectComparator());
		listAdapter.notifyDataSetChanged();
	}
	
	private void handleSessionObsolete() {
		// When sessionObsolete returns non-zero, no message is posted and the screen shows no
		// further feedback.
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				int res = serverProxy.sessionObsolete(InspectHistoryActivity.this);
				progressDialog.dismiss();
				if (res == 0) {
					localHandler.obtainMessage(ID_SESSION_RECOVERED).sendToTarget();
				}
			}
		}).start();
		
	}

	private void getServerData() {
		// Without a network connection only a toast is shown; no thread starts and the spinner
		// stays hidden.
		if (!ServerProxy.isNetworkConnect(InspectHistoryActivity.this)) {
			ToastUtil.showMessageShort(InspectHistoryActivity.this, R.string.network_not_available);
		} else {
			progressDialog.show();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						localHandler.obtainMessage(ID_PULL_DATA_SUCCESS,
								serverProxy.getInspectHistory()).sendToTarget();
					} catch (SessionObsoleteException e) {
						localHandler.obtainMessage(ID_SESSION_OBSOLETE).sendToTarget();
					} catch (Exception e) {
						// The exception travels as msg.obj, but the handler shows the same toast
						// regardless of it.
						localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION, e).sendToTarget();
					}
				}
			}).start();
		}
	}

	private void setActivityView() {
		initDialog();
		ListView listView = (ListView) findViewById(R.id.list_view);
		setListEmptyText(listView);
		listAdapter = new MyAdapter();
		listView.setAdapter(listAdapter);
		View backView = findViewById(R.id.back);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes this screen and returns to the activity that started it.
				InspectHistoryActivity.this.finish();
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog window does not outlive the activity.
		progressDialog.dismiss();
	}
	
	/**
	 * Ascending by getSendTime, oldest entry first; equal times return 0.
	 */
	private class InspectComparator implements Comparator<InspectHistoryData> {

		@Override
		public int compare(InspectHistoryData lhs, InspectHistoryData rhs) {
			// compared without subtraction so large time gaps cannot overflow int
			return lhs.getSendTime() < rhs.getSendTime() ? -1
					: (lhs.getSendTime() == rhs.getSendTime() ? 0 : 1);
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
			ViewHolder holder;
			// Rows are inflated once and their TextViews cached in a ViewHolder tag; recycled rows
			// only rebind the text.
			if (convertView == null) {
				LayoutInflater inflater = 
						LayoutInflater.from(getBaseContext());
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.inspect_history_listitem, null);
				holder.inspectTimeView = (TextView) 
						convertView.findViewById(R.id.inspect_time);
				holder.isAckedView = (TextView)
						convertView.findViewById(R.id.is_acked);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			InspectHistoryData data = dataList.get(position);
			holder.inspectTimeView.setText(
					DisplayUtil.getFullTimeDesc(data.getSendTime()));
			// The second field shows one of two fixed labels chosen by isAcked.
			holder.isAckedView.setText(getAckStateString(data.isAcked()));
			// Alternates backgrounds: position 0 gets selector_1, position 1 selector_0.
			if (position % 2 == 1) {
				convertView.setBackgroundResource(
						R.drawable.car_item_selector_0);
			} else {
				convertView.setBackgroundResource(
						R.drawable.car_item_selector_1);
			}
			return convertView;
		}
		
		private String getAckStateString(boolean acked) {
			return acked ? "已应答" : "未应答";
		}
		
		class ViewHolder {
			TextView inspectTimeView;
			TextView isAckedView;
		}
	}
		
}
