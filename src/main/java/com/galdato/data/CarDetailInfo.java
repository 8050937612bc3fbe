/*
 * Holds one vehicle's detail record. inflateFromJson fills it from a server JSON reply, and
 * getters read it back. Two getters build display text: the speed with its unit, and the time
 * through DisplayUtil's full format. Every field has a default, so a screen can render the object
 * before a parse, or after one that stops early.
 */
package com.galdato.data;

import com.galdato.communication.MessageConst;
import com.galdato.util.DisplayUtil;
import com.galdato.util.LogUtil;

import org.json.JSONObject;

/**
 * One vehicle's details: state, speed, place, owner, driver, and this and last month's mileage
 * (metres) and runtime (seconds).
 */
public class CarDetailInfo {
	private int state;
	private float speed;
	/**
	 * Text fields start empty and the driver phone starts as "-". An unfilled instance, or one
	 * whose parse stopped before these keys, therefore yields text rather than null.
	 */
	private String location = "";
	private String company = "";
	private String property = "";
	private String driver = "";
	private String driverPhone = "-";
	private int mileage;
	private int runtime;
	private int lastMileage;
	private int lastRuntime;
	/**
	 * Epoch milliseconds, handed to java.util.Date in getTimeDesc.
	 */
	private long time;

	/**
	 * Keys are read in order, and the first missing one stops parsing and is logged.
	 */
	public void inflateFromJson(JSONObject jsonObject) {
		try {
			state = jsonObject.getInt(MessageConst.FIELD_STATE);
			speed = (float) jsonObject.getDouble(MessageConst.FIELD_SPEED);
			location = jsonObject.getString(MessageConst.FIELD_LOCATION);
			company = jsonObject.getString(MessageConst.FIELD_COMPANY);
			property = jsonObject.getString(MessageConst.FIELD_PROPERTY);
			driver = jsonObject.getString(MessageConst.FIELD_DRIVER);
			driverPhone = jsonObject.getString(MessageConst.FIELD_DRIVER_PHONE);
			mileage = jsonObject.getInt(MessageConst.FIELD_MILEAGE);
			runtime = jsonObject.getInt(MessageConst.FIELD_RUNTIME);
			lastMileage = jsonObject.getInt(MessageConst.FIELD_LAST_MILEAGE);
			lastRuntime = jsonObject.getInt(MessageConst.FIELD_LAST_RUNTIME);
			time = jsonObject.getLong(MessageConst.FIELD_TIME);
		} catch (Exception e) {
			// The exception is swallowed, so a caller cannot tell a partial fill from a full one.
			LogUtil.errLog(this.getClass().getName() + "inflateFromJson: " + e.toString());
		}
	}

	public int getState() {
		return state;
	}

	public String getSpeedDesc() {
		// Float concatenation uses Java's float text, so a speed of 0 gives "0.0公里/小时" and 36.5
		// gives "36.5公里/小时".
		return speed + "公里/小时";
	}

	public String getLocation() {
		return location;
	}

	public String getCompany() {
		return company;
	}

	public String getProperty() {
		return property;
	}

	public String getDriver() {
		return driver;
	}

	public String getDriverPhone() {
		return driverPhone;
	}

	public int getMileage() {
		return mileage;
	}

	public int getRuntime() {
		return runtime;
	}

	public int getLastMileage() {
		return lastMileage;
	}

	public int getLastRuntime() {
		return lastRuntime;
	}

	public String getTimeDesc() {
		// Formats in the device's default time zone, seconds included.
		return DisplayUtil.getFullTimeDesc(time);
	}
}
