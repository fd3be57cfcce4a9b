package com.renvanix.immogeoma.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map side of the backend: cities with their quarters, the street graph with its door numbers
 * and the points of interest. It finds the street point nearest to a place, places a door number
 * on its street and routes along the streets (Dijkstra on the street lengths).
 */
class Geo {

	private static final double EARTH_RADIUS = 6371000;
	/**
	 * Town driving speed in m/s, for the route times.
	 */
	private static final double SPEED = 30 / 3.6;

	/**
	 * A street: its nodes in order, the door numbers at its first and last node, and the distance
	 * from the first node to each node.
	 */
	static class Street {
		String _name;
		String _city;
		String[] _nodes;
		int _doorFrom;
		int _doorTo;
		double[] _along;
	}

	/**
	 * A point on a street, "along" metres from its first node.
	 */
	static class Place {
		Street _street;
		double _along;
		double _latitude;
		double _longitude;
	}

	private static class Edge {
		String _to;
		Street _street;
		double _length;
	}

	final List<JSONObject> _cities = new ArrayList<JSONObject>();
	final Map<String, JSONObject> _quarters = new LinkedHashMap<String, JSONObject>();
	final List<Street> _streets = new ArrayList<Street>();
	final Map<String, double[]> _nodes = new HashMap<String, double[]>();
	private final Map<String, List<Edge>> _edges = new HashMap<String, List<Edge>>();
	private final JSONArray _pois;

	/**
	 * @param cities [{code, name, bbox:[minLon,minLat,maxLon,maxLat], latitude, longitude,
	 *            quarters:[{id, name, latitude, longitude}]}]
	 * @param streets {nodes:{id:[lat,lon]}, streets:[{name, city, nodes:[ids], doors:[from,to]}]}
	 * @param pois [{name, main_class, name_class, adresse, latitude, longitude}]
	 */
	Geo(JSONArray cities, JSONObject streets, JSONArray pois) throws JSONException {
		for (int i = 0; i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			_cities.add(city);
			JSONArray quarters = city.getJSONArray("quarters");
			for (int j = 0; j < quarters.length(); j++) {
				JSONObject quarter = quarters.getJSONObject(j);
				quarter.put("city", city.getString("code"));
				_quarters.put(quarter.getString("id"), quarter);
			}
		}
		JSONObject nodes = streets.getJSONObject("nodes");
		for (java.util.Iterator<String> it = nodes.keys(); it.hasNext();) {
			String id = it.next();
			JSONArray point = nodes.getJSONArray(id);
			_nodes.put(id, new double[] { point.getDouble(0), point.getDouble(1) });
		}
		JSONArray list = streets.getJSONArray("streets");
		for (int i = 0; i < list.length(); i++) {
			JSONObject json = list.getJSONObject(i);
			Street street = new Street();
			street._name = json.getString("name");
			street._city = json.getString("city");
			JSONArray ids = json.getJSONArray("nodes");
			street._nodes = new String[ids.length()];
			street._along = new double[ids.length()];
			for (int j = 0; j < ids.length(); j++) {
				street._nodes[j] = ids.getString(j);
				if (j > 0) {
					double length = distance(street._nodes[j - 1], street._nodes[j]);
					street._along[j] = street._along[j - 1] + length;
					addEdge(street._nodes[j - 1], street._nodes[j], street, length);
					addEdge(street._nodes[j], street._nodes[j - 1], street, length);
				}
			}
			street._doorFrom = json.getJSONArray("doors").getInt(0);
			street._doorTo = json.getJSONArray("doors").getInt(1);
			_streets.add(street);
		}
		_pois = pois;
	}

	// -----------------------------------------------------------------------------------------
	// PLACES
	// -----------------------------------------------------------------------------------------
	JSONObject city(String code) {
		for (JSONObject city : _cities) {
			if (city.optString("code").equals(code)) {
				return city;
			}
		}
		return null;
	}

	/**
	 * The city whose box holds the point, or else the one with the nearest centre.
	 */
	JSONObject city(double latitude, double longitude) throws JSONException {
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (JSONObject city : _cities) {
			JSONArray bbox = city.getJSONArray("bbox");
			if (longitude >= bbox.getDouble(0) && latitude >= bbox.getDouble(1) && longitude <= bbox.getDouble(2)
					&& latitude <= bbox.getDouble(3)) {
				return city;
			}
			double d = distance(latitude, longitude, city.getDouble("latitude"), city.getDouble("longitude"));
			if (d < bestDistance) {
				bestDistance = d;
				best = city;
			}
		}
		return best;
	}

	JSONObject nearestQuarter(String cityCode, double latitude, double longitude) throws JSONException {
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (JSONObject quarter : _quarters.values()) {
			double d = distance(latitude, longitude, quarter.getDouble("latitude"), quarter.getDouble("longitude"));
			if (quarter.getString("city").equals(cityCode) && d < bestDistance) {
				bestDistance = d;
				best = quarter;
			}
		}
		return best;
	}

	/**
	 * The point nearest to the given one on the streets of its city.
	 */
	Place nearestPlace(double latitude, double longitude) throws JSONException {
		String cityCode = city(latitude, longitude).getString("code");
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Street street : _streets) {
			if (!street._city.equals(cityCode)) {
				continue;
			}
			for (int i = 1; i < street._nodes.length; i++) {
				double[] a = _nodes.get(street._nodes[i - 1]);
				double[] b = _nodes.get(street._nodes[i]);
				// Projection on the segment in a flat frame scaled to the latitude.
				double k = Math.cos(Math.toRadians(latitude));
				double dx = (b[1] - a[1]) * k, dy = b[0] - a[0];
				double px = (longitude - a[1]) * k, py = latitude - a[0];
				double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / (dx * dx + dy * dy)));
				double lat = a[0] + t * (b[0] - a[0]), lon = a[1] + t * (b[1] - a[1]);
				double d = distance(latitude, longitude, lat, lon);
				if (d < bestDistance) {
					bestDistance = d;
					best = new Place();
					best._street = street;
					best._along = street._along[i - 1] + t * (street._along[i] - street._along[i - 1]);
					best._latitude = lat;
					best._longitude = lon;
				}
			}
		}
		return best;
	}

	/**
	 * The door number at a place, interpolated along the street's door range.
	 */
	int door(Place place) {
		Street s = place._street;
		double length = s._along[s._along.length - 1];
		return (int) Math.round(s._doorFrom + (length == 0 ? 0 : place._along / length) * (s._doorTo - s._doorFrom));
	}

	/**
	 * The place of a door number on a street; numbers out of range go to the nearest end.
	 */
	Place placeOfDoor(Street street, int door) {
		double fraction = street._doorTo == street._doorFrom ? 0 : (door - street._doorFrom)
				/ (double) (street._doorTo - street._doorFrom);
		return placeAt(street, Math.max(0, Math.min(1, fraction)) * street._along[street._along.length - 1]);
	}

	Place placeAt(Street street, double along) {
		int i = 1;
		while (i < street._nodes.length - 1 && street._along[i] < along) {
			i++;
		}
		double[] a = _nodes.get(street._nodes[i - 1]);
		double[] b = _nodes.get(street._nodes[i]);
		double segment = street._along[i] - street._along[i - 1];
		double t = segment == 0 ? 0 : Math.max(0, Math.min(1, (along - street._along[i - 1]) / segment));
		Place place = new Place();
		place._street = street;
		place._along = along;
		place._latitude = a[0] + t * (b[0] - a[0]);
		place._longitude = a[1] + t * (b[1] - a[1]);
		return place;
	}

	/**
	 * What getAddress answers for a point: the nearest street point's address, city (prov_name),
	 * quarter (com_name), door and street; "city" and "quarter" carry their codes.
	 */
	JSONObject describe(double latitude, double longitude) throws JSONException {
		JSONObject city = city(latitude, longitude);
		Place place = nearestPlace(latitude, longitude);
		JSONObject quarter = nearestQuarter(city.getString("code"), latitude, longitude);
		JSONObject json = new JSONObject();
		String street = place == null ? "" : place._street._name;
		int door = place == null ? 0 : door(place);
		String quarterName = quarter == null ? "" : quarter.getString("name");
		json.put("address", (place == null ? "" : door + " " + street + ", ") + (quarter == null ? "" : quarterName + ", ")
				+ city.getString("name"));
		json.put("prov_name", city.getString("name"));
		json.put("com_name", quarterName);
		json.put("door", door);
		json.put("street", street);
		json.put("city", city.getString("code"));
		json.put("quarter", quarter == null ? "" : quarter.getString("id"));
		return json;
	}

	/**
	 * The street of a city with this name, ignoring case; else the first whose name contains it.
	 */
	Street street(String cityCode, String name) {
		Street partial = null;
		for (Street street : _streets) {
			if (street._city.equals(cityCode)) {
				if (street._name.equalsIgnoreCase(name.trim())) {
					return street;
				}
				if (partial == null && street._name.toLowerCase().contains(name.trim().toLowerCase())) {
					partial = street;
				}
			}
		}
		return partial;
	}

	/**
	 * The quarters a street runs through, each with the street node nearest to its centre.
	 */
	JSONArray quartersOf(Street street) throws JSONException {
		Map<String, double[]> best = new LinkedHashMap<String, double[]>();
		for (String id : street._nodes) {
			double[] node = _nodes.get(id);
			JSONObject quarter = nearestQuarter(street._city, node[0], node[1]);
			double d = distance(node[0], node[1], quarter.getDouble("latitude"), quarter.getDouble("longitude"));
			double[] known = best.get(quarter.getString("id"));
			if (known == null || d < known[2]) {
				best.put(quarter.getString("id"), new double[] { node[0], node[1], d });
			}
		}
		JSONArray communes = new JSONArray();
		for (Map.Entry<String, double[]> entry : best.entrySet()) {
			communes.put(commune(_quarters.get(entry.getKey()), entry.getValue()[0], entry.getValue()[1]));
		}
		return communes;
	}

	/**
	 * A quarter as geocoding lists it: {latitude, longitude, id, name}.
	 */
	JSONObject commune(JSONObject quarter, double latitude, double longitude) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("latitude", latitude);
		json.put("longitude", longitude);
		json.put("id", quarter.getInt("id"));
		json.put("name", quarter.getString("name"));
		return json;
	}

	// -----------------------------------------------------------------------------------------
	// POINTS OF INTEREST AND ROUTES
	// -----------------------------------------------------------------------------------------
	JSONObject pois(double minLon, double minLat, double maxLon, double maxLat) throws JSONException {
		JSONArray features = new JSONArray();
		for (int i = 0; i < _pois.length(); i++) {
			JSONObject poi = _pois.getJSONObject(i);
			double lat = poi.getDouble("latitude"), lon = poi.getDouble("longitude");
			if (lon >= minLon && lon <= maxLon && lat >= minLat && lat <= maxLat) {
				JSONObject properties = new JSONObject();
				properties.put("name", poi.getString("name"));
				properties.put("main_class", poi.getString("main_class"));
				properties.put("name_class", poi.getString("name_class"));
				properties.put("adresse", poi.getString("adresse"));
				features.put(feature("Point", new JSONArray().put(lon).put(lat), properties));
			}
		}
		return collection(features);
	}

	/**
	 * The shortest street path from the node nearest to the start to the node nearest to the end,
	 * one LineString per stretch on the same street, with its length (m), time (s) and the turn
	 * into it (degrees clockwise from straight on, 0 for the first).
	 */
	JSONObject route(double lat1, double lon1, double lat2, double lon2) throws JSONException {
		String from = nearestNode(lat1, lon1), to = nearestNode(lat2, lon2);
		Map<String, Double> dist = new HashMap<String, Double>();
		Map<String, Edge> previous = new HashMap<String, Edge>();
		Map<String, String> previousNode = new HashMap<String, String>();
		PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>(16, new java.util.Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				return Double.compare((Double) a[1], (Double) b[1]);
			}
		});
		dist.put(from, 0.0);
		queue.add(new Object[] { from, 0.0 });
		while (!queue.isEmpty()) {
			Object[] head = queue.poll();
			String node = (String) head[0];
			if ((Double) head[1] > dist.get(node)) {
				continue;
			}
			if (node.equals(to)) {
				break;
			}
			List<Edge> edges = _edges.get(node);
			for (Edge edge : edges == null ? new ArrayList<Edge>() : edges) {
				double d = dist.get(node) + edge._length;
				if (!dist.containsKey(edge._to) || d < dist.get(edge._to)) {
					dist.put(edge._to, d);
					previous.put(edge._to, edge);
					previousNode.put(edge._to, node);
					queue.add(new Object[] { edge._to, d });
				}
			}
		}
		List<String> path = new ArrayList<String>();
		List<Edge> steps = new ArrayList<Edge>();
		if (from != null && dist.containsKey(to)) {
			for (String node = to; !node.equals(from); node = previousNode.get(node)) {
				path.add(0, node);
				steps.add(0, previous.get(node));
			}
			path.add(0, from);
		}
		JSONArray features = new JSONArray();
		double previousBearing = 0;
		int i = 0;
		while (i < steps.size()) {
			String name = steps.get(i)._street._name;
			double firstBearing = bearing(path.get(i), path.get(i + 1));
			JSONArray coordinates = new JSONArray().put(point(path.get(i)));
			double length = 0;
			while (i < steps.size() && steps.get(i)._street._name.equals(name)) {
				length += steps.get(i)._length;
				coordinates.put(point(path.get(i + 1)));
				i++;
			}
			JSONObject properties = new JSONObject();
			properties.put("streetname", name);
			properties.put("tiempo", Math.round(length / SPEED));
			properties.put("longitud", Math.round(length));
			properties.put("angulo", features.length() == 0 ? 0 : Math.round((firstBearing - previousBearing + 360) % 360) % 360);
			features.put(feature("LineString", coordinates, properties));
			previousBearing = bearing(path.get(i - 1), path.get(i));
		}
		return collection(features);
	}

	private String nearestNode(double latitude, double longitude) {
		String best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Map.Entry<String, double[]> entry : _nodes.entrySet()) {
			double d = distance(latitude, longitude, entry.getValue()[0], entry.getValue()[1]);
			if (d < bestDistance) {
				bestDistance = d;
				best = entry.getKey();
			}
		}
		return best;
	}

	private JSONArray point(String node) throws JSONException {
		double[] p = _nodes.get(node);
		return new JSONArray().put(p[1]).put(p[0]);
	}

	private static JSONObject feature(String type, JSONArray coordinates, JSONObject properties) throws JSONException {
		JSONObject geometry = new JSONObject();
		geometry.put("type", type);
		geometry.put("coordinates", coordinates);
		JSONObject feature = new JSONObject();
		feature.put("type", "Feature");
		feature.put("geometry", geometry);
		feature.put("properties", properties);
		return feature;
	}

	private static JSONObject collection(JSONArray features) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "FeatureCollection");
		json.put("features", features);
		return json;
	}

	private void addEdge(String from, String to, Street street, double length) {
		Edge edge = new Edge();
		edge._to = to;
		edge._street = street;
		edge._length = length;
		if (!_edges.containsKey(from)) {
			_edges.put(from, new ArrayList<Edge>());
		}
		_edges.get(from).add(edge);
	}

	// -----------------------------------------------------------------------------------------
	// MEASURES
	// -----------------------------------------------------------------------------------------
	private double distance(String a, String b) {
		double[] p = _nodes.get(a), q = _nodes.get(b);
		return distance(p[0], p[1], q[0], q[1]);
	}

	/**
	 * Great-circle distance in metres.
	 */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}

	/**
	 * Initial bearing from node a to node b, degrees clockwise from north.
	 */
	private double bearing(String a, String b) {
		double[] p = _nodes.get(a), q = _nodes.get(b);
		double lat1 = Math.toRadians(p[0]), lat2 = Math.toRadians(q[0]), dLon = Math.toRadians(q[1] - p[1]);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
}
