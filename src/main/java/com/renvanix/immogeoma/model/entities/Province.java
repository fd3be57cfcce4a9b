/*
 * Pairs a province id with its name, both as strings.
 */
package com.renvanix.immogeoma.model.entities;

public class Province {
	public String id;
	public String province;
}
