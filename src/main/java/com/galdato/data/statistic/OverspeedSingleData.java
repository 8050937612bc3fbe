/*
 * Holds one entry of a single vehicle's overspeed list: the record id, start time and duration in
 * seconds. inflateFromJson parses them from JSON.
 */
package com.galdato.data.statistic;

import com.galdato.communication.MessageConst;
import com.galdato.util.LogUtil;

import org.json.JSONObject;

/**
 * 单车超速记录
 */
public class OverspeedSingleData {
	/**
	 * The record id is kept as text and stays null until a parse reads it. Later steps pass it on
	 * as a string extra.
	 */
	private String recordId;
	private long startTime;
	private int duration;	// 单位：秒

	/**
	 * Failures are only logged. A missing "record_id" stops parsing, so the start time and
	 * duration keep their previous values.
	 */
	public void inflateFromJson(JSONObject json) {
		try {
			recordId = json.getString(MessageConst.FIELD_RECORD_ID);
			startTime = json.getLong(MessageConst.FIELD_START_TIME);
			duration = json.getInt(MessageConst.FIELD_DURATION);
		} catch (Exception e) {
			LogUtil.serviceLog(getClass().getName() + "inflateFromJson: " + e.toString());
		}
	}

	public String getRecordId() {
		return recordId;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getDuration() {
		return duration;
	}
}
