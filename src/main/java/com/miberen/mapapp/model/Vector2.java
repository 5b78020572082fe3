/*
 * Mutable 2D vector whose operations change it in place and return it for chaining.
 */
package com.miberen.mapapp.model;

/**
 * A 2D vector.
 *
 */
public class Vector2 {

	public double dx;
	public double dy;
	
	public double length() {
		return Math.sqrt(dx * dx + dy * dy);
	}
	
	public Vector2 scale(double s) {
		dx *= s;
		dy *= s;
		return this;
	}
	
	public Vector2 set(float dx, float dy) {
		this.dx = dx;
		this.dy = dy;
		return this;
	}
	
	public Vector2 subtract(Vector2 v) {
		this.dx -= v.dx;
		this.dy -= v.dy;
		return this;
	}
	
	public Vector2 normalize() {
		double len = length();
		// A zero-length vector is left unchanged rather than divided by zero.
		if (len != 0) {
			this.dx /= len;
			this.dy /= len;
		}			
		return this;
	}
	
	/**
	 * Calculate the bearing in degrees.
	 */
	public float bearingDegrees() {
		// The angle runs from the +dx axis toward +dy and is folded into 0 to 360: dx 0 and dy -1
		// give -90, which becomes 270.
		float bearing = (float)Math.toDegrees(Math.atan2(dy, dx));
		if (bearing < 0)
			bearing = 360 + bearing;
		return bearing;
	}
}
