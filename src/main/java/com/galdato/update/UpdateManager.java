/*
 * Keeps version-update state in a singleton. checkHasUpdate picks a version server from the
 * software_version resource and reads its XML into the shared mUpdateInfo. It then compares that
 * version with the installed version name. downLoadNewApk depends on that earlier call, because it
 * reads the APK address from mUpdateInfo. It streams the file to external storage and reports
 * progress through the listener.
 */
package com.galdato.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.galdato.R;
import com.galdato.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 软件版本管理
 * 1、从服务器获取更新信息
 * 2、根据更新信息获取apk下载地址，并下载新程序
 */
public class UpdateManager {
	public static final String LOG_TAG = "update";
	
	public static final String XML_NEW_VERSION_DESC = "desc";
	public static final String XML_DOWNLOAD_URL     = "apk_url";
	public static final String XML_VERSION_NUMBER   = "version";
	

	private static UpdateManager updateManager;
	private Context mContext;
	
	/** 升级时的对象数据 */
	private UpdateInfo mUpdateInfo;
	
	private UpdateManager(Context context) {
		mContext = context;
	}
	
	/**
	 * The first context passed is kept for the singleton's lifetime; contexts passed in later
	 * calls are ignored.
	 */
	public static synchronized UpdateManager getInstance(Context context){
		if(updateManager == null){
			updateManager = new UpdateManager(context);
		}
		return updateManager;
	}
	
	/**
	 * 加入下载的监听器
	 * @param listener 下载过程中的进度变化通知
	 * @return 下载成功后的apk文件
	 */
	public File downLoadNewApk(DownLoadProgressListener listener){
		// A null listener returns null without any callback.
		if(listener == null){
			return null;
		}
		File file = null;
		// If external storage is not mounted, the listener is told of the failure before null is
		// returned.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			listener.onDownloadFailed();
			return null;
		}
		// With no parsed update info or no address, null is returned and the listener gets no
		// failure callback.
		if(mUpdateInfo == null || mUpdateInfo.apkUrl == null){
			return null;
		}
		try {
			URL url = new URL(mUpdateInfo.apkUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			if(listener != null){
				// getContentLength reports -1 when the server sends no length, and the listener
				// receives that value as is.
				listener.onTotalCount(conn.getContentLength());
			}
			// The fixed file name means each download overwrites the previous one.
			file = new File(Environment.getExternalStorageDirectory(), "carmonitor341_update.apk");
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len = 0;
			int total=0;
			// Progress is cumulative: reads of 1024, 1024 and 500 bytes report 1024, 2048 and
			// 2548.
			while((len=bis.read(buffer))!=-1){
				fos.write(buffer, 0, len);
				total+=len;
				if(listener != null){
					listener.onProgressChanged(total);
				}
			}
			bis.close();
			fos.close();
			is.close();
			conn.disconnect();
		} catch (IOException e) {
			// Any IOException reports failure and returns null instead of a partially written
			// file.
			listener.onDownloadFailed();
			file = null;
			e.printStackTrace();
		}

		return file;
	}
	
	
	/**
	 * 获取升级信息
	 * @return 升级信息
	 */
	public UpdateInfo getUpdateInfo(){
		return mUpdateInfo;
	}
	
	/**
	 * 检测软件是否有更新版本
	 * @return 是否有更新版本
	 */
	public boolean checkHasUpdate(){
		String serverURL = null;
		// The resource must be numeric; parseInt runs outside the try, so a NumberFormatException
		// reaches the caller.
		int verType = Integer.parseInt(mContext.getString(R.string.software_version));
		// Values 1, 2 and 3 select a server; any other value falls back to the same server as 1.
		if(verType == 1){
			serverURL = mContext.getString(R.string.version_server_341);
		}else if(verType == 2){
			serverURL = mContext.getString(R.string.version_server_jiaoyun);
		}else if(verType == 3){
			serverURL = mContext.getString(R.string.version_server_huoyun);
		}else{
			serverURL = mContext.getString(R.string.version_server_341);
		}
		LogUtil.serviceLog("update-url: "+serverURL );
		try {
			URL url = new URL(serverURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			InputStream inStream = conn.getInputStream();
			// mUpdateInfo is replaced on every check, so a failed parse sets it to null and a
			// later download returns null.
			mUpdateInfo = parseUpdateInfo(inStream);
			inStream.close();
			conn.disconnect();
			if(mUpdateInfo == null){
				return false;
			}
			Log.d(LOG_TAG, "checkHasUpdate: " + mUpdateInfo.toString());
			String curVersionName = getVersionName();
			// The result is true only when the installed version is strictly older, for example
			// "1.9" against "1.10". A null server version, or a non-numeric part such as the
			// fallback name, throws and is caught below, giving false.
			if(curVersionName != null && compareVersion(curVersionName, mUpdateInfo.version) < 0){
				return true;
			}else{
				return false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	

	/**
	 * 解析服务器返回的xml文件，提取更新信息
	 * @param inStream xml的输入流
	 * @return UpdateInfo类，包含版本信息、更新描述以及下载地址
	 */
    private UpdateInfo parseUpdateInfo(InputStream inStream){
    	// The result is null only on a parse or read error; a document missing a tag still yields
    	// an object with that field null.
    	UpdateInfo info = null;
    	XmlPullParser parser = Xml.newPullParser();
    	try {
    		info = new UpdateInfo();
    		parser.setInput(inStream, "utf-8");
    		int eventType = parser.getEventType();
    		while(eventType != XmlPullParser.END_DOCUMENT){
    			switch (eventType) {
    			case XmlPullParser.START_DOCUMENT:
    				break;

    			case XmlPullParser.START_TAG:
    				String name = parser.getName();
    				// Tags match at any depth, and a repeated tag overwrites the earlier value.
    				// nextText also moves past the matching end tag.
    				if(XML_VERSION_NUMBER.equals(name)){
    					info.version = parser.nextText();
    				}else if(XML_DOWNLOAD_URL.equals(name)){
    					info.apkUrl = parser.nextText();
    				}else if(XML_NEW_VERSION_DESC.equals(name)){
    					info.desc = parser.nextText();
    				}
    				break;
    			case XmlPullParser.END_TAG:
    				break;
    			}
    			eventType = parser.next();
    		}
    	} catch (XmlPullParserException e) {
    		info = null;
    	} catch (IOException e) {
    		info = null;
    		e.printStackTrace();
    	}
    	return info;
    }

    /**
     * Compares dotted version names part by part as numbers, so 1.10 is newer than 1.9 and a
     * missing part counts as 0.
     */
    private static int compareVersion(String a, String b){
    	String[] x = a.split("\\."), y = b.split("\\.");
    	for(int i = 0; i < Math.max(x.length, y.length); i++){
    		// Comparing "1.2" with "1.2.1": at i = 2, p is 0 and q is 1, so -1 is returned.
    		int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
    		int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
    		if(p != q){
    			return p < q ? -1 : 1;
    		}
    	}
    	return 0;
    }
    
    /**
     * 更新文件的版本信息类 
     */
    public class UpdateInfo{
    	public String apkUrl;
    	public String version;
    	public String desc;
		
    	@Override
		public String toString() {
			return "UpdateInfo: version = " + version + ";  apkUrl = " + apkUrl + ";  desc = " + desc;
		}

	}
    
    public String getVersionName(){
    	return getVersionName(mContext);
    }
    

    /**
     * If the package is not found, the placeholder string is returned instead of a version name.
     */
    public static String getVersionName(Context context){
    	PackageManager pm = context.getPackageManager();
		String version = "未知";
    	try {
    		PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), 0);
    		version = packInfo.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    	}
    	return version;
    }
    
    
}
