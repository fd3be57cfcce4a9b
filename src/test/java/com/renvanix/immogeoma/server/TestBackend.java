/*
 * Keeps one in-process HTTP backend for the whole test run and lets tests read and change its
 * in-memory state. fresh() starts the BackendServer on first use, and on every call it swaps in a
 * Store reseeded from stubs/server/data. All other methods reach that Store through store(), so
 * they throw a NullPointerException until fresh() has run once.
 */
package com.renvanix.immogeoma.server;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend replacement for the tests: started once on the port that config.properties names,
 * reseeded for each test, and open to the tests' questions about what it recorded.
 */
public final class TestBackend {

	private static BackendServer server;

	private TestBackend() {
	}

	/**
	 * Starts the backend if needed and reseeds it from stubs/server/data.
	 */
	public static synchronized void fresh() throws IOException {
		if (server == null) {
			server = BackendServer.start(8080, new File("stubs/server/data"));
		}
		server.reset();
	}

	/**
	 * Asked anew each time because reset() replaces the Store; a Store held across fresh() calls
	 * would show stale state.
	 */
	private static Store store() {
		return server.store();
	}

	public static int adViews(String offerId) {
		final Integer n = store()._adViews.get(offerId);
		// n is null when nothing was recorded for the offer, which reads as 0.
		return n == null ? 0 : n;
	}

	public static int adClicks(String offerId) {
		final Integer n = store()._adClicks.get(offerId);
		return n == null ? 0 : n;
	}

	/**
	 * @return The devices registered for push, by device id.
	 */
	public static java.util.Map<String, JSONObject> devices() {
		// Returns the Store's own map, not a copy, and the next fresh() leaves that map behind.
		return store()._devices;
	}

	public static java.util.List<JSONObject> locations() {
		return store()._locations;
	}

	public static java.util.List<String> reminders() {
		return store()._reminders;
	}

	/**
	 * @return The stored users with this e-mail (more than one would be a fault).
	 */
	public static java.util.List<JSONObject> users(String email) {
		final java.util.List<JSONObject> found = new java.util.ArrayList<JSONObject>();
		for (JSONObject user : store()._users) {
			if (user.optString("email").equalsIgnoreCase(email)) {
				found.add(user);
			}
		}
		return found;
	}

	/**
	 * @return The stored offer (FullOffer field names, plus pictures and position), or null.
	 */
	public static JSONObject offer(int id) {
		return store()._offers.get(id);
	}

	/**
	 * Signs a private user up, as the registration screen does.
	 */
	public static void addUser(String email, String password) throws JSONException {
		final java.util.Map<String, String> p = new java.util.HashMap<String, String>();
		p.put("email", email);
		p.put("password", password);
		// Reaches the same Store method that a POST to /registerUserPrivate does, but without
		// going through HTTP.
		store().registerUserPrivate(p);
	}

	public static void setMinVersion(int version) throws JSONException {
		store()._settings.put("minVersion", version);
	}
}
