/*
 * Stand-in for Google Analytics' hit builders: each builds the map of fields that Tracker.send
 * records.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		protected final Map<String, String> _params = new HashMap<String, String>();

		public AppViewBuilder() {
			_params.put("&t", "screenview");
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(_params);
		}
	}

	/**
	 * Here EventBuilder extends AppViewBuilder; in the library both extend HitBuilders.HitBuilder.
	 */
	public static class EventBuilder extends AppViewBuilder {

		public EventBuilder() {
			_params.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			_params.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			_params.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			_params.put("&el", label);
			return this;
		}
	}
}
