/*
 * Shows the pending inspection list fetched from the server, sorted by send time, and lets the
 * user answer an item through a popup. Every server call runs on a new background thread and
 * reports back through localHandler, which runs on the UI thread and dismisses progressDialog,
 * stores dataList or shows a toast. When a call throws SessionObsoleteException, the session is
 * renewed through serverProxy. After that, either the interrupted answer is sent again or the list
 * is fetched again. onCreate must build the dialog and handler before the first fetch, since the
 * fetch shows the dialog and its thread posts to the handler.
 */
package com.galdato.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.InspectData;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.DisplayUtil;
import com.galdato.util.ToastUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InspectActivity extends Activity {
	
	/**
	 * Message codes posted by the worker threads to localHandler; each value selects one branch of
	 * handleMessage.
	 */
	private static final int ID_PULL_DATA_SUCCESS = 2;
	private static final int ID_PULL_DATA_EXCEPTION = 3;
	private static final int ID_SESSION_RECOVERED = 4;
	private static final int ID_SESSION_OBSOLETE = 1;
	
	private static final int ID_ACK_FAILED = 5;
	private static final int ID_ACK_SUCCESS = 6;
	
	private ProgressDialog progressDialog;
	private ServerProxy serverProxy;
	private BaseAdapter listAdapter;
	/**
	 * Null until the first successful fetch, then replaced on each fetch and sorted in place, so
	 * adapter positions and click positions index the same order.
	 */
	private List<InspectData> dataList;
	private Handler localHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inspect_list);
		serverProxy = ServerProxy.getInstance(this);
		// setActivityView creates progressDialog and initHandler creates localHandler; both must
		// exist before getServerData, which shows the dialog and starts a thread that posts to the
		// handler.
		setActivityView();
		initHandler();
		getServerData();
	}
	
	private void initHandler() {

		// Created on the UI thread in onCreate, so handleMessage runs there and may touch views
		// and dataList, while the worker threads only post messages.
		localHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ID_SESSION_OBSOLETE:
					// msg.obj is the Runnable to retry: null when a list fetch lost its session,
					// the submitting Runnable when an answer did.
					handleSessionObsolete((Runnable) msg.obj);
					break;
				case ID_PULL_DATA_SUCCESS:
					progressDialog.dismiss();
					dataList = (List<InspectData>) msg.obj;
					refreshListData();
					break;
				case ID_PULL_DATA_EXCEPTION:
					progressDialog.dismiss();
					ToastUtil.showMessageShort(InspectActivity.this, R.string.toast_pull_data_exception);
					break;
				case ID_SESSION_RECOVERED:
					// an interrupted answer is sent again, otherwise the list is fetched again
					if (msg.obj != null) {
						progressDialog.show();
						new Thread((Runnable) msg.obj).start();
					} else {
						progressDialog.dismiss();
						getServerData();
					}
					break;
				case ID_ACK_SUCCESS:
					progressDialog.dismiss();
					ToastUtil.showMessageShort(InspectActivity.this, "应答成功");
					// Reload so the list reflects the item just answered.
					getServerData();
					break;
				case ID_ACK_FAILED:
					progressDialog.dismiss();
					ToastUtil.showMessageShort(InspectActivity.this, "应答失败, 请重试");
					break;
				}
			}
		};
	}

	private void refreshListData() {
		// Sorting comes before notifyDataSetChanged so rows are drawn in ascending send-time
		// order, oldest first.
		Collections.sort(dataList, new InspectComparator());
		listAdapter.notifyDataSetChanged();
	}
	
	private void handleSessionObsolete(final Runnable retry) {
		new Thread(new Runnable() {
			public void run() {
				// A result of 0 means the session was renewed; any other value ends in the generic
				// fetch-failure toast, even when an answer was being sent.
				int res = serverProxy.sessionObsolete(InspectActivity.this);
				progressDialog.dismiss();
				if (res == 0) {
					localHandler.obtainMessage(ID_SESSION_RECOVERED, retry).sendToTarget();
				} else {
					localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION).sendToTarget();
				}
			}
		}).start();
		
	}
	
	private void getServerData() {
		progressDialog.setMessage(getString(R.string.info_inquring));
		progressDialog.show();
		// Exactly one of the success, session-obsolete or failure messages is posted per call; the
		// fetched list travels as msg.obj.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					localHandler.obtainMessage(ID_PULL_DATA_SUCCESS,
							serverProxy.getInspectDataList()).sendToTarget();
				} catch (SessionObsoleteException e) {
					// No retry Runnable is attached, so after recovery the handler takes its null
					// branch and fetches the list again.
					localHandler.obtainMessage(ID_SESSION_OBSOLETE).sendToTarget();
				} catch (Exception e) {
					localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION).sendToTarget();
				}
			}
		}).start();
	}

	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
	}

	private void setActivityView() {
		initDialog();
		ListView listView = (ListView) findViewById(R.id.list_view);
		listAdapter = new MyAdapter();
		setListEmptyText(listView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes dataList in its sorted order, which is the order the adapter
				// drew the rows in.
				showAckPopup(dataList.get(position));
			}
		});
		View refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getServerData();
			}
		});
		View historyView = findViewById(R.id.inspect_history);
		historyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchHistoryActivity();
			}
		});
	}
	
	private void launchHistoryActivity() {
		Intent intent = new Intent(this, InspectHistoryActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The empty view is added to the ListView's parent, filling it, and the ListView shows it
	 * whenever the adapter count is 0, for example before the first fetch.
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
	
	private void showAckPopup(final InspectData data) {
		if (data == null) {
			return;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.inspect_ack_popup, null); 
		AlertDialog.Builder builder = new Builder(this);
		final AlertDialog dialog = builder.create();
		// The placeholder EditText lets the alert window take soft keyboard input for the answer
		// field; the inflated layout replaces the window content only after show(), once that
		// content exists.
		dialog.setView(new EditText(this));
		dialog.setCancelable(false); 
		dialog.show();
		dialog.getWindow().setContentView(view);
		
		TextView questionView = (TextView) view.findViewById(R.id.content);
		final TextView answerView = (TextView) view.findViewById(R.id.answer);
		View okView = view.findViewById(R.id.btn_1);
		View cancelView = view.findViewById(R.id.btn_2);
		questionView.setText(data.getContent());
		
		okView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String ackString = answerView.getText().toString();
				// An empty answer keeps the popup open with a toast; only a non-empty answer
				// closes it and is submitted.
				if (ackString.length() == 0) {
					ToastUtil.showMessageShort(getBaseContext(), "回复内容不能为空");
				} else {
					dialog.dismiss();
					answerInspection(data, ackString);
				}
			}
		});
		
		cancelView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel closes the popup without contacting the server.
				dialog.dismiss();
			}
		});
	}
	
	private void answerInspection(final InspectData data, final String ackString) {
		progressDialog.setMessage("正在向服务器提交数据");
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					serverProxy.ackInspection(data.getId(), ackString);
					localHandler.obtainMessage(ID_ACK_SUCCESS).sendToTarget();
				} catch (SessionObsoleteException e) {
					// this is the submitting Runnable itself, so after the session is renewed the
					// handler restarts it with the same item id and answer.
					localHandler.obtainMessage(ID_SESSION_OBSOLETE, this).sendToTarget();
				} catch (Exception e) {
					localHandler.obtainMessage(ID_ACK_FAILED).sendToTarget();
				}
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog window does not outlive the activity.
		progressDialog.dismiss();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Orders by getSendTime ascending; equal times return 0, and since Collections.sort is stable
	 * such items keep their relative order.
	 */
	private class InspectComparator implements Comparator<InspectData> {

		@Override
		public int compare(InspectData lhs, InspectData rhs) {
			// compared without subtraction so large time gaps cannot overflow int
			return lhs.getSendTime() < rhs.getSendTime() ? -1
					: (lhs.getSendTime() == rhs.getSendTime() ? 0 : 1);
		}
	}
	
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 while dataList is null, which makes the ListView show the empty view
			// instead of calling getView.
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
			// reuse the holder and only rebind the text.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.inspect_listitem, null);
				holder.content = (TextView) convertView.findViewById(R.id.inspect_content);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			InspectData data = dataList.get(position);
			holder.content.setText(data.getContent());
			holder.time.setText(DisplayUtil.getDisplayTime(data.getSendTime()));
			
			// Alternates row backgrounds: position 0 gets selector_1, position 1 selector_0,
			// position 2 selector_1 again.
			if (position % 2 == 1) {
				convertView.setBackgroundResource(R.drawable.car_item_selector_0);
			} else {
				convertView.setBackgroundResource(R.drawable.car_item_selector_1);
			}
			return convertView;
		}
		
		private class ViewHolder {
			TextView content;
			TextView time;
		}
	}
		
}
