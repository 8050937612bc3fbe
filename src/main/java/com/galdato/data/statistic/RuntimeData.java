/*
 * Holds one vehicle's running time in seconds, filled from a JSON message. Parse failures are only
 * logged, so the converted plate may be set while runtime keeps its old value.
 */
package com.galdato.data.statistic;

import com.galdato.communication.MessageConst;
import com.galdato.util.CityTransCode;
import com.galdato.util.DisplayUtil;
import com.galdato.util.LogUtil;

import org.json.JSONObject;

/**
 * 车次运行时间历史数据
 *
 */
public class RuntimeData {
	private String plateNumber;
	private int runtime;	// 运行时间，单位：秒
	
	public void inflateFromJson(JSONObject json) {
		try {
			plateNumber = CityTransCode.rawToCooked(json.getString(MessageConst.FIELD_CAR));
			runtime = json.getInt(MessageConst.FIELD_RUNTIME);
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
	 * @return 单位：秒
	 */
	public int getRuntime() {
		return runtime;
	}
	
	public String getRuntimeDesc() {
		return DisplayUtil.getRuntimeDesc(runtime);
	}
	
	/**
	 * Gives the same text as the instance method when only a seconds value is at hand; both defer
	 * entirely to DisplayUtil.
	 */
	public static String getRuntimeDesc(int runtime) {
		return DisplayUtil.getRuntimeDesc(runtime);
	}

	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}
	
}
