/*
 * Holds one row of a statistic car list, a plate number and a state code, filled from a JSON
 * object the same way CarItemData is. The STAT_TYPE_ constants name the kinds of list, and
 * CarMonitorDataPool stores such a list together with its type.
 */
package com.galdato.data;

import com.galdato.communication.MessageConst;
import com.galdato.util.CityTransCode;
import com.galdato.util.LogUtil;

import org.json.JSONObject;

public class StatItemData {
	public static final int STAT_TYPE_NORMAL_CAR_LIST = 1;
	public static final int STAT_TYPE_FLAMEOUT_CAR_LIST = 2;
	public static final int STAT_TYPE_OFFLINE_CAR_LIST = 3;
	public static final int STAT_TYPE_OUTAGE_CAR_LIST = 4;
	public static final int STAT_TYPE_NOT_LOCATED_LIST = 5;
	public static final int STAT_TYPE_ALL_CAR_LIST = 6;
	public static final int STAT_TYPE_CON_CAR_LIST = 7;
	public static final int STAT_TYPE_UNCON_CAR_LIST = 8;
	
	private String plateNumber = "";
	private int state = 0;
	public String getPlateNumber() {
		return plateNumber;
	}
	/**
	 * If only state fails, plateNumber is already replaced and state keeps its old value; errors
	 * are only logged.
	 */
	public void inflateFromJson(JSONObject jsonObject){
		try{
			plateNumber = CityTransCode.rawToCooked(jsonObject.getString(MessageConst.FIELD_CAR));
			state = jsonObject.getInt(MessageConst.FIELD_STATE);
		} catch(Exception e){
			LogUtil.errLog(this.getClass().getName() + "inflateFromJson: " + e.toString());
		}
	}
	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
}
