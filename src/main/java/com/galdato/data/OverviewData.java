/*
 * Holds fleet-wide counts by state plus overspeed, mileage and runtime totals parsed from one JSON
 * object, and derives display strings and integer percentages from them. The connect ratios divide
 * by carCount, while the per-state ratios divide by connectedCount, and each returns 0 when its
 * divisor is 0.
 */
package com.galdato.data;

import com.galdato.communication.MessageConst;
import com.galdato.util.LogUtil;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class OverviewData {
	private int carCount;
	private int connectedCount;
	private int normalCount;
	private int flameOutCount;
	private int offLineCount;
	private int outageCount;
	private int unlocateCount;
	private int statOverspeed;	// 超速
	private long statMileage;	// 总里程
	private long statRuntime;	// 累计工作时间
	
	/**
	 * @return the statOverspeed
	 */
	public int getStatOverspeed() {
		return statOverspeed;
	}
	/**
	 * @param statOverspeed the statOverspeed to set
	 */
	public void setStatOverspeed(int statOverspeed) {
		this.statOverspeed = statOverspeed;
	}
	/**
	 * @return the statMileage
	 */
	public long getStatMileage() {
		return statMileage;
	}
	/**
	 * Divides by 1000 and formats with one decimal and the trailing unit text; half-even rounding
	 * turns 12345 into 12.3, and values under 1000 print with no leading digit, e.g. 500 as .5.
	 */
	public String getStatMileageDesc(){
		DecimalFormat df = new DecimalFormat("#.0公里");
		return df.format(statMileage/1000.0);
	}
	/**
	 * Same formatting after dividing by 3600, e.g. 5400 gives 1.5 followed by the hour unit text.
	 */
	public String getStatRuntimeDesc(){
		DecimalFormat df = new DecimalFormat("#.0小时");
		return df.format(statRuntime/3600.0);
	}
	/**
	 * @return the connectedCount
	 */
	public int getConnectedCount() {
		return connectedCount;
	}
	/**
	 * @param connectedCount the connectedCount to set
	 */
	public void setConnectedCount(int connectedCount) {
		this.connectedCount = connectedCount;
	}
	/**
	 * @param statMileage the statMileage to set
	 */
	public void setStatMileage(long statMileage) {
		this.statMileage = statMileage;
	}
	/**
	 * @return the statRuntime
	 */
	public long getStatRuntime() {
		return statRuntime;
	}
	/**
	 * @param statRuntime the statRuntime to set
	 */
	public void setStatRuntime(long statRuntime) {
		this.statRuntime = statRuntime;
	}
	
	public OverviewData(){
	}
	
	/**
	 * Reads the keys in order; a missing or non-numeric key aborts the rest, leaving later fields
	 * at their previous values, and the error is only logged.
	 */
	public void inflateFromJson(JSONObject jsonObject){
		try{
			carCount = jsonObject.getInt(MessageConst.FIELD_VEHICLE_COUNT);
			connectedCount = jsonObject.getInt(MessageConst.FIELD_CONNECTED_COUNT);
			normalCount = jsonObject.getInt(MessageConst.FIELD_NORMAL_COUNT);
			flameOutCount = jsonObject.getInt(MessageConst.FIELD_FLAME_OUT_COUNT);
			offLineCount = jsonObject.getInt(MessageConst.FIELD_OFFLINE_COUNT);
			outageCount = jsonObject.getInt(MessageConst.FIELD_OUTAGE_NUM);
			unlocateCount = jsonObject.getInt(MessageConst.FIELD_NOT_LOCATE_NUM);
			// below are statistic values
			statOverspeed = jsonObject.getInt(MessageConst.FIELD_OVERSPEED_NUM);
			statMileage = jsonObject.getLong(MessageConst.FIELD_MILEAGE);
			statRuntime = jsonObject.getLong(MessageConst.FIELD_RUNTIME);
		} catch (Exception e){
			LogUtil.errLog(this.getClass().getName() + "inflateFromJson: " + e.toString());
		}
	}
	public int getCarCount() {
		return carCount;
	}
	public int getOutageCount() {
		return outageCount;
	}
	public void setOutageCount(int outageCount) {
		this.outageCount = outageCount;
	}
	public int getUnlocateCount() {
		return unlocateCount;
	}
	public void setUnlocateCount(int unlocateCount) {
		this.unlocateCount = unlocateCount;
	}
	public void setCarCount(int carCount) {
		this.carCount = carCount;
	}	
	/**
	 * Derived rather than stored, e.g. 10 cars with 7 connected gives 3.
	 */
	public int getUnConnectedCount(){
		return carCount-connectedCount;
	}
	public int getNormalCount() {
		return normalCount;
	}
	public void setNormalCount(int normalCount) {
		this.normalCount = normalCount;
	}
	public int getFlameoutCount() {
		return flameOutCount;
	}
	/**
	 * @param flameOutCount 静止车数量
	 */
	public void setFlameOutCount(int flameOutCount) {
		this.flameOutCount = flameOutCount;
	}
	public int getOfflineCount() {
		return offLineCount;
	}
	public void setOffLineCount(int offLineCount) {
		this.offLineCount = offLineCount;
	}
	/**
	 * 
	 * @return 车辆连接率百分比
	 */
	public int getConnectRatio() {
		// Integer division truncates: 2 connected out of 3 cars gives 200/3 = 66.
		return carCount==0? 0 : connectedCount*100/carCount;
	}
	/**
	 * 
	 * @return 车辆未连接率百分比
	 */
	public int getUnConnectRatio() {
		// Taken as the complement of the truncated connect ratio, so 2 of 3 gives 34 rather than
		// 100/3 = 33, and the two ratios sum to 100 whenever carCount is non-zero.
		return carCount==0? 0 : 100-getConnectRatio();
	}
	/**
	 * 
	 * @return 运动车占在线车的比例
	 */
	public int getMovingRatio(){
		int denominator = getConnectedCount();
		// The count is multiplied by 100 before dividing, so 3 normal out of 8 connected gives
		// 300/8 = 37; the outage, unlocate, flameout and offline ratios below follow the same
		// rule.
		return denominator == 0 ? 0 : normalCount*100/denominator;
	}
	/**
	 * 
	 * @return 故障车占在线车的比例
	 */
	public int getOutageRatio(){
		int denominator = getConnectedCount();
		return denominator == 0 ? 0 : outageCount*100/denominator;
	}
	/**
	 * 
	 * @return 未定位车占在线车的比例
	 */
	public int getUnlocateRatio(){
		int denominator = getConnectedCount();
		return denominator == 0 ? 0 : unlocateCount*100/denominator;
	}
	/**
	 * 
	 * @return 静止车占在线车的比例
	 */
	public int getFlameoutRatio(){
		int denominator = getConnectedCount();
		return denominator == 0 ? 0 : flameOutCount*100/denominator;
	}
	/**
	 * 
	 * @return 离线车占在线车的比例
	 */
	public int getOfflineRatio(){
		int denominator = getConnectedCount();
		return denominator == 0 ? 0 : offLineCount*100/denominator;
	}
	
}
