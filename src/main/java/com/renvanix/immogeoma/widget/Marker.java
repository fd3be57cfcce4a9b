/*
 * Holds a map marker's position and texts, and formats them as one comma separated line for the
 * map page.
 */
package com.renvanix.immogeoma.widget;

/**
 * A map marker. toString gives the text the map page parses: "lat,lng,title,description", with
 * the characters that would break the page's lists (';', '\'', '\\') and the field separator left
 * out of the texts. A null text is written empty.
 */
public class Marker {
	private Location location;
	private String title;
	private String description;

	public Marker(Location location, String title, String description) {
		this.location = location;
		this.title = title;
		this.description = description;
	}

	public Location getLocation() {
		return location;
	}

	private static String clean(String text) {
		// Each listed character becomes a space, so "A,B" is written "A B" and a marker always
		// splits into exactly four fields.
		return text == null ? "" : text.replaceAll("[;'\\\\,]", " ");
	}

	@Override
	public String toString() {
		return location.getLatitude() + "," + location.getLongitude() + "," + clean(title) + ","
				+ clean(description);
	}
}
