package com.renvanix.immogeoma.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the app's backend web service, which can't be had. Each call is a POST of form
 * parameters to /&lt;method&gt; and is answered as {"serviceresult":{"result":…}} or
 * {"serviceresult":{"error":"…"}}; getAddress, getQuarters and getStreetsAutocomplete answer a bare
 * array, poiByBBox and getRoute a GeoJSON FeatureCollection. GET /pictures/&lt;id&gt; serves the
 * offers' pictures. The state lives in memory, seeded from the data folder (see README.md).
 */
public class BackendServer {

	private static final String UTF_8 = "UTF-8";
	private static final String PICTURES = "/pictures/";
	private static final List<String> BARE = Arrays.asList("getAddress", "getQuarters", "getStreetsAutocomplete",
			"poiByBBox", "getRoute");

	private final File _dataDir;
	private HttpServer _server;
	private Store _store;

	private BackendServer(File dataDir) throws IOException, JSONException {
		_dataDir = dataDir;
		_store = new Store(dataDir);
	}

	/**
	 * Starts a server on the port with the state seeded from dataDir.
	 */
	public static BackendServer start(int port, File dataDir) throws IOException {
		final BackendServer backend;
		try {
			backend = new BackendServer(dataDir);
		}
		catch (JSONException e) {
			throw new IOException("Bad data in " + dataDir + ": " + e.getMessage(), e);
		}
		backend._server = HttpServer.create(new InetSocketAddress(port), 0);
		backend._server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				backend.handle(exchange);
			}
		});
		backend._server.start();
		return backend;
	}

	public void stop() {
		_server.stop(0);
	}

	/**
	 * The state, for the tests to look into.
	 */
	synchronized Store store() {
		return _store;
	}

	/**
	 * Drops every change and reseeds the state from the data folder.
	 */
	public synchronized void reset() throws IOException {
		try {
			_store = new Store(_dataDir);
		}
		catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Arguments: port (8080), data folder (stubs/server/data).
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		start(port, dataDir);
		System.out.println("Backend on http://localhost:" + port + "/ with data from " + dataDir);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(PICTURES)) {
				byte[] picture;
				synchronized (this) {
					picture = _store.picture(path.substring(PICTURES.length()));
				}
				if (picture == null) {
					reply(exchange, 404, "text/plain", "No such picture".getBytes(UTF_8));
				}
				else {
					reply(exchange, 200, picture.length > 1 && picture[0] == (byte) 0x89 ? "image/png" : "image/jpeg", picture);
				}
				return;
			}
			String method = path.substring(1);
			Map<String, String> params = form(exchange);
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String body;
			synchronized (this) {
				try {
					Object result = call(method, params, base);
					if (result == null) {
						reply(exchange, 404, "text/plain", ("No method " + method).getBytes(UTF_8));
						return;
					}
					body = BARE.contains(method) ? result.toString() : envelope("result", result);
				}
				catch (Store.ServiceError e) {
					body = envelope("error", e.getMessage());
				}
			}
			// Apostrophes travel as \u0027: the app hands the route to the map page inside a
			// single-quoted script string ("javascript:addJsonObject('…')").
			reply(exchange, 200, "application/json; charset=utf-8", body.replace("'", "\\u0027").getBytes(UTF_8));
		}
		catch (Exception e) {
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	/**
	 * Runs one web service method; null for an unknown one.
	 */
	private Object call(String method, Map<String, String> p, String base) throws JSONException {
		Store s = _store;
		switch (method) {
		case "minVersion": return s.minVersion(p);
		case "registerDevice": return s.registerDevice(p);
		case "registerLocationSilent": return s.registerLocationSilent(p);
		case "trackPremiumAdView": return s.trackPremiumAdView(p);
		case "trackPremiumAdClick": return s.trackPremiumAdClick(p);
		case "getAddress": return s.getAddress(p);
		case "getQuarters": return s.getQuarters(p);
		case "getAgencies": return s.getAgencies(p);
		case "getProjects": return s.getProjects(p);
		case "premiumAd": return s.premiumAd(p, base);
		case "search": return s.search(p, base);
		case "userOffers": return s.userOffers(p, base);
		case "offerDetail": return s.offerDetail(p, base);
		case "poiByBBox": return s.poiByBBox(p);
		case "getRoute": return s.getRoute(p);
		case "login": return s.login(p);
		case "socialLogin": return s.socialLogin(p);
		case "rememberPasswordUserPrivate": return s.rememberPasswordUserPrivate(p);
		case "existsUser": return s.existsUser(p);
		case "registerUserPrivate": return s.registerUserPrivate(p);
		case "registerUserProfessional": return s.registerUserProfessional(p);
		case "setUserPrivate": return s.setUserPrivate(p);
		case "setUserProfessional": return s.setUserProfessional(p);
		case "upload1_1": return s.upload(p, null);
		case "upload1_2": return s.upload(p, "villa");
		case "upload2": return s.upload(p, "bureau");
		case "upload3": return s.upload(p, null);
		case "upload4": return s.upload(p, "industrial");
		case "upload5": return s.upload(p, "terrain");
		case "update1_1": case "update1_2": case "update2": case "update3": case "update4": case "update5":
			return s.update(p);
		case "addExtraInfo": return s.addExtraInfo(p);
		case "getFullOffer": return s.getFullOffer(p);
		case "geocoding": return s.geocoding(p);
		case "getStreetsAutocomplete": return s.getStreetsAutocomplete(p);
		case "offerDetailPictures": return s.offerDetailPictures(p, base);
		case "uploadPicture1": return s.uploadPicture1(p, base);
		case "deleteOfferPhoto": return s.deleteOfferPhoto(p);
		case "setOfferMainPhoto": return s.setOfferMainPhoto(p);
		default: return null;
		}
	}

	private static String envelope(String key, Object value) throws JSONException {
		return new JSONObject().put("serviceresult", new JSONObject().put(key, value)).toString();
	}

	/**
	 * The query and form-encoded body parameters.
	 */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		String query = exchange.getRequestURI().getRawQuery();
		String text = (query == null ? "" : query + "&") + body.toString(UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
