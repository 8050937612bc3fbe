/*
 * Holds one vehicle's overspeed count parsed from JSON. The plate is converted from its raw server
 * form to the displayed form through CityTransCode.
 */
package com.galdato.data.statistic;

import com.galdato.communication.MessageConst;
import com.galdato.util.CityTransCode;
import com.galdato.util.LogUtil;

import org.json.JSONObject;

/**
 * 车辆超速次数
 */
public class OverspeedData {
	private String plateNumber;
	private int count;

	/**
	 * Failures are only logged. Keys are read in order, so a bad "count" still leaves the new
	 * plate set.
	 */
	public void inflateFromJson(JSONObject json) {
		try {
			// The raw plate is stored cooked, so 31A12345 becomes 沪A12345 and getPlateNumber
			// returns display text.
			plateNumber = CityTransCode.rawToCooked(json.getString(MessageConst.FIELD_CAR));
			count = json.getInt(MessageConst.FIELD_COUNT);
		} catch (Exception e) {
			LogUtil.serviceLog(getClass().getName() + "inflateFromJson: " + e.toString());
		}
	}

	public String getPlateNumber() {
		return plateNumber;
	}

	public int getCount() {
		return count;
	}
}
