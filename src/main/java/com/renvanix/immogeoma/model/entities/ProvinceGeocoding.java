/*
 * Holds a province's coordinates and an array of its communes' geocodings.
 */
package com.renvanix.immogeoma.model.entities;

public class ProvinceGeocoding {
	public String latitude;
	public String longitude;
	
	public CommuneGeocoding[] communes;
	
}
