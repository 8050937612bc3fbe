/*
 * Keeps one process-wide holder for the car being monitored and for a list of statistic items with
 * its type, reached through getInstance. destroyInstance drops the holder, and the next
 * getInstance starts with null fields and statType -1.
 */
package com.galdato.data;

import android.content.Context;

import java.util.ArrayList;

public class CarMonitorDataPool {
	private ArrayList<StatItemData> statItemList;
	/**
	 * -1 is the value before any setStatType call and lies outside StatItemData's types 1 to 8.
	 */
	private int statType = -1;
	private CarItemData monitoredCar;
	
	public void setMonitoredCar(CarItemData monitoredCar) {
		this.monitoredCar = monitoredCar;
	}
	public CarItemData getMonitoredCar() {
		return monitoredCar;
	}
	public ArrayList<StatItemData> getStatItemList() {
		return statItemList;
	}
	public void setStatItemList(ArrayList<StatItemData> statItemList) {
		this.statItemList = statItemList;
	}
	public int getStatType() {
		return statType;
	}
	public void setStatType(int statType) {
		this.statType = statType;
	}

	private static CarMonitorDataPool singleton = null;
	private Context context;

	private CarMonitorDataPool(Context c){
		context = c;
	}
	/**
	 * Only the first caller's Context is kept. Later Contexts are ignored until destroyInstance
	 * clears the instance.
	 */
	public static CarMonitorDataPool getInstance(Context c){
		if(singleton == null){
			singleton = new CarMonitorDataPool(c);
		}
		return singleton;
	}
	public static void destroyInstance(){
		singleton = null;
	}
}
