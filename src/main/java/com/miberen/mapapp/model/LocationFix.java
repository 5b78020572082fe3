package com.miberen.mapapp.model;

/**
 * Simple wrapper for a location fix information.
 * 
 *
 */
public interface LocationFix {
	
	public double getLatitude();

	public double getLongitude();
		
	public float getAltitude();

	/**
	 * Tells whether getAltitude holds a real value.
	 */
	public boolean hasAltitude();

	public boolean hasTime();

	public long getTime();

	public void setAltitude(float altitude);
}
