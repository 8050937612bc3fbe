/*
 * Holds one track fix (position, heading, speed, time and state) and moves it across a Parcel.
 * Heading is normalised into 0 up to 360 on every set, including when CREATOR rebuilds an item,
 * and the E6 helpers turn degree coordinates into integer microdegrees.
 */
package com.galdato.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtendTrackItem implements Parcelable{
	//	Latitude and longitude, in degrees.
	private double	latitude;
	private double	longitude;
	private float	direction; // the angle measured clockwise from the north
	private float 	speed;
	// utc timestamp for this fix
	private long	utctime;
	private int		state;

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public float getSpeed() {
		return speed;
	}
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	public long getUtctime() {
		return utctime;
	}
	public void setUtctime(long utctime) {
		this.utctime = utctime;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public float getDirection() {
		return direction;
	}
	public void setDirection(float direction) {
		while(direction < 0) direction += 360;
		while(direction >= 360) direction -= 360;
		this.direction = direction;
	}
	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the reads in createFromParcel exactly.
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeFloat(direction);
		dest.writeFloat(speed);
		dest.writeLong(utctime);
		dest.writeInt(state);
	}
	public static final Parcelable.Creator<ExtendTrackItem> CREATOR = new Creator<ExtendTrackItem>(){
		@Override
		public ExtendTrackItem[] newArray(int size) {
			return new ExtendTrackItem[size];
		}
		@Override
		public ExtendTrackItem createFromParcel(Parcel source) {
			ExtendTrackItem obj = new ExtendTrackItem();
			obj.setLatitude(source.readDouble());
			obj.setLongitude(source.readDouble());
			obj.setDirection(source.readFloat());
			obj.setSpeed(source.readFloat());
			obj.setUtctime(source.readLong());
			obj.setState(source.readInt());
			return obj;
		}
	};
	
	public int generateLatitudeE6(){
		// The int cast truncates toward zero, e.g. 12.5 degrees gives 12500000 and -0.0000019
		// gives -1.
		return (int)(latitude * 1e6);
	}
	
	public int generateLongitudeE6(){
		return (int)(longitude * 1e6);
	}

}
