/*
 * Takes the last cached fix from the first enabled provider that has one; a new instance reads 0,
 * 0 until initLocation finds a fix.
 */
package com.fenbetor.mobile.bios.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 最近一次的定位，没有时经纬度为 0
 */
public class LocationInfoManager {
	private double latitude = 0;
	private double longitude = 0;

	public void initLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return;
		}
		try {
			// No new fix is requested, and a SecurityException from a missing permission leaves
			// both values at 0.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					return;
				}
			}
		} catch (SecurityException e) {
			// 没有定位权限时经纬度为 0
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
