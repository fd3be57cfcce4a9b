/*
 * Holds a commune's id, name and coordinates, all as strings.
 */
package com.renvanix.immogeoma.model.entities;

public class CommuneGeocoding {
	public String latitude;
	public String longitude;
	public String id;
	public String name;
}
