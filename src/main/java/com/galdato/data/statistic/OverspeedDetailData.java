/*
 * Holds the details of one overspeed record parsed from JSON: when it started, how long and how
 * far it ran, its peak, average and limit speeds, and where it happened. Only inflateFromJson
 * writes the fields; the getters read them.
 */
package com.galdato.data.statistic;

import com.galdato.communication.MessageConst;
import com.galdato.util.LogUtil;

import org.json.JSONObject;

/**
 * 超速记录详情
 */
public class OverspeedDetailData {
	/**
	 * Epoch-style long read with getLong. Like every field, it stays 0 or null until a parse
	 * reaches its key.
	 */
	private long startTime;
	private int duration;		// 单位：秒
	private int mileage;		// 单位：米
	private int maxSpeed;		// 单位：公里/小时
	/**
	 * averageSpeed and speedLimit are read with getInt, like maxSpeed, so a fractional JSON value
	 * is cut to its integer part.
	 */
	private int averageSpeed;
	private int speedLimit;
	/**
	 * location has no default, so it is null unless the parse gets through every numeric key
	 * before it.
	 */
	private String location;

	/**
	 * Failures are only logged. Keys are read in order, and the first missing one leaves the
	 * later fields as they were.
	 */
	public void inflateFromJson(JSONObject json) {
		try {
			startTime = json.getLong(MessageConst.FIELD_START_TIME);
			duration = json.getInt(MessageConst.FIELD_DURATION);
			mileage = json.getInt(MessageConst.FIELD_MILEAGE);
			maxSpeed = json.getInt(MessageConst.FIELD_MAX_SPEED);
			averageSpeed = json.getInt(MessageConst.FIELD_AVERAGE_SPEED);
			speedLimit = json.getInt(MessageConst.FIELD_SPEED_LIMIT);
			location = json.getString(MessageConst.FIELD_LOCATION);
		} catch (Exception e) {
			LogUtil.serviceLog(getClass().getName() + "inflateFromJson: " + e.toString());
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public int getDuration() {
		return duration;
	}

	public int getMileage() {
		return mileage;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public int getAverageSpeed() {
		return averageSpeed;
	}

	public int getSpeedLimit() {
		return speedLimit;
	}

	public String getLocation() {
		return location;
	}
}
