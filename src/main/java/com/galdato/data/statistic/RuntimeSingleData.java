/*
 * Holds one record's id, time and running time in seconds, filled from a JSON message. Parsing
 * stops at the first bad field, which is logged, and later fields stay untouched.
 */
package com.galdato.data.statistic;

import com.galdato.communication.MessageConst;
import com.galdato.util.DisplayUtil;
import com.galdato.util.LogUtil;

import org.json.JSONObject;

public class RuntimeSingleData {
	private String recordId;
	private long time;
	private int runtime;
	
	public void inflateFromJson(JSONObject json) {
		try {
			recordId = json.getString(MessageConst.FIELD_RECORD_ID);
			time = json.getLong(MessageConst.FIELD_TIME);
			runtime = json.getInt(MessageConst.FIELD_RUNTIME);
		} catch (Exception e) {
			LogUtil.serviceLog(getClass().getName() + "inflateFromJson: " + e.toString());
		}
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * @return 单位：秒
	 */
	public int getRuntime() {
		return runtime;
	}
	
	/**
	 * Formatting is shared with RuntimeData through DisplayUtil, so the same seconds value gives
	 * the same text in both classes.
	 */
	public String getRuntimeDesc() {
		return DisplayUtil.getRuntimeDesc(runtime);
	}

	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}

}
