/*
 * Callbacks for reporting total download size, cumulative bytes read, and failure.
 */
package com.galdato.update;

/**
 * 下载apk时的监听器
 *
 */
public interface DownLoadProgressListener {
	public void onTotalCount(int total);
	public void onProgressChanged(int currentPosition);
	public void onDownloadFailed();
}
