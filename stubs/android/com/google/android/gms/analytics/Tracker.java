/*
 * Stand-in for the Google Analytics tracker: it keeps the fields set on it and the hits sent, so
 * they can be read back; nothing goes to the network.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final Map<String, String> _fields = new HashMap<String, String>();
	private final List<Map<String, String>> _sent = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		_fields.put("&tid", trackingId);
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		_fields.put("&aip", String.valueOf(!enabled));
	}

	public void setScreenName(String screenName) {
		_fields.put("&cd", screenName);
	}

	public void setClientId(String clientId) {
		_fields.put("&cid", clientId);
	}

	public void set(String key, String value) {
		_fields.put(key, value);
	}

	/**
	 * Records the hit together with the fields set so far.
	 */
	public void send(Map<String, String> params) {
		final Map<String, String> hit = new HashMap<String, String>(_fields);
		hit.putAll(params);
		_sent.add(hit);
	}

	/**
	 * The library's Tracker has no such method; this returns the live list, so later sends appear
	 * in it.
	 */
	public List<Map<String, String>> getSentHits() {
		return _sent;
	}
}
