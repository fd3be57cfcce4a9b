/*
 * Holds one point of interest's name, address, coordinates and two class names.
 */
package com.renvanix.immogeoma.model.entities;

public class POI {
	
	public String address;
	public String longitude;
	public String latitude;
	public String name;
	public String main_class;
	public String name_class;
}
