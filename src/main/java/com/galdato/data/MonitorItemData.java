/*
 * Mutable holder pairing a vehicle's last android Location fix with its integer state code. The
 * location is null until setLocation is called.
 */
package com.galdato.data;

import android.location.Location;

/**
 * A monitored vehicle's last fix and its state code.
 */
public class MonitorItemData {
	private Location location;
	private int state;

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
