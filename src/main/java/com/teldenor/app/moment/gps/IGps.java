/*
 * Defines a GPS source that is started and stopped explicitly and exposes the latest accepted fix,
 * both as separate values and as a Location. Altitude, speed, bearing and accuracy are each given
 * as a has-flag plus a value, and the value only counts when its flag is true. getGpsState reports
 * provider availability apart from the fix, so a cached fix can exist while the provider is
 * disabled or out of service.
 */
package com.teldenor.app.moment.gps;

import android.location.Location;

public interface IGps {
	
	/**
	 * start working
	 */
	public void start();
	
	/**
	 * stop working
	 */
	public void stop();

	/**
	 * return UTC obtained from GPS
	 * @return UTC time
	 */
	public long getTime();
	
	/**
	 * return gps latitude
	 * @return latitude
	 */
	public double getLatitude();
	
	/**
	 * return gps longitude
	 * @return longitude
	 */
	public double getLongitude();
	
	/**
	 * have or not int the altitude information
	 * @return  true or false
	 */
	public boolean isHasAltitude();
	
	/**
	 * If and only if hasAltitude returns true then the return value is
     * defined.
	 * @return height above sea level
	 */
	public double getAltitude();
	
	/**
	 * have or not int the speed information
	 * @return true or false
	 */
	public boolean isHasSpeed();
	
	/**
	 * If and only if hasSpeed returns true then the return value is
     * defined.
	 * @return speed(m/s)
	 */
	public float getSpeed();
	
	/**
	 * have or not int the bearing information
	 * @return true or false
	 */
	public boolean isHasBearing();
	
	/**
	 * If and only if bearing returns true then the return value is
     * defined.
	 * @return bearing(degrees)
	 */
	public float getBearing();
	
	/**
	 * have or not int the accuracy
	 * @return true or false
	 */
	public boolean isHasAccuracy();
	
	/**
	 * If and only if accuracy returns true then the return value is
     * defined.
	 * @return accuracy(meters)
	 */
	public float getAccuracy();
	
	/**
	 * Obtain the parameters specific
	 * @return location
	 */
	public Location getLocation();
	
	/**
	 * return current gps status
	 * @return gps status
	 */
	public GpsState getGpsState();

}
