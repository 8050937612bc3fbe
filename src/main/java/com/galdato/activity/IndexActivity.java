/*
 * Launch screen that, in parallel, spins a timed loading animation and asks UpdateManager in the
 * background whether a newer build exists. Whichever happens first wins: an update found before
 * the animation ends opens a download prompt, while the end of the animation moves on to
 * LoginActivity and causes any later update result to be ignored. Accepting the prompt downloads
 * the package on a worker thread, shows its progress, and passes the file to the system installer.
 * Declining, a failed download, or coming back to this screen during a download all lead to
 * LoginActivity.
 */
package com.galdato.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.service.MonitorService;
import com.galdato.update.DownLoadProgressListener;
import com.galdato.update.UpdateManager;
import com.galdato.util.LogUtil;
import com.galdato.util.ToastUtil;

import java.io.File;

public class IndexActivity extends Activity {
	private static final int ID_NEW_VERSION_FOUND = 0;
	private static final int ID_DOWNLOAD_FINISHED = 1;
	private static final int ID_START_DOWNLOAD = 2;
	private static final int ID_CHECK_TIME_OUT = 3;
	private static final int ID_DOWNLOAD_FAILED = 4;
	
	private Handler localHandler;
	private ProgressDialog progressDialog;
	private UpdateManager updateManager;
	/**
	 * Set when the animation ends first; a new-version result that arrives after that is ignored.
	 */
	private boolean checkTimeOut = false;
	private boolean isDownloading = false;
	/**
	 * Set when the prompt is shown so that the end of the animation no longer leaves this screen.
	 */
	private boolean hasUpdate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		updateManager = UpdateManager.getInstance(this);
		setActivityView();
		// Made before checkNewVersion starts a thread that posts to it. The animation started
		// above posts to it only after about 6 s.
		initHandler();
		checkNewVersion();
		// The monitor service is started whether or not an update check runs.
		startLocalService();
	}

	private void startLocalService(){
		Intent intent = new Intent(this, MonitorService.class);
		startService(intent);
	}
	
	private void setActivityView(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		TextView textView = (TextView) findViewById(R.id.sw_version);
		textView.setText("");
		showWaitingAnim();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		// Coming back while a download was accepted, for example from the installer, goes straight
		// on to login.
		if(isDownloading){
			launchLoginActivity();
		}
	}
	
	private void checkNewVersion(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this); 
		// Checking is on when the preference is absent. When it is off, only the animation's end
		// leads on to login.
		boolean autoUpdate = preferences.getBoolean(getString(R.string.preference_auto_update), true);
		if(autoUpdate){
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(updateManager.checkHasUpdate()){
						localHandler.obtainMessage(ID_NEW_VERSION_FOUND).sendToTarget();
					}
				}
			}).start();
		}
	}
	
	private void showWaitingAnim(){
		ImageView imageView = (ImageView) findViewById(R.id.load_spiner);
		
		LinearInterpolator linearInterpolator = new LinearInterpolator();
		
		// Gives a start angle from 0 to 359, e.g. a time ending in 1234 ms gives 154, so the spin
		// runs from 154 to 513 degrees.
		int startDegree = (int) (System.currentTimeMillis() % 360);  //get startDegree from system time 

		Animation spinAnimation = new RotateAnimation(startDegree, startDegree + 359,    
									Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
		
		spinAnimation.setFillAfter(true);
		spinAnimation.setInterpolator(linearInterpolator);
		spinAnimation.setDuration(3000); // 3s time
		// One repeat means the 3 s turn plays twice, so the end event fires about 6 s after start.
		spinAnimation.setRepeatCount(1);
		spinAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				localHandler.obtainMessage(ID_CHECK_TIME_OUT).sendToTarget();
			}
			
		});
		imageView.setVisibility(View.VISIBLE);
		// Alpha here is on the 0 to 255 scale.
		imageView.setAlpha(159);
		imageView.startAnimation(spinAnimation);
	}
	
	private void initHandler(){
		localHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what){
				case ID_NEW_VERSION_FOUND:
					if(checkTimeOut == false){
						LogUtil.updateLog("ID_NEW_VERSION_FOUND, showDownloadRequest");
						hasUpdate = true;
						showDownloadRequest();
					}
					break;
				case ID_DOWNLOAD_FINISHED:
					handleDownloaded((File)msg.obj);
					break;
				case ID_START_DOWNLOAD:
					// The total size from the listener becomes the progress bar's maximum before
					// the dialog appears.
					progressDialog.setMax((Integer)msg.obj);
					progressDialog.show();
					break;
				case ID_CHECK_TIME_OUT:
					if(hasUpdate == false){
						LogUtil.updateLog("ID_CHECK_TIME_OUT, goto next activity");
						checkTimeOut = true;
						launchLoginActivity();
					}
					break;
				case ID_DOWNLOAD_FAILED:
					progressDialog.dismiss();
					// The download thread still posts ID_DOWNLOAD_FINISHED afterwards;
					// handleDownloaded ignores a null file.
					ToastUtil.showMessageShort(getBaseContext(), "下载软件更新失败");
					launchLoginActivity();
					break;
				default:
					break;
				}
			}
		};
	}
	
    private void handleDownloaded(File file){
    	// Opens the downloaded package with the package-archive MIME type so the system installer
    	// handles it.
    	if(file != null){
    		Intent intent = new Intent();
    		// 执行动作
    		intent.setAction(Intent.ACTION_VIEW);
    		// 执行的数据类型
    		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    		startActivity(intent);
    	}
    }
	
	private void showDownloadRequest(){
		UpdateManager.UpdateInfo updateInfo = updateManager.getUpdateInfo();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("软件更新");
		builder.setMessage("发现软件新版本, 是否下载更新? \n版本： " + updateInfo.version + "\n版本信息： " + updateInfo.desc + "\n");
	    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set before the dialog closes so the dismiss listener below does not also go to
				// login.
				isDownloading = true;
				startDownloadApk();
			}
	    });
	    builder.setNegativeButton(getString(R.string.cancel),null);
	    AlertDialog dialog = builder.create();
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any close other than accepting, including Cancel, counts as declining and moves
				// on to login.
				if(isDownloading == false){
					launchLoginActivity();
				}
			}
	    });
	    dialog.show();
	}
	
    private void startDownloadApk(){
		progressDialog.setTitle("正在下载更新");
    	new Thread(new Runnable() {
			@Override
			public void run() {
				File file = updateManager.downLoadNewApk(new DownLoadProgressListener(){
					@Override
					public void onTotalCount(int total) {
						localHandler.obtainMessage(ID_START_DOWNLOAD, total).sendToTarget();
					}

					@Override
					public void onProgressChanged(int downloaded) {
						progressDialog.setProgress(downloaded);
					}

					@Override
					public void onDownloadFailed() {
						localHandler.obtainMessage(ID_DOWNLOAD_FAILED).sendToTarget();
					}
		    		
		    	});
				// Runs after downLoadNewApk returns, whether or not it succeeded, so the file it
				// returns may be null.
				progressDialog.dismiss();
				localHandler.obtainMessage(ID_DOWNLOAD_FINISHED, file).sendToTarget();
			}
		}).start();
    }
	
	
	private void launchLoginActivity(){
		// Finishing this screen first keeps it out of the back stack, so Back from login does not
		// return to it.
		this.finish();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

}
