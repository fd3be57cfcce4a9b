/*
 * Holds a latitude and longitude pair, set once in the constructor, which Marker writes into its
 * text line.
 */
package com.renvanix.immogeoma.widget;

/**
 * A point on the map, in degrees.
 */
public class Location {
	private double latitude;
	private double longitude;

	public Location(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
