package com.renvanix.immogeoma.server;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The backend's nearest-point address (getAddress), on two towns side by side: Alpha, with one
 * street running north from door 1 to door 101, and Beta just east of it.
 */
public class GeoTest {

	private final Geo _geo;

	public GeoTest() throws Exception {
		_geo = new Geo(new JSONArray("[{code:'1', name:'Alpha', bbox:[-7.7,33.4,-7.59,33.6], latitude:33.5, longitude:-7.65,"
				+ " quarters:[{id:11, name:'Nord', latitude:33.52, longitude:-7.65}, {id:12, name:'Sud', latitude:33.5, longitude:-7.65}]},"
				+ " {code:'2', name:'Beta', bbox:[-7.59,33.4,-7.5,33.6], latitude:33.5, longitude:-7.55,"
				+ " quarters:[{id:21, name:'Port', latitude:33.5, longitude:-7.55}]}]"),
				new JSONObject("{nodes:{a:[33.5,-7.6], b:[33.52,-7.6], c:[33.505,-7.5895], d:[33.515,-7.5895]},"
						+ " streets:[{name:'Rue Une', city:'1', nodes:['a','b'], doors:[1,101]},"
						+ " {name:'Rue Deux', city:'2', nodes:['c','d'], doors:[2,40]}]}"), new JSONArray());
	}

	@Test
	public void theDoorIsPlacedAlongTheNearestStreetPoint() throws Exception {
		// A quarter of the way up, 100 m off the street.
		final JSONObject place = _geo.describe(33.505, -7.599);
		assertEquals("26 Rue Une, Sud, Alpha", place.getString("address"));
		assertEquals("Alpha Sud 26 Rue Une", place.getString("prov_name") + " " + place.getString("com_name") + " "
				+ place.getInt("door") + " " + place.getString("street"));
		// Past the street's end: its last door.
		assertEquals("101 Rue Une, Nord, Alpha", _geo.describe(33.53, -7.6).getString("address"));
	}

	@Test
	public void onlyTheStreetsOfTheTownHoldingThePointCount() throws Exception {
		// Rue Deux, across the town line, is ten times nearer.
		assertEquals("Rue Une", _geo.describe(33.505, -7.5905).getString("street"));
		assertEquals("Beta", _geo.describe(33.505, -7.5885).getString("prov_name"));
	}
}
