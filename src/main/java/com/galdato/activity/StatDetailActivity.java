/*
 * Lists the cars of one statistics category from the shared CarMonitorDataPool, filters them by
 * plate number and opens a car's detail screen. A refresh runs getStatData on a worker thread,
 * which stores the new list and type in the pool and posts a result code to localHandler. On the
 * UI thread the handler dismisses the spinner, then redraws the list, reports an error or starts
 * session recovery. Recovery calls the proxy on another thread, and a zero result posts
 * ID_SESSION_RECOVERED, which fetches the data again. itemDataList holds the full list and
 * filteredDataList the visible subset, which both the adapter and click handling index into.
 */
package com.galdato.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.CarItemData;
import com.galdato.data.CarMonitorDataPool;
import com.galdato.data.StatItemData;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.ToastUtil;

import java.util.ArrayList;

public class StatDetailActivity extends Activity {
  /**
   * Message codes posted from worker threads to localHandler; each one selects a branch in
   * handleMessage.
   */
  private static final int ID_GET_DATA_SUCCESS = 0;
  private static final int ID_SESSION_OBSOLETE = 1;
  private static final int ID_PULL_DATA_EXCEPTION = 2;
  private static final int ID_SESSION_RECOVERED = 3;

  private Handler localHandler;
  private ProgressDialog progressDialog;
  private CarMonitorDataPool pool;
  private ArrayList<StatItemData> itemDataList;
  private ArrayList<StatItemData> filteredDataList;
  private MyAdapter listAdapter;
  private EditText searchBoxView;
  private ServerProxy serverProxy;
  /**
   * Category code read from the pool; -1 means no category is stored, and setActivityView then
   * closes the screen.
   */
  private int statType;

  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.stat_detail_view);
	serverProxy = ServerProxy.getInstance(this);
	// With no proxy nothing is set up, and the screen keeps only its bare layout.
	if (serverProxy != null) {
	  pool = CarMonitorDataPool.getInstance(this);
	  filteredDataList = new ArrayList<StatItemData>();
	  initData();
	  initHandler();
	  setActivityView();
	}
  }

  private void initHandler() {
	localHandler = new Handler() {
	  public void handleMessage(Message msg) {
		// Every result code dismisses the spinner first, because each one is posted after a
		// request that showed it.
		progressDialog.dismiss();
		switch (msg.what) {
		case ID_GET_DATA_SUCCESS: {
		  refreshListData();
		  break;
		}
		case ID_SESSION_OBSOLETE: {
		  handleSessionObsolete();
		  break;
		}
		case ID_PULL_DATA_EXCEPTION: {
		  ToastUtil.showMessageShort(getBaseContext(), "获取数据失败，请稍后再试");
		  break;
		}
		case ID_SESSION_RECOVERED: {
		  // After the session is recovered, the last requested category is fetched again, which
		  // shows the spinner once more.
		  getStatData(statType);
		  break;
		}
		default:
		  break;
		}
	  }

	};
  }

  private void initDialog() {
	progressDialog = new ProgressDialog(this);
	progressDialog.setMessage(getString(R.string.info_inquring));
	progressDialog.setIndeterminate(true);
	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	progressDialog.setCancelable(false);
  }

  private void initData() {
	itemDataList = pool.getStatItemList();
	statType = pool.getStatType();
  }

  private void handleSessionObsolete() {
	progressDialog.show();
	new Thread(new Runnable() {
	  public void run() {
		int res = serverProxy.sessionObsolete(getBaseContext());
		progressDialog.dismiss();
		// A nonzero result from sessionObsolete ends the retry with no message; only zero posts
		// the code that refetches the data.
		if (res == 0) {
		  localHandler.obtainMessage(ID_SESSION_RECOVERED).sendToTarget();
		}
	  }
	}).start();
  }

  private void setActivityView() {
	// Both a stored list and a known category are needed; otherwise a short message is shown and
	// the screen closes.
	if ((itemDataList != null) && (statType != -1)) {
	  initDialog();
	  View backView = findViewById(R.id.back);
	  backView.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		  finish();
		}
	  });
	  TextView titleView = (TextView)findViewById(R.id.title_text);
	  titleView.setText(getTitleRes());
	  findViewById(R.id.note_time).setVisibility(View.INVISIBLE);
	  View refreshView = findViewById(R.id.refresh);
	  refreshView.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		  getStatData(statType);
		}
	  });
	  ListView listView = (ListView)findViewById(R.id.car_list);
	  listAdapter = new MyAdapter();
	  listView.setAdapter(listAdapter);
	  setListEmptyText(listView);
	  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		  // Items in the unconnected-car category have no data, so tapping one shows a message
		  // instead of the detail screen.
		  if (statType == StatItemData.STAT_TYPE_UNCON_CAR_LIST) {
			ToastUtil.showMessageShort(getBaseContext(), "车辆未上线，没有数据");
		  } else {
			launchCarDetailActivity(position);
		  }
		}

	  });
	  setSearchBox();
	  // Keeps the soft keyboard hidden when the window gains focus, even though the search box can
	  // take focus.
	  hideInputMethod();
	  // This first refresh copies the pool list into filteredDataList; until then the filtered
	  // list is empty and the empty view shows.
	  refreshListData();
	} else {
	  ToastUtil.showMessageShort(this, "没有数据可供显示");
	  finish();
	}
  }

  private void setSearchBox() {
	searchBoxView = (EditText)findViewById(R.id.search_edit);
	searchBoxView.addTextChangedListener(new TextWatcher() {
	  public void onTextChanged(CharSequence s, int start, int before, int count) {
		String filterString = s.toString();
		performTextFilter(filterString);
	  }

	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	  }

	  public void afterTextChanged(Editable s) {

	  }
	});
  }

  private void performTextFilter(String filterString) {
	if (filterString != null) {
	  // Only the query is upper-cased, not the plate numbers, so typing "ab1" matches a stored
	  // plate containing "AB1". An empty query matches every plate, because contains("") is true.
	  final String s = filterString.toUpperCase();
	  // The filtered list is rebuilt from scratch on each text change and keeps the order of
	  // itemDataList.
	  filteredDataList.clear();
	  for (StatItemData itemData : itemDataList) {
		if (itemData.getPlateNumber().contains(s)) {
		  filteredDataList.add(itemData);
		}
	  }
	  listAdapter.notifyDataSetChanged();
	}
  }

  private void hideInputMethod() {
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  private void launchCarDetailActivity(int position) {
	Intent intent = new Intent(getBaseContext(), CarDetailActivity.class);
	// The position indexes filteredDataList because the adapter shows that list, so it matches the
	// tapped row under any filter.
	StatItemData statItemData = filteredDataList.get(position);
	// Only the plate number is passed on; the detail screen receives a new CarItemData built from
	// it.
	CarItemData carItemData = new CarItemData(statItemData.getPlateNumber());
	intent.setAction(CarDetailActivity.INTENT_ACTION_VIEW_ITEM_DETAIL);
	intent.putExtra(CarDetailActivity.INTENT_KEY_ITEM_DATA, carItemData);
	startActivity(intent);
  }

  private void getStatData(final int type) {
	progressDialog.show();
	new Thread(new Runnable() {
	  public void run() {
		try {
		  ArrayList<StatItemData> dataList = serverProxy.getStatCarList(type);
		  // The type and list are stored in the pool on the worker thread, and the UI thread reads
		  // them back in refreshListData after ID_GET_DATA_SUCCESS.
		  pool.setStatType(type);
		  pool.setStatItemList(dataList);
		  localHandler.obtainMessage(ID_GET_DATA_SUCCESS).sendToTarget();
		} catch (SessionObsoleteException e) {
		  localHandler.obtainMessage(ID_SESSION_OBSOLETE).sendToTarget();
		} catch (Exception e) {
		  localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION).sendToTarget();
		}
	  }
	}).start();
  }

  private void refreshListData() {
	itemDataList = pool.getStatItemList();
	// The current search text is applied again so that new data keeps the user's filter.
	String filterString = searchBoxView.getText().toString();
	performTextFilter(filterString);
	listAdapter.notifyDataSetChanged();
  }

  private int getTitleRes() {
	int res;
	// Reads the type from the pool rather than the field; both hold the same value when
	// setActivityView calls this method.
	int type = pool.getStatType();
	switch (type) {
	case StatItemData.STAT_TYPE_NORMAL_CAR_LIST:
	  res = R.string.stat_title_normal_car;
	  break;
	case StatItemData.STAT_TYPE_FLAMEOUT_CAR_LIST:
	  res = R.string.stat_title_flameout_car;
	  break;
	case StatItemData.STAT_TYPE_OFFLINE_CAR_LIST:
	  res = R.string.stat_title_offline_car;
	  break;
	case StatItemData.STAT_TYPE_OUTAGE_CAR_LIST:
	  res = R.string.stat_title_outage_car;
	  break;
	case StatItemData.STAT_TYPE_NOT_LOCATED_LIST:
	  res = R.string.stat_title_not_located_car;
	  break;
	case StatItemData.STAT_TYPE_CON_CAR_LIST:
	  res = R.string.stat_title_con_car;
	  break;
	case StatItemData.STAT_TYPE_UNCON_CAR_LIST:
	  res = R.string.stat_title_uncon_car;
	  break;
	default:
	  // Category codes not listed above get a generic unknown-title string.
	  res = R.string.unknow;
	  break;
	}
	return res;
  }

  protected void onDestroy() {
	super.onDestroy();
	// The dialog may still be showing if the activity is destroyed while a request is running.
	if (progressDialog != null) {
		progressDialog.dismiss();
	}
  }

  private void setListEmptyText(ListView listView) {
	// 当无数据时，设置空显示
	TextView emptyView = new TextView(this);
	emptyView.setTextSize(18);
	emptyView.setText(R.string.no_result_showed);
	emptyView.setGravity(Gravity.CENTER);
	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	// The empty view is added to the list's parent so it can take the list's place; this requires
	// the list to sit inside a ViewGroup.
	ViewGroup viewGroup = (ViewGroup)listView.getParent();
	viewGroup.addView(emptyView, params);
	listView.setEmptyView(emptyView);
  }

  private class MyAdapter extends BaseAdapter {

	@Override
	public int getCount() {
	  return (filteredDataList != null) ? filteredDataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
	  // getItem and getItemId return fixed values; rows are read directly from filteredDataList in
	  // getView and onItemClick.
	  return null;
	}

	@Override
	public long getItemId(int position) {
	  return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
	  ViewHolder holder = null;
	  // Recycled rows carry their ViewHolder as a tag, so findViewById runs only when a row is
	  // first inflated.
	  if (convertView == null) {
		holder = new ViewHolder();
		convertView = LayoutInflater.from(StatDetailActivity.this).inflate(R.layout.stat_info_item, null);
		holder.plateNumView = (TextView)convertView.findViewById(R.id.plate_number);
		holder.timeView = (TextView)convertView.findViewById(R.id.time);
		convertView.setTag(holder);
	  } else {
		holder = (ViewHolder)convertView.getTag();
	  }
	  StatItemData itemData = filteredDataList.get(position);
	  holder.plateNumView.setText(itemData.getPlateNumber());
	  // The time field is always hidden, so each row shows only the plate number.
	  holder.timeView.setVisibility(View.INVISIBLE);
	  // Rows alternate between two background selectors: position 0 gets selector_1 and position 1
	  // gets selector_0.
	  if (position % 2 == 1) {
		convertView.setBackgroundResource(R.drawable.car_item_selector_0);
	  } else {
		convertView.setBackgroundResource(R.drawable.car_item_selector_1);
	  }
	  return convertView;
	}

	private class ViewHolder {
	  TextView plateNumView;
	  TextView timeView;
	}
  }
}
