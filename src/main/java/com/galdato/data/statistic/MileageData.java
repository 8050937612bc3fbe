/*
 * Holds one vehicle's driving distance in meters, filled from a JSON message and formatted as
 * kilometres. Parse failures are only logged, so fields read before the failure stay set.
 */
package com.galdato.data.statistic;

import com.galdato.communication.MessageConst;
import com.galdato.util.CityTransCode;
import com.galdato.util.LogUtil;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 车次行驶历史数据
 *
 */
public class MileageData {
	private String plateNumber;
	private int mileage;	// 行驶里程 单位：米
	
	public void inflateFromJson(JSONObject json) {
		try {
			plateNumber = CityTransCode.rawToCooked(json.getString(MessageConst.FIELD_CAR));
			mileage = json.getInt(MessageConst.FIELD_MILEAGE);
		} catch (Exception e) {
			LogUtil.serviceLog(getClass().getName() + "inflateFromJson: " + e.toString());
		}
	}

	public String getPlateNumber() {
		return plateNumber;
	}

	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}

	/**
	 * @return 单位：米
	 */
	public int getMileage() {
		return mileage;
	}
	
	public String getMileageDesc() {
		return getMileageDesc(mileage);
	}
	
	/**
	 * Divides meters by 1000 and prints one decimal with the unit on a new line: 1500 gives
	 * "1.5\n公里" and 500 gives "0.5\n公里".
	 */
	public static String getMileageDesc(int mileage) {
		DecimalFormat df = new DecimalFormat("#0.0\n公里");
		return df.format(((double)mileage) / 1000);
	}

	public void setMileage(int mileage) {
		this.mileage = mileage;
	}

}
