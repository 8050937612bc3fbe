/*
 * Shows the details of one car, passed in as a parcelable CarItemData, as a fixed list of ten
 * labelled rows. onCreate builds a spinner dialog and a main-thread Handler, then reads the intent
 * and starts getServerData. getServerData runs the server query on a worker thread, stores the
 * result in detailInfo and posts a result code to the handler. The handler closes the dialog and
 * then fills the rows, shows a toast, or re-establishes the session and queries again. Buttons
 * open the monitor and track screens for the same car or repeat the query.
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
import com.galdato.data.CarDetailInfo;
import com.galdato.data.CarItemData;
import com.galdato.data.CarMonitorDataPool;
import com.galdato.data.statistic.MileageData;
import com.galdato.data.statistic.RuntimeData;
import com.galdato.exception.InvalidCarNumException;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.util.ArrayList;

/**
 * Activity for one car. Every UI change goes through localHandler, because the server calls run on
 * plain threads.
 */
public class CarDetailActivity extends Activity {
    
    /**
     * The intent action must equal this value. Otherwise no car data is read and no query starts.
     */
    public static final String INTENT_ACTION_VIEW_ITEM_DETAIL = "view_item_detail";
    /**
     * Extra key under which the launching screen puts the CarItemData parcelable.
     */
    public static final String INTENT_KEY_ITEM_DATA = "key_itemdata";
    
    private CarItemData itemData;
    private BaseAdapter listAdapter;
    private ProgressDialog progressDialog;
    /**
     * Row models in display order. This stays null until setActivityView runs with a car, so the
     * adapter guards against null.
     */
    private ArrayList<ShowItem> showItems;
    
    /**
     * The five handler codes 0 to 4 are all distinct and are dispatched in handleMessage. Only
     * this one is private, because only this class posts it, after re-login.
     */
    private static final int ID_SESSION_RECOVERED = 4;
    public static final int ID_DETAIL_INFO_GET_SUCCESS = 0;
    public static final int ID_CAR_NUMBER_NOT_EXIST = 1;
    public static final int ID_SESSION_OBSOLETE = 2;
    public static final int ID_PULL_DATA_EXCEPTION = 3;
    
    /**
     * Written by the worker thread in getServerData and read on the main thread only after
     * ID_DETAIL_INFO_GET_SUCCESS arrives.
     */
    private CarDetailInfo detailInfo; // 从服务器获取到的值
    private CarMonitorDataPool dataPool;
    private ServerProxy serverProxy;
    
    private Handler localHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_detail_info);
        
        dataPool = CarMonitorDataPool.getInstance(this);
        serverProxy = ServerProxy.getInstance(this);
        
        // If no ServerProxy is available, nothing is set up: the layout shows with no title, no
        // listeners and no adapter.
        if (serverProxy != null) {
            initDialog();
            initHandler();
            // getIntentData may already start a worker thread before the list exists. That is
            // still ordered, because its result message is handled only after onCreate returns, by
            // which point setActivityView has filled showItems.
            getIntentData();
            setActivityView();
        } 
    }
    
    /**
     * The titleResId of each row doubles as its key in inflateItem, so the titles here must match
     * the cases there. An icon may be shared, as the three time rows share one.
     */
    private void initShowItems() {
        showItems = new ArrayList<ShowItem>();
        
        ShowItem item = new ShowItem();
        item.titleResId = R.string.info_speed;
        item.iconResId = R.drawable.carinfo_ico_speed;
        showItems.add(item);  
        
        item = new ShowItem();
        item.titleResId = R.string.info_location;
        item.iconResId = R.drawable.carinfo_ico_position;
        showItems.add(item);  
        
        item = new ShowItem();
        item.titleResId = R.string.info_company;
        item.iconResId = R.drawable.carinfo_ico_company;
        showItems.add(item);  
        
        item = new ShowItem();
        item.titleResId = R.string.info_property;
        item.iconResId = R.drawable.carinfo_ico_attribute;
        showItems.add(item);  
        
        item = new ShowItem();
        item.titleResId = R.string.info_driver;
        item.iconResId = R.drawable.carinfo_ico_driver;
        showItems.add(item);  
        
        item = new ShowItem();
        item.titleResId = R.string.info_month_mileage;
        item.iconResId = R.drawable.carinfo_ico_miles;
        showItems.add(item);  
        
        item = new ShowItem();
        item.titleResId = R.string.info_month_runtime;
        item.iconResId = R.drawable.carinfo_ico_time;
        showItems.add(item);  
        
        item = new ShowItem();
        item.titleResId = R.string.info_last_month_mileage;
        item.iconResId = R.drawable.carinfo_ico_miles;
        showItems.add(item);  
        
        item = new ShowItem();
        item.titleResId = R.string.info_last_month_runtime;
        item.iconResId = R.drawable.carinfo_ico_time;
        showItems.add(item);  
        
        item = new ShowItem();
        item.titleResId = R.string.info_update_time;
        item.iconResId = R.drawable.carinfo_ico_time;
        showItems.add(item);  
    }
    
    private void initDialog() {
        progressDialog = new ProgressDialog(this);
        
        progressDialog.setMessage("正在获取车辆详细信息, 请稍等");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled, so it stays up until a result message or onDestroy
        // dismisses it.
        progressDialog.setCancelable(false);
    }
    
    private void initHandler() {
        // Created in onCreate on the main thread, so this Handler binds to the main Looper.
        // handleMessage therefore runs on the UI thread and may touch views.
        localHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                // Every result closes the dialog first.
                progressDialog.dismiss();
                switch(msg.what) {
                case ID_SESSION_RECOVERED:
                    LogUtil.serviceLog("Session recoverd");
                    // After a successful re-login, the same query is simply repeated, so the user
                    // does not have to press refresh.
                    getServerData();
                    break;
                case ID_SESSION_OBSOLETE:
                    handleSessionObsolete();
                    break;
                case ID_DETAIL_INFO_GET_SUCCESS:
                    updateInfoView();
                    break;
                case ID_PULL_DATA_EXCEPTION:
                    ToastUtil.showMessageShort(CarDetailActivity.this, "获取数据失败，请稍后再试");
                    break;
                case ID_CAR_NUMBER_NOT_EXIST:
                    ToastUtil.showMessageShort(CarDetailActivity.this, R.string.toast_car_not_exist);
                    break;
                }
            }
            
        };
    }
    
    /**
     * Shows the spinner again, because the handler just dismissed it, and re-establishes the
     * session on a worker thread. A result of 0 counts as success and triggers a new query through
     * ID_SESSION_RECOVERED. Any other result posts nothing, leaving the screen without new data.
     */
    private void handleSessionObsolete() {
         progressDialog.show();
        
         new Thread(new Runnable() {
                
                @Override
                public void run() {
                    int res = serverProxy.sessionObsolete(CarDetailActivity.this);
                    progressDialog.dismiss();
                    if (res == 0) {
                        localHandler.obtainMessage(ID_SESSION_RECOVERED).sendToTarget();
                    }
                }
        }).start();
    }
    
    /**
     * Only the view-detail action loads a car. For that action, the parcelable is read and the
     * first query starts immediately.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (INTENT_ACTION_VIEW_ITEM_DETAIL.equals(action)) {
            itemData = (CarItemData) intent.getParcelableExtra(INTENT_KEY_ITEM_DATA);
            getServerData();
        }
    }
    
    /**
     * Without a network connection, only a toast is shown and no thread starts. Otherwise the
     * spinner stays up until one of the four result codes reaches the handler.
     */
    private void getServerData() {
        if (!ServerProxy.isNetworkConnect(this)) {
            ToastUtil.showMessageShort(this, R.string.network_not_available);
        } else {
            progressDialog.show();
            new Thread (new Runnable() {
                
                @Override
                public void run() {
                    try {
                        // This blocks on the server call, which is why the method runs off the
                        // main thread. The exception type picks the result code.
                        detailInfo = serverProxy.getCarDetailInfo(itemData.getPlateNumber());
                        
                        // Copies the fresh state back into itemData, so the monitor screen later
                        // receives the updated status through the data pool.
                        itemData.setStatus(detailInfo.getState());
                        
                        localHandler.obtainMessage(ID_DETAIL_INFO_GET_SUCCESS).sendToTarget();
                    } catch (InvalidCarNumException e) {
                        localHandler.obtainMessage(ID_CAR_NUMBER_NOT_EXIST).sendToTarget();
                    } catch (SessionObsoleteException e) {
                        localHandler.obtainMessage(ID_SESSION_OBSOLETE).sendToTarget();
                    } catch (Exception e) {
                        localHandler.obtainMessage(ID_PULL_DATA_EXCEPTION).sendToTarget();
                    }
                }
            }).start();
        }
    }
    
    /**
     * Sets up the view only when a car was delivered. Each listener reuses the same itemData.
     * Refresh just repeats getServerData.
     */
    private void setActivityView() {
        if (itemData != null) {
            TextView titleTextView = (TextView) findViewById(R.id.menu_title);
            titleTextView.setText(itemData.getPlateNumber());
            
            View monitorView = findViewById(R.id.btn_monitor_car);
            
            View trackView = findViewById(R.id.btn_view_car_track);
            
            monitorView.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    launchCarMonitorActivity();
                }
            });
            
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
                    finish();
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
            listAdapter = new MyAdapter();
            listView.setAdapter(listAdapter);
            // The adapter is attached before the rows exist. It reports 0 rows until then, and
            // updateInfoView later calls notifyDataSetChanged.
            initShowItems();
        }
    }
    
    /**
     * Colours the plate title by the car state, fills every row's text from detailInfo, then
     * redraws the list.
     */
    private void updateInfoView() {
        if (detailInfo != null) {
            TextView titleTextView = (TextView) findViewById(R.id.menu_title);
            titleTextView.setTextColor(getResources().
                    getColor(CarItemData.getColorResByStatus(detailInfo.getState())));
            
            for (ShowItem item : showItems) {
                inflateItem(item);
            }
            listAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Chooses the detail field by the row's title resource. A title with no matching case leaves
     * the row's text unchanged.
     */
    private void inflateItem(ShowItem item) {
        switch(item.titleResId) {
        case R.string.info_speed:
            item.descString = detailInfo.getSpeedDesc();
            break;
        case R.string.info_location:
            item.descString = detailInfo.getLocation();
            break;
        case R.string.info_company:
            item.descString = detailInfo.getCompany();
            break;
        case R.string.info_property:
            item.descString = detailInfo.getProperty();
            break;
        case R.string.info_driver:
            item.descString = detailInfo.getDriver();
            // A phone value of "-" means there is no phone. Then only the driver is shown, with no
            // call icon. Otherwise the text becomes driver + " - " + phone, for example "A - 123",
            // and the row gains a tap-to-dial icon.
            if (!"-".equals(detailInfo.getDriverPhone())){
                item.descString += " - " + detailInfo.getDriverPhone();
                item.subIconResID = R.drawable.btn_phone;
                item.subIconListener = new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Reads detailInfo when the icon is tapped, not when the row is built, so
                        // a later refresh changes the number that gets dialled.
                        makePhoneCall(detailInfo.getDriverPhone());
                    }
                };
            }
            break;
        case R.string.info_driver_phone:
            item.descString = detailInfo.getDriverPhone();
            break;
        case R.string.info_month_mileage:
            // The same formatters serve both the current and the previous month. Only the
            // detailInfo getter differs.
            item.descString = MileageData.getMileageDesc(detailInfo.getMileage());
            break;
        case R.string.info_month_runtime:
            item.descString = RuntimeData.getRuntimeDesc(detailInfo.getRuntime());
            break;
        case R.string.info_last_month_mileage:
            item.descString = MileageData.getMileageDesc(detailInfo.getLastMileage());
            break;
        case R.string.info_last_month_runtime:
            item.descString = RuntimeData.getRuntimeDesc(detailInfo.getLastRuntime());
            break;
        case R.string.info_update_time:
            item.descString = detailInfo.getTimeDesc();
            break;
        }
    }
    
    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. A null
     * number does nothing.
     */
    private void makePhoneCall(String number) {
        if (number != null) {
            Uri uriCall = Uri.parse("tel:" + number);
            Intent intentCALL = new Intent(Intent.ACTION_DIAL, uriCall);
            startActivity(intentCALL);
        }
    }
    
    /**
     * The monitor screen gets the car through the shared data pool rather than an intent extra.
     */
    private void launchCarMonitorActivity() {
        Intent intent = new Intent(this, CarMonitorActivity.class);
        dataPool.setMonitoredCar(itemData);
        startActivity(intent);
    }
    
    /**
     * The track screen gets only the plate number, under its own action and extra key.
     */
    private void launchCarTrackActivity() {
        Intent intent = new Intent(this, CarTrackHistoryActivity.class);
        intent.setAction(CarTrackHistoryActivity.INTENT_ACTION_QUERY_TRACK);
        intent.putExtra(CarTrackHistoryActivity.INTENT_KEY_PLATE_NUMBER, itemData.getPlateNumber());
        startActivity(intent);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog if a query is still running when the activity closes, so its window
        // is not leaked.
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
     * Turns showItems into rows. getItem and getItemId are not used for lookups, so they return
     * placeholder values.
     */
    private class MyAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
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
        public View getView(int position, View convertView, ViewGroup group) {
            ViewHolder holder;
            // Inflates the row layout only when no recycled view is given, and caches its child
            // views in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(CarDetailActivity.this).
                        inflate(R.layout.car_detail_info_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
                holder.subIcon = (ImageView) convertView.findViewById(R.id.sub_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ShowItem item = showItems.get(position);
            holder.icon.setImageResource(item.iconResId);
            holder.title.setText(item.titleResId);
            holder.subTitle.setText(item.descString);
            
            // A focusable child inside a ListView row would take focus away from the row itself,
            // so the icon is made non-focusable.
            holder.subIcon.setFocusable(false); 
            // A subIconResID of 0 means no icon. The view is made INVISIBLE, not GONE, so it still
            // keeps its space in the layout.
            if (item.subIconResID == 0) {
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
            TextView title;
            TextView subTitle;
            ImageView subIcon;
        }
    }
    
    /**
     * Mutable model for one row. Zero icon ids and an empty description are the defaults until
     * inflateItem fills the row.
     */
    private class ShowItem {
        int iconResId = 0;
        int titleResId = 0;
        String descString = "";
        int subIconResID = 0;
        OnClickListener subIconListener = null;
    }
}
