/*
 * Holds one record's id, time and distance in meters, filled from a JSON message. A missing or
 * mistyped field stops parsing there and is logged, and later fields keep their old values.
 */
package com.galdato.data.statistic;

import com.galdato.communication.MessageConst;
import com.galdato.util.LogUtil;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class MileageSingleData {
	private String recordId;
	private long time;
	private int mileage;
	
	public void inflateFromJson(JSONObject json) {
		try {
			recordId = json.getString(MessageConst.FIELD_RECORD_ID);
			time = json.getLong(MessageConst.FIELD_TIME);
			mileage = json.getInt(MessageConst.FIELD_MILEAGE);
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
	 * @return 单位：米
	 */
	public int getMileage() {
		return mileage;
	}
	
	/**
	 * Unlike MileageData, "#.0" has no minimum integer digit, so 500 meters prints ".5\n公里" while
	 * 1500 prints "1.5\n公里".
	 */
	public String getMileageDesc() {
		DecimalFormat df = new DecimalFormat("#.0\n公里");
		return df.format(((double)mileage)/1000);
	}

	public void setMileage(int mileage) {
		this.mileage = mileage;
	}
	
}
