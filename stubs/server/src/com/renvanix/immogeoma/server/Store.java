package com.renvanix.immogeoma.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's state, kept in memory and seeded from the data folder: users, offers (stored under
 * the app's FullOffer field names) with their pictures, agencies, the map (see {@link Geo}) and what
 * the app reports (devices, locations, premium ad views and clicks, password reminders). There is
 * one method per web service call; a {@link ServiceError} becomes the reply's error.
 */
class Store {

	/**
	 * A refusal the app is told about in the reply's "error".
	 */
	static class ServiceError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		ServiceError(String message) {
			super(message);
		}
	}

	private static final String UTF_8 = "UTF-8";
	private static final String PRIVATE_USER = "2";
	private static final List<String> OPERATIONS = Arrays.asList("", "sell", "rent", "share");

	/**
	 * Wizard parameter : FullOffer field. operation, type and ttc_hc are handled apart.
	 */
	private static final Map<String, String> OFFER_FIELDS = pairs("subtypes:offertype_oid,price:price,"
			+ "size:sizefunctional,terrainSize:sizebuilt,hasFurnitureS:hasfurniture_s,bedroms:numberofbedrooms_h,"
			+ "salons:numberofsalons,bathroomsMin:numberofbathrooms,kitchen:haskitchen,toilets:wcs,"
			+ "diningrooms:numberofdining,bathtubs:bathtubs,rooms:numberofrooms,arranged:localcommercialbuilt,"
			+ "facades:numberoffacades,facing_oid:facing_oid,numberoffloors_oid:numberoffloors_oid,garret:mezzanine,"
			+ "garretSize:loftsize,advertiserProfile:advertiserprofile_oid,negociablePrice:prizenegotiable,"
			+ "rentDay:dailyrent,rentDeposit:depositamount,rentMonth:monthlyrent,rentWeek:weklyrent,"
			+ "hasRentPasdeporte:pasdeporte,rentPasdeporte:locationamount,hasRentDeposit:deposit,"
			+ "shareDeposit:depositamountshare,hasShareDeposit:depositshare,rentMonthNegotiable:monthlyrentnegotiable,"
			+ "rentDayNegotiable:dailyrentnegotiable,rentWeekNegotiable:weeklyrentnegotiable,"
			+ "negociableRentDeposit:depositnegotiable,negociableRentPasdeporte:pasdeportenegotiable,"
			+ "negociableShareDeposit:depositnegotiableshare,shareMonth:monthlyrentshare,shareDay:dailyrentshare,"
			+ "hasSharePasdeporte:pasdeporteshare,shareMonthNegotiable:monthlyrentnegotiableshare,"
			+ "negociableSharePasdeporte:pasdeportenegotiableshare,shareWeek:weklyrentshare,"
			+ "sharePasdeporte:pasdeporteamountshare,shareWeekNegotiable:weeklyrentnegotiableshare,"
			+ "shareDayNegotiable:dailyrentnegotiableshare,pricecomm:pricecomm,"
			+ "priceCommercialNegotiable:pricenegotiablecomm,longdurationrent:longdurationrent,"
			+ "shortdurationrent:shortdurationrent,weekdurationrent:weekdurationrent,daydurationrent:daydurationrent,"
			+ "longdurationshare:longdurationshare,shortdurationshare:shortdurationshare,"
			+ "weekdurationshare:weekdurationshare,daydurationshare:daydurationshare,formOfPayment:formofpayment_oid,"
			+ "turnover:turnover,operatingprofit:operatingprofit,fondsyear:fondsyear,monthlyRentFond:monthlyrentfond,"
			+ "percerntOfTurnover:percentofturnover");

	/**
	 * addExtraInfo parameters whose FullOffer field has another name; the others keep theirs.
	 */
	private static final Map<String, String> EXTRA_FIELDS = pairs("numberoffloors_oid:villafloor_oid,"
			+ "offerToNewSecond:newsecond_oid,offerToStateConstruction:stateconstruction_oid,hasKitchen:haskitchen,"
			+ "airConditioning:airconditioning,storageSpace:storagespace,waterT:water_t,telephoneT:telephone_t,"
			+ "electricityT:electricity_t,roadT:road,sewerT:sewer_t,parkingSpacesHO:parkingspaces_ho,"
			+ "secureBuilding:securitydoor,swimmingPoolH:swimmingpool_h,spaHammam:spahammam,gymnasiumH:gymnasium_h,"
			+ "tennisH:tennis_h,golfH:golf_h,monthlyPension:monthlypension");
	private static final List<String> EXTRA_SKIPPED = Arrays.asList("offerid", "email", "password", "groundFloorHeight",
			"authEmail", "authPassword");

	/**
	 * Search filter keys: flags wanting a set field, minima, and codes wanting an equal field.
	 */
	private static final Map<String, String> FILTER_FLAGS = pairs("furniture:hasfurniture_s,arranged:localcommercialbuilt,"
			+ "airConditioning:airconditioning,kitchen:haskitchen,heating:centralheating,storageSpace:storagespace,"
			+ "terracesOrBalconies:terrace,utilityRoom:utilityroom_oid,pool:swimmingpool_h,spaHammam:spahammam,"
			+ "golfH:golf_h,tennisH:tennis_h,gymnasiumH:gymnasium_h,playground:playground,secureBuilding:securitydoor,"
			+ "restaurant:restauration,waterT:water_t,roadT:road,sewerT:sewer_t,video:youtube,elevator:elevator");
	private static final Map<String, String> FILTER_MINIMA = pairs("roomsMin:numberofrooms,bedroms:numberofbedrooms_h,"
			+ "bathroomsMin:numberofbathrooms,toiletsMin:wcs,salonsMin:numberofsalons,"
			+ "parkingPlacesMin:parkingspaces_ho,turnover:turnover");
	private static final Map<String, String> FILTER_CODES = pairs("constructionState:newsecond_oid,"
			+ "propertyState:statesecondhand_oid,deliveryState:stateatdelivery_oid,"
			+ "developmentState:statedevelopment_oid,parkingConditions:parkingconditions,viewQuality:viewquality");

	/**
	 * FullOffer flags and counts as the offer detail words them.
	 */
	private static final Map<String, String> FEATURE_LABELS = pairs("elevator:Elevator,terrace:Terrace,"
			+ "swimmingpool_h:Swimming pool,parking:Parking,airconditioning:Air conditioning,centralheating:Central heating,"
			+ "hasfurniture_s:Furnished,haskitchen:Equipped kitchen,concierge_ho:Concierge,securitydoor:Secure building,"
			+ "viewsea:Sea view,viewgarden:Garden view,viewmountain:Mountain view,storagespace:Storage space,"
			+ "spahammam:Hammam,chimney:Fireplace,greenarea_h:Green area");
	private static final Map<String, String> COUNT_LABELS = pairs("numberofbedrooms_h:Bedrooms,numberofsalons:Living rooms,"
			+ "numberofbathrooms:Bathrooms,wcs:Toilets,numberofrooms:Rooms,numberoffacades:Facades");

	private final Geo _geo;
	final JSONObject _settings;
	final List<JSONObject> _users = new ArrayList<JSONObject>();
	private final List<JSONObject> _agencies = new ArrayList<JSONObject>();
	final TreeMap<Integer, JSONObject> _offers = new TreeMap<Integer, JSONObject>();
	private final Map<String, byte[]> _pictures = new HashMap<String, byte[]>();
	private int _uploadedPictures = 0;

	// What the app reported
	final Map<String, JSONObject> _devices = new LinkedHashMap<String, JSONObject>();
	final List<JSONObject> _locations = new ArrayList<JSONObject>();
	final Map<String, Integer> _adViews = new HashMap<String, Integer>();
	final Map<String, Integer> _adClicks = new HashMap<String, Integer>();
	final List<String> _reminders = new ArrayList<String>();

	Store(File dir) throws IOException, JSONException {
		_settings = new JSONObject(read(new File(dir, "settings.json")));
		_geo = new Geo(new JSONArray(read(new File(dir, "cities.json"))), new JSONObject(read(new File(dir,
				"streets.json"))), new JSONArray(read(new File(dir, "pois.json"))));
		addAll(_users, new JSONArray(read(new File(dir, "users.json"))));
		addAll(_agencies, new JSONArray(read(new File(dir, "agencies.json"))));
		List<JSONObject> offers = new ArrayList<JSONObject>();
		addAll(offers, new JSONArray(read(new File(dir, "offers.json"))));
		for (JSONObject offer : offers) {
			Calendar date = Calendar.getInstance();
			date.add(Calendar.DAY_OF_MONTH, -offer.optInt("daysAgo"));
			offer.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime()));
			offer.put("operationtype_oid", String.valueOf(OPERATIONS.indexOf(offer.getString("operation"))));
			locate(offer);
			_offers.put(offer.getInt("oid"), offer);
		}
		File[] pictures = new File(dir, "pictures").listFiles();
		for (File picture : pictures == null ? new File[0] : pictures) {
			_pictures.put(picture.getName().replaceAll("\\.[a-z]+$", ""), Files.readAllBytes(picture.toPath()));
		}
	}

	// -----------------------------------------------------------------------------------------
	// APP AND DEVICE
	// -----------------------------------------------------------------------------------------
	Object minVersion(Map<String, String> p) throws JSONException {
		return _settings.getInt("minVersion");
	}

	Object registerDevice(Map<String, String> p) throws JSONException {
		JSONObject device = new JSONObject();
		device.put("token", p(p, "token"));
		device.put("senderId", p(p, "senderId"));
		device.put("user", p(p, "authEmail"));
		_devices.put(p(p, "deviceId"), device);
		return true;
	}

	Object registerLocationSilent(Map<String, String> p) throws JSONException {
		JSONObject location = new JSONObject();
		location.put("latitude", p(p, "latitude"));
		location.put("longitude", p(p, "longitude"));
		location.put("user", p(p, "authEmail"));
		_locations.add(location);
		return true;
	}

	Object trackPremiumAdView(Map<String, String> p) {
		return count(_adViews, p(p, "offerId"));
	}

	Object trackPremiumAdClick(Map<String, String> p) {
		return count(_adClicks, p(p, "offerId"));
	}

	// -----------------------------------------------------------------------------------------
	// PLACES
	// -----------------------------------------------------------------------------------------
	Object getAddress(Map<String, String> p) throws JSONException {
		return new JSONArray().put(_geo.describe(required(p, "latitude"), required(p, "longitude")));
	}

	Object getQuarters(Map<String, String> p) throws JSONException {
		JSONArray quarters = new JSONArray();
		for (JSONObject quarter : _geo._quarters.values()) {
			if (quarter.getString("city").equals(p(p, "province"))) {
				quarters.put(new JSONObject().put("id", quarter.getInt("id")).put("name", quarter.getString("name")));
			}
		}
		return quarters;
	}

	/**
	 * commune is a ville or quarter code ("-" for none), province a ville code. Without a street
	 * the answer is the ville (or quarter) centre and its quarters; with one, the street's middle
	 * or the given door number, and the quarters the street runs through.
	 */
	Object geocoding(Map<String, String> p) throws JSONException {
		JSONObject quarter = _geo._quarters.get(p(p, "commune"));
		String cityCode = quarter != null ? quarter.getString("city") : _geo.city(p(p, "commune")) != null ? p(p,
				"commune") : p(p, "province");
		JSONObject city = _geo.city(cityCode);
		if (city == null) {
			throw new ServiceError("Unknown town");
		}
		JSONObject result = new JSONObject();
		JSONArray communes = new JSONArray();
		if (blank(p(p, "street"))) {
			JSONObject centre = quarter != null ? quarter : city;
			result.put("latitude", centre.getDouble("latitude"));
			result.put("longitude", centre.getDouble("longitude"));
			for (JSONObject q : _geo._quarters.values()) {
				if (q == quarter || quarter == null && q.getString("city").equals(cityCode)) {
					communes.put(_geo.commune(q, q.getDouble("latitude"), q.getDouble("longitude")));
				}
			}
		}
		else {
			Geo.Street street = _geo.street(cityCode, p(p, "street"));
			if (street == null) {
				throw new ServiceError("Street not found");
			}
			double door = number(p(p, "number"));
			Geo.Place place = Double.isNaN(door) ? _geo.placeAt(street, street._along[street._along.length - 1] / 2)
					: _geo.placeOfDoor(street, (int) door);
			result.put("latitude", Math.round(place._latitude * 1e6) / 1e6);
			result.put("longitude", Math.round(place._longitude * 1e6) / 1e6);
			communes = _geo.quartersOf(street);
		}
		result.put("communes", communes);
		return result;
	}

	Object getStreetsAutocomplete(Map<String, String> p) throws JSONException {
		TreeSet<String> names = new TreeSet<String>();
		for (Geo.Street street : _geo._streets) {
			if ((blank(p(p, "villeCode")) || street._city.equals(p(p, "villeCode")))
					&& street._name.toLowerCase().contains(p(p, "text").trim().toLowerCase())) {
				names.add(street._name);
			}
		}
		JSONArray streets = new JSONArray();
		for (String name : names) {
			streets.put(new JSONObject().put("streetname", name));
		}
		return streets;
	}

	Object poiByBBox(Map<String, String> p) throws JSONException {
		String[] box = p(p, "bbox").split("/");
		if (box.length != 4) {
			throw new ServiceError("The box must be minLon/minLat/maxLon/maxLat");
		}
		return _geo.pois(number(box[0]), number(box[1]), number(box[2]), number(box[3]));
	}

	Object getRoute(Map<String, String> p) throws JSONException {
		return _geo.route(required(p, "lat1"), required(p, "lon1"), required(p, "lat2"), required(p, "lon2"));
	}

	// -----------------------------------------------------------------------------------------
	// USERS
	// -----------------------------------------------------------------------------------------
	Object login(Map<String, String> p) throws JSONException {
		JSONObject user = userByEmail(p(p, "email"));
		if (user == null || !user.getString("password").equals(p(p, "password"))) {
			throw new ServiceError("Wrong e-mail or password");
		}
		return userJson(user);
	}

	/**
	 * Finds the user by Facebook id, then by e-mail, or signs a new private user up. The reply's
	 * password is a credential of this sign-in, which own-data calls may carry instead of the
	 * account's password.
	 */
	Object socialLogin(Map<String, String> p) throws JSONException {
		JSONObject user = null;
		for (JSONObject u : _users) {
			if (!blank(p(p, "facebookId")) && u.optString("facebookId").equals(p(p, "facebookId"))) {
				user = u;
			}
		}
		if (user == null) {
			user = userByEmail(p(p, "email"));
		}
		if (user == null) {
			if (blank(p(p, "email"))) {
				throw new ServiceError("The Facebook account gives no e-mail");
			}
			user = newUser(p(p, "email"), p(p, "name"), "", "", p(p, "phone"), p(p, "countryCode"), PRIVATE_USER);
		}
		user.put("facebookId", p(p, "facebookId"));
		user.put("facebookToken", p(p, "accessToken"));
		user.put("picture", p(p, "picture"));
		user.put("lang", p(p, "lang"));
		user.put("socialCredential", UUID.randomUUID().toString());
		return userJson(user).put("password", user.getString("socialCredential"));
	}

	Object rememberPasswordUserPrivate(Map<String, String> p) {
		if (userByEmail(p(p, "email")) == null) {
			return false;
		}
		_reminders.add(p(p, "email"));
		return true;
	}

	Object existsUser(Map<String, String> p) {
		return userByEmail(p(p, "email")) != null;
	}

	Object registerUserPrivate(Map<String, String> p) throws JSONException {
		return register(p, PRIVATE_USER);
	}

	Object registerUserProfessional(Map<String, String> p) throws JSONException {
		return register(p, p(p, "userType"));
	}

	Object setUserPrivate(Map<String, String> p) throws JSONException {
		return setUser(p, PRIVATE_USER);
	}

	Object setUserProfessional(Map<String, String> p) throws JSONException {
		return setUser(p, p(p, "userType"));
	}

	// -----------------------------------------------------------------------------------------
	// OFFERS
	// -----------------------------------------------------------------------------------------
	Object getAgencies(Map<String, String> p) throws JSONException {
		JSONArray items = new JSONArray();
		for (JSONObject agency : _agencies) {
			items.put(agency.getInt("id") + "-" + agency.getString("name"));
		}
		return new JSONObject().put("item", items);
	}

	/**
	 * Projects are offers of their own: the item id is the project's offer id.
	 */
	Object getProjects(Map<String, String> p) throws JSONException {
		JSONArray items = new JSONArray();
		for (JSONObject offer : _offers.values()) {
			if (offer.optBoolean("isProject")) {
				items.put(offer.getString("oid") + "-" + offer.getString("name"));
			}
		}
		return new JSONObject().put("item", items);
	}

	Object premiumAd(Map<String, String> p, String base) throws JSONException {
		double latitude = number(p(p, "latitude")), longitude = number(p(p, "longitude"));
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (JSONObject offer : _offers.values()) {
			double d = Double.isNaN(latitude + longitude) ? 0 : Geo.distance(latitude, longitude,
					offer.getDouble("latitude"), offer.getDouble("longitude"));
			if (offer.optBoolean("premium") && d < bestDistance) {
				bestDistance = d;
				best = offer;
			}
		}
		if (best == null) {
			throw new ServiceError("No premium offer");
		}
		JSONObject ad = new JSONObject();
		ad.put("imageUrl", mainPicture(best, base));
		ad.put("offerId", best.getString("oid"));
		ad.put("latitude", best.getDouble("latitude"));
		ad.put("longitude", best.getDouble("longitude"));
		return ad;
	}

	/**
	 * Keeps the offers every non-empty filter entry allows, sorted by "order" (0 newest, 1 and 2
	 * price up and down, 3 and 4 size up and down), then the page offset/limit of them.
	 */
	Object search(Map<String, String> p, String base) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject offer : _offers.values()) {
			if (matches(offer, p)) {
				found.add(offer);
			}
		}
		final String order = p(p, "order");
		Collections.sort(found, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				if ("1".equals(order) || "2".equals(order) || "3".equals(order) || "4".equals(order)) {
					boolean byPrice = "1".equals(order) || "2".equals(order);
					double x = byPrice ? price(a) : size(a), y = byPrice ? price(b) : size(b);
					if (Double.isNaN(x) || Double.isNaN(y)) {
						return Double.isNaN(x) ? (Double.isNaN(y) ? 0 : 1) : -1;
					}
					return "1".equals(order) || "3".equals(order) ? Double.compare(x, y) : Double.compare(y, x);
				}
				int byDate = b.optString("date").compareTo(a.optString("date"));
				return byDate != 0 ? byDate : b.optInt("oid") - a.optInt("oid");
			}
		});
		return results(found, p(p, "offset"), p(p, "limit"), base);
	}

	Object userOffers(Map<String, String> p, String base) throws JSONException {
		JSONObject user = loggedIn(p);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject offer : _offers.descendingMap().values()) {
			if (offer.optString("user_oid").equals(user.getString("id"))) {
				found.add(offer);
			}
		}
		return results(found, p(p, "start"), p(p, "count"), base);
	}

	Object offerDetail(Map<String, String> p, String base) throws JSONException {
		JSONObject offer = offer(p(p, "offerId"));
		JSONObject agency = agency(offer.optString("agency"));
		JSONObject owner = userById(offer.optString("user_oid"));
		JSONArray pictures = pictureUrls(offer, base);
		JSONObject d = new JSONObject();
		d.put("id", offer.getInt("oid"));
		d.put("url", "");
		d.put("subtype", offer.getString("type"));
		d.put("commune", quarterName(offer));
		d.put("address", offer.getString("address"));
		d.put("latitude", offer.getDouble("latitude"));
		d.put("longitude", offer.getDouble("longitude"));
		d.put("size", text(size(offer)));
		d.put("price", text(price(offer)));
		d.put("description", offer.optString("commentfull"));
		d.put("name", offer.optBoolean("isProject") ? offer.optString("name") : agency != null ? agency
				.getString("name") : owner != null ? owner.getString("name") : "");
		d.put("website", agency != null ? agency.getString("web") : "");
		d.put("isProject", offer.optBoolean("isProject"));
		d.put("property_main_picture_url", pictures.length() > 0 ? pictures.getString(0) : "");
		d.put("operation", offer.getString("operation"));
		d.put("tx", offer.getString("operation"));
		d.put("moreInfo", words(offer, COUNT_LABELS, true));
		d.put("features", words(offer, FEATURE_LABELS, false));
		d.put("strongPoints", offer.optString("strongpoints"));
		d.put("authorAddress", agency != null ? agency.getString("address") : "");
		d.put("hasBrochure", false);
		d.put("commercializedName", agency != null ? agency.getString("name") : "");
		d.put("commercializedUrl", agency != null ? agency.getString("web") : "");
		d.put("seoUrl", "");
		d.put("userId", offer.optString("user_oid"));
		d.put("offerState", "published");
		d.put("sizeB", offer.optString("sizebuilt"));
		d.put("hasMicrosite", false);
		d.put("pictures", pictures);
		return d;
	}

	Object getFullOffer(Map<String, String> p) throws JSONException {
		JSONObject offer = offer(p(p, "offerId"));
		JSONObject full = new JSONObject(offer.toString());
		full.remove("pictures");
		return full;
	}

	/**
	 * Creates an offer of the logged-in user at latitude/longitude; type is null where the call
	 * carries it.
	 */
	Object upload(Map<String, String> p, String type) throws JSONException {
		JSONObject user = loggedIn(p);
		int id = _offers.isEmpty() ? 1 : _offers.lastKey() + 1;
		JSONObject offer = new JSONObject();
		offer.put("oid", String.valueOf(id));
		offer.put("user_oid", user.getString("id"));
		offer.put("type", type);
		offer.put("latitude", required(p, "latitude"));
		offer.put("longitude", required(p, "longitude"));
		offer.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime()));
		offer.put("pictures", new JSONArray());
		offer.put("commentfull", "");
		locate(offer);
		write(offer, p);
		_offers.put(id, offer);
		return id;
	}

	Object update(Map<String, String> p) throws JSONException {
		write(ownOffer(p, "oid"), p);
		return true;
	}

	Object addExtraInfo(Map<String, String> p) throws JSONException {
		JSONObject offer = ownOffer(p, "offerid");
		for (Map.Entry<String, String> entry : p.entrySet()) {
			if (!EXTRA_SKIPPED.contains(entry.getKey())) {
				String field = EXTRA_FIELDS.get(entry.getKey());
				offer.put(field != null ? field : entry.getKey(), entry.getValue());
			}
		}
		return true;
	}

	// -----------------------------------------------------------------------------------------
	// PICTURES
	// -----------------------------------------------------------------------------------------
	Object offerDetailPictures(Map<String, String> p, String base) throws JSONException {
		return new JSONObject().put("item", pictureUrls(offer(p(p, "offerId")), base));
	}

	/**
	 * Stores the base64 "picture" and replies the URL it is served at.
	 */
	Object uploadPicture1(Map<String, String> p, String base) throws JSONException {
		JSONObject offer = ownOffer(p, "offerId");
		byte[] bytes;
		try {
			bytes = java.util.Base64.getDecoder().decode(p(p, "picture"));
		}
		catch (IllegalArgumentException e) {
			throw new ServiceError("The picture is not base64");
		}
		if (bytes.length == 0) {
			throw new ServiceError("Empty picture");
		}
		String id = "u" + (++_uploadedPictures);
		_pictures.put(id, bytes);
		offer.getJSONArray("pictures").put(id);
		return base + "/pictures/" + id;
	}

	Object deleteOfferPhoto(Map<String, String> p) throws JSONException {
		JSONObject offer = ownOffer(p, "offerId");
		offer.put("pictures", withoutPicture(offer, p(p, "url")));
		return true;
	}

	Object setOfferMainPhoto(Map<String, String> p) throws JSONException {
		JSONObject offer = ownOffer(p, "offerId");
		JSONArray pictures = new JSONArray().put(pictureId(p(p, "url")));
		JSONArray others = withoutPicture(offer, p(p, "url"));
		for (int i = 0; i < others.length(); i++) {
			pictures.put(others.get(i));
		}
		offer.put("pictures", pictures);
		return true;
	}

	/**
	 * The bytes of a served picture, or null.
	 */
	byte[] picture(String id) {
		return _pictures.get(id);
	}

	// -----------------------------------------------------------------------------------------
	// HELPERS
	// -----------------------------------------------------------------------------------------
	private boolean matches(JSONObject o, Map<String, String> p) throws JSONException {
		if (!same(p, "operation", o.optString("operation")) || !same(p, "type", o.optString("type"))
				|| !same(p, "province", o.optString("city")) || !same(p, "quarter", o.optString("quarter"))
				|| !same(p, "agency", o.optString("agency"))) {
			return false;
		}
		if (!blank(p(p, "subtypes")) && !Arrays.asList(p(p, "subtypes").split(",")).contains(o.optString("offertype_oid"))) {
			return false;
		}
		if (!blank(p(p, "project")) && !p(p, "project").equals(o.optString("oid"))
				&& !p(p, "project").equals(o.optString("project"))) {
			return false;
		}
		if ("true".equals(p(p, "byProjects")) && !o.optBoolean("isProject")) {
			return false;
		}
		double lat = number(p(p, "latitude")), lon = number(p(p, "longitude")), radius = number(p(p, "radius"));
		if (!Double.isNaN(lat + lon + radius)
				&& Geo.distance(lat, lon, o.getDouble("latitude"), o.getDouble("longitude")) > radius) {
			return false;
		}
		if (!within(price(o), p(p, "min_budget"), p(p, "max_budget")) || !within(size(o), p(p, "sizemin"), p(p, "sizemax"))
				|| !within(number(o.optString("plannedconstructioncompletion")), "",
						p(p, "plannedConstructionCompletionMax"))) {
			return false;
		}
		for (Map.Entry<String, String> flag : FILTER_FLAGS.entrySet()) {
			if ("true".equals(p(p, flag.getKey())) && !set(o.optString(flag.getValue()))) {
				return false;
			}
		}
		for (Map.Entry<String, String> minimum : FILTER_MINIMA.entrySet()) {
			double value = number(o.optString(minimum.getValue()));
			if ("roomsMin".equals(minimum.getKey()) && Double.isNaN(value)) {
				value = number(o.optString("numberofbedrooms_h"));
			}
			if (!within(value, p(p, minimum.getKey()), "")) {
				return false;
			}
		}
		for (Map.Entry<String, String> code : FILTER_CODES.entrySet()) {
			if (!same(p, code.getKey(), o.optString(code.getValue()))) {
				return false;
			}
		}
		if ("true".equals(p(p, "photo")) && o.getJSONArray("pictures").length() == 0) {
			return false;
		}
		double days = number(p(p, "lastUpdate"));
		if (!Double.isNaN(days)) {
			Calendar since = Calendar.getInstance();
			since.add(Calendar.DAY_OF_MONTH, -(int) days);
			if (o.optString("date").compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(since.getTime())) < 0) {
				return false;
			}
		}
		return true;
	}

	private JSONObject results(List<JSONObject> offers, String offset, String limit, String base) throws JSONException {
		int from = Double.isNaN(number(offset)) ? 0 : (int) number(offset);
		int count = Double.isNaN(number(limit)) ? 50 : (int) number(limit);
		JSONArray list = new JSONArray();
		for (int i = Math.max(0, from); i < offers.size() && i < from + count; i++) {
			JSONObject o = offers.get(i);
			JSONObject summary = new JSONObject();
			summary.put("id", o.getInt("oid"));
			summary.put("subtype", o.getString("type"));
			summary.put("address", o.getString("address"));
			summary.put("latitude", o.getDouble("latitude"));
			summary.put("longitude", o.getDouble("longitude"));
			summary.put("price", text(price(o)));
			summary.put("size", text(size(o)));
			summary.put("description", o.optString("commentshort", o.optString("commentfull")));
			summary.put("mainPictureUrl", mainPicture(o, base));
			summary.put("isProject", o.optBoolean("isProject"));
			summary.put("seoUrl", "");
			summary.put("tx", o.getString("operation"));
			list.put(summary);
		}
		JSONObject result = new JSONObject();
		result.put("totalOffers", offers.size());
		result.put("resultCount", list.length());
		result.put("offers", list);
		return result;
	}

	/**
	 * Writes the wizard parameters present in the request into the offer's FullOffer fields.
	 */
	private void write(JSONObject offer, Map<String, String> p) throws JSONException {
		for (Map.Entry<String, String> entry : OFFER_FIELDS.entrySet()) {
			if (p.containsKey(entry.getKey())) {
				offer.put(entry.getValue(), p.get(entry.getKey()));
			}
		}
		if (p.containsKey("operation")) {
			offer.put("operation", p.get("operation"));
			offer.put("operationtype_oid", String.valueOf(OPERATIONS.indexOf(p.get("operation"))));
		}
		if (!blank(p(p, "type"))) {
			offer.put("type", p.get("type"));
		}
		if (p.containsKey("ttc_hc")) {
			offer.put("ttcht", "ttc".equals(p.get("ttc_hc")) ? "1" : "hc".equals(p.get("ttc_hc")) ? "2" : "");
		}
	}

	/**
	 * Sets an offer's town, quarter and address from its coordinates.
	 */
	private void locate(JSONObject offer) throws JSONException {
		JSONObject place = _geo.describe(offer.getDouble("latitude"), offer.getDouble("longitude"));
		offer.put("city", place.getString("city"));
		offer.put("quarter", place.getString("quarter"));
		offer.put("address", place.getString("address"));
	}

	/**
	 * The asking price: the sale price, or the monthly, weekly or daily rent of a rent or share.
	 */
	private static double price(JSONObject offer) {
		String suffix = "share".equals(offer.optString("operation")) ? "share" : "";
		String[] fields = "sell".equals(offer.optString("operation")) ? new String[] { "price" } : new String[] {
				"monthlyrent" + suffix, "weklyrent" + suffix, "dailyrent" + suffix };
		for (String field : fields) {
			double value = number(offer.optString(field));
			if (!Double.isNaN(value)) {
				return value;
			}
		}
		return Double.NaN;
	}

	/**
	 * The usable size, or the built (land) size where there is none.
	 */
	private static double size(JSONObject offer) {
		double size = number(offer.optString("sizefunctional"));
		return Double.isNaN(size) ? number(offer.optString("sizebuilt")) : size;
	}

	private JSONObject register(Map<String, String> p, String userType) throws JSONException {
		if (userByEmail(p(p, "email")) != null) {
			throw new ServiceError("This e-mail is already registered");
		}
		if (blank(p(p, "email")) || p(p, "password").length() < 6) {
			throw new ServiceError("An e-mail and a password of 6 characters or more are needed");
		}
		return userJson(newUser(p(p, "email"), p(p, "name"), p(p, "password"), p(p, "skype"), p(p, "phoneNumber"),
				p(p, "countryCodeOfPhoneNumber"), userType));
	}

	private JSONObject setUser(Map<String, String> p, String userType) throws JSONException {
		JSONObject user = loggedIn(p);
		JSONObject other = userByEmail(p(p, "email"));
		if (blank(p(p, "email")) || other != null && other != user) {
			throw new ServiceError("This e-mail is already registered");
		}
		user.put("email", p(p, "email"));
		user.put("name", p(p, "name"));
		user.put("skype", p(p, "skype"));
		user.put("phoneNumber", p(p, "phoneNumber"));
		user.put("countryCodeOfPhoneNumber", p(p, "countryCodeOfPhoneNumber"));
		user.put("userType", userType);
		return userJson(user);
	}

	private JSONObject newUser(String email, String name, String password, String skype, String phone,
			String countryCode, String userType) throws JSONException {
		int id = 0;
		for (JSONObject u : _users) {
			id = Math.max(id, u.getInt("id"));
		}
		JSONObject user = new JSONObject();
		user.put("id", id + 1);
		user.put("email", email);
		user.put("password", password);
		user.put("name", name);
		user.put("skype", skype);
		user.put("phoneNumber", phone);
		user.put("countryCodeOfPhoneNumber", countryCode);
		user.put("userType", userType);
		_users.add(user);
		return user;
	}

	/**
	 * The fields of the app's User.
	 */
	private static JSONObject userJson(JSONObject user) throws JSONException {
		JSONObject json = new JSONObject();
		for (String key : new String[] { "id", "email", "name", "phoneNumber", "userType", "skype",
				"countryCodeOfPhoneNumber" }) {
			json.put(key, user.opt(key));
		}
		return json;
	}

	/**
	 * The user whose authEmail and authPassword the call carries, or a refusal. Accounts made
	 * through Facebook have an empty password; the credential of their last Facebook sign-in
	 * counts as the password too.
	 */
	private JSONObject loggedIn(Map<String, String> p) {
		JSONObject user = userByEmail(p(p, "authEmail"));
		if (user == null || !user.optString("password").equals(p(p, "authPassword"))
				&& !p(p, "authPassword").equals(user.optString("socialCredential", null))) {
			throw new ServiceError("Please log in first");
		}
		return user;
	}

	private JSONObject userByEmail(String email) {
		for (JSONObject user : _users) {
			if (!blank(email) && user.optString("email").equalsIgnoreCase(email.trim())) {
				return user;
			}
		}
		return null;
	}

	private JSONObject userById(String id) {
		for (JSONObject user : _users) {
			if (user.optString("id").equals(id)) {
				return user;
			}
		}
		return null;
	}

	private JSONObject agency(String id) {
		for (JSONObject agency : _agencies) {
			if (agency.optString("id").equals(id)) {
				return agency;
			}
		}
		return null;
	}

	private JSONObject offer(String id) {
		JSONObject offer = Double.isNaN(number(id)) ? null : _offers.get((int) number(id));
		if (offer == null) {
			throw new ServiceError("Offer not found");
		}
		return offer;
	}

	private JSONObject ownOffer(Map<String, String> p, String key) throws JSONException {
		JSONObject user = loggedIn(p);
		JSONObject offer = offer(p(p, key));
		if (!offer.optString("user_oid").equals(user.getString("id"))) {
			throw new ServiceError("This offer is not yours");
		}
		return offer;
	}

	private String quarterName(JSONObject offer) throws JSONException {
		JSONObject quarter = _geo._quarters.get(offer.optString("quarter"));
		return quarter == null ? "" : quarter.getString("name");
	}

	private static JSONArray pictureUrls(JSONObject offer, String base) throws JSONException {
		JSONArray urls = new JSONArray();
		JSONArray pictures = offer.getJSONArray("pictures");
		for (int i = 0; i < pictures.length(); i++) {
			urls.put(base + "/pictures/" + pictures.getString(i));
		}
		return urls;
	}

	private static String mainPicture(JSONObject offer, String base) throws JSONException {
		JSONArray urls = pictureUrls(offer, base);
		return urls.length() > 0 ? urls.getString(0) : "";
	}

	private static JSONArray withoutPicture(JSONObject offer, String url) throws JSONException {
		JSONArray pictures = offer.getJSONArray("pictures"), rest = new JSONArray();
		boolean found = false;
		for (int i = 0; i < pictures.length(); i++) {
			if (pictures.getString(i).equals(pictureId(url))) {
				found = true;
			}
			else {
				rest.put(pictures.getString(i));
			}
		}
		if (!found) {
			throw new ServiceError("No such picture in this offer");
		}
		return rest;
	}

	private static String pictureId(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * The labels of the fields that are set (flags) or their "label: value" (counts).
	 */
	private static String words(JSONObject offer, Map<String, String> labels, boolean withValue) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> label : labels.entrySet()) {
			String value = offer.optString(label.getKey());
			if (withValue ? !Double.isNaN(number(value)) && number(value) > 0 : set(value)) {
				text.append(text.length() > 0 ? ", " : "").append(label.getValue())
						.append(withValue ? ": " + value : "");
			}
		}
		return text.toString();
	}

	private static int count(Map<String, Integer> counts, String key) {
		int count = counts.containsKey(key) ? counts.get(key) + 1 : 1;
		counts.put(key, count);
		return count;
	}

	/**
	 * True where the filter has no value for the key, or the same one as given.
	 */
	private static boolean same(Map<String, String> p, String key, String value) {
		return blank(p(p, key)) || p(p, key).equals(value);
	}

	private static boolean within(double value, String min, String max) {
		double low = number(min), high = number(max);
		if (Double.isNaN(low) && Double.isNaN(high)) {
			return true;
		}
		return !Double.isNaN(value) && (Double.isNaN(low) || value >= low) && (Double.isNaN(high) || value <= high);
	}

	private static boolean set(String value) {
		return !blank(value) && !"false".equals(value) && !"0".equals(value);
	}

	private static boolean blank(String value) {
		return value == null || value.trim().length() == 0 || "-".equals(value.trim()) || "null".equals(value.trim());
	}

	private static String p(Map<String, String> p, String key) {
		return p.containsKey(key) && p.get(key) != null ? p.get(key) : "";
	}

	private static double required(Map<String, String> p, String key) {
		double value = number(p(p, key));
		if (Double.isNaN(value)) {
			throw new ServiceError("Missing or wrong " + key);
		}
		return value;
	}

	static double number(String text) {
		try {
			return Double.parseDouble(text.trim());
		}
		catch (Exception e) {
			return Double.NaN;
		}
	}

	/**
	 * A whole number as text, "" where unknown.
	 */
	private static String text(double value) {
		return Double.isNaN(value) ? "" : String.valueOf(Math.round(value));
	}

	private static Map<String, String> pairs(String list) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : list.split(",")) {
			map.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
		}
		return map;
	}

	private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}
}
