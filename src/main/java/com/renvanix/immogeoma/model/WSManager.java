/*
 * Builds each backend call from a method name and a comma separated list of parameter names paired
 * by position with the values, adds the logged-in user's credentials, and runs it as one
 * RequestTask. The wizard calls share the field lists below, prefixed by latitude and longitude
 * for a new offer or by oid for an update. Calls made with report off send and drop the reply. The
 * exception is a picture upload, which answers its own callback with the picture's URL or a
 * failure. The base URL is read once per instance, in the constructor.
 */
package com.renvanix.immogeoma.model;

import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renvanix.immogeoma.activities.BaseActivity;
import com.renvanix.immogeoma.activities.Upload3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Client of the backend web service. Every call POSTs its form parameters (UTF-8) to
 * {@code <ws.url><method>} in the background; ws.url comes from the asset config.properties. The
 * reply body reaches the owning activity on the UI thread through requestDidFinishOK, or
 * requestDidFailed on an I/O failure or a non-2xx status. While a user is logged in every call also
 * carries authEmail and authPassword, so the server knows who asks.
 */
public class WSManager {

	/**
	 * Asset name, loaded through the activity's AssetManager in the constructor.
	 */
	private static final String CONFIG_PROPERTIES = "config.properties";
	private static final String PROPERTY_WS_URL = "ws.url";
	private static final String UTF_8 = "UTF-8";
	/**
	 * Also tested in RequestTask to add the push token, sender id and device id, so the
	 * registerDevice call and that test must use this same name.
	 */
	private static final String REGISTER_DEVICE = "registerDevice";

	/**
	 * Parameter names of the wizard calls, which take their values in this order. The second
	 * shareWeek value is sent as shareWeek2.
	 */
	private static final String PRICES = "advertiserProfile,negociablePrice,rentDay,rentDeposit,rentMonth,rentWeek,"
			+ "hasRentPasdeporte,rentPasdeporte,hasRentDeposit,shareDeposit,hasShareDeposit,rentMonthNegotiable,"
			+ "rentDayNegotiable,rentWeekNegotiable,negociableRentDeposit,negociableRentPasdeporte,"
			+ "negociableShareDeposit,shareMonth,shareDay,hasSharePasdeporte,shareMonthNegotiable,"
			+ "negociableSharePasdeporte,shareWeek,sharePasdeporte,shareWeekNegotiable,shareDayNegotiable,shareWeek2";
	/**
	 * Appended after PRICES in every wizard list, so in the values array the duration values
	 * follow the price values.
	 */
	private static final String DURATIONS = "longdurationrent,shortdurationrent,weekdurationrent,daydurationrent,"
			+ "longdurationshare,shortdurationshare,weekdurationshare,daydurationshare";
	/**
	 * The house lists differ only in terrainSize, which FIELDS1_2 places after size; a caller of
	 * the 1_2 calls passes one more value at that point than a 1_1 caller.
	 */
	private static final String FIELDS1_1 = "operation,type,subtypes,price,size,hasFurnitureS,bedroms,salons,"
			+ "bathroomsMin,kitchen,toilets,diningrooms,bathtubs," + PRICES + "," + DURATIONS;
	private static final String FIELDS1_2 = "operation,type,subtypes,price,size,terrainSize,hasFurnitureS,bedroms,"
			+ "salons,bathroomsMin,kitchen,toilets,diningrooms,bathtubs," + PRICES + "," + DURATIONS;
	private static final String FIELDS2 = "operation,subtypes,price,size,ttc_hc,hasFurnitureS,arranged,rooms,"
			+ "bathroomsMin,toilets," + PRICES + "," + DURATIONS;
	/**
	 * Unlike the other lists, the commercial fields put pricecomm and priceCommercialNegotiable
	 * between PRICES and DURATIONS and end with the business figures.
	 */
	private static final String FIELDS3 = "operation,type,subtypes,price,size,rooms,facades,toilets,facing_oid,"
			+ "numberoffloors_oid,arranged,garret,garretSize," + PRICES + ",pricecomm,priceCommercialNegotiable,"
			+ DURATIONS + ",formOfPayment,turnover,operatingprofit,fondsyear,monthlyRentFond";
	/**
	 * FIELDS4 ends with percerntOfTurnover after DURATIONS, so that value comes last in an
	 * industrial call.
	 */
	private static final String FIELDS4 = "operation,subtypes,price,size,toilets," + PRICES + "," + DURATIONS
			+ ",percerntOfTurnover";
	/**
	 * Land offers send terrainSize right after size and carry no room or furniture fields.
	 */
	private static final String FIELDS5 = "operation,subtypes,price,size,terrainSize," + PRICES + "," + DURATIONS;
	/**
	 * Parameter names of addExtraInfo, in the order of Upload4Activity's values.
	 */
	private static final String EXTRA_INFO = "offerid,email,password,concierge_ho,greenarea_h,drainage_t,"
			+ "communialmaintenance,internet_s,"
			+ "elevator,haskitchenwithpantry,stateatdelivery_oid,stateatdelivery_oid_2,terracevisitable,pets,"
			+ "cabletv,buildingage,plannedconstructioncompletion,isinlastfloor,metalcurtain,hoist,"
			+ "trackcleaning,juridicalstate_oid,statedevelopment_oid,fence,chillroom,chillroomarea,"
			+ "complexname,numberoffloors_oid,noiseisolation,thermalinsulation,centralairconditioning,"
			+ "centralheating,chimney,flooringceramic,flooringmarble,flooringparquet,flooringgerflex,"
			+ "flooringpvc,flooringcarpet,flooringcarpeting,parking,viewwithoutopposite,viewsea,viewgarden,"
			+ "viewforest,viewmountain,viewriver,terrace,parkingtitled,floorheighthigher,"
			+ "appliancewashingmachine,appliancedishwasher,appliancedryer,appliancefreezer,"
			+ "appliancerefrigerator,appliancecooker,appliancemicrowave,applianceoven,appliancesteamer,"
			+ "applianceextractorhood,parkingplace_oid,hob_oid,utilityroom_oid,utilityroomtitled,"
			+ "terrainsituation_oid,statesecondhand_oid,buildautorization_oid,partofcomplex,mosque,prayerroom,"
			+ "oven,laundry,supermarket,bakery,farmacy,nursery,barber,restauration,parkingvisitants,"
			+ "solarpreinstall,storagespacetitled,usageoffice,usageservices,usagecommercial,usageresidential,"
			+ "offerToNewSecond,offerToStateConstruction,groundFloorHeight,hasKitchen,airConditioning,"
			+ "storageSpace,waterT,telephoneT,electricityT,roadT,sewerT,parkingSpacesHO,secureBuilding,"
			+ "swimmingPoolH,spaHammam,playground,gymnasiumH,tennisH,golfH,monthlyPension,basements,"
			+ "profitabilitytype_oid";

	/**
	 * The screen that receives replies through requestDidFinishOK and requestDidFailed, and whose
	 * context serves assets, push registration and image reading.
	 */
	private BaseActivity _activity;
	private ImmogeoMobileApp _app;
	/**
	 * Null when config.properties cannot be read or lacks ws.url.
	 */
	private String _baseUrl;

	public WSManager(BaseActivity activity) {
		_activity = activity;
		// The application singleton that supplies the stored e-mail, password and IMEI, and stores
		// the push token.
		_app = ImmogeoMobileApp.getInstance();
		try {
			Properties p = new Properties();
			// Read from the app's assets on every construction, so each screen's WSManager loads
			// the file itself.
			p.load(activity.getAssets().open(CONFIG_PROPERTIES));
			_baseUrl = p.getProperty(PROPERTY_WS_URL);
		}
		catch (Exception e) {
			// Left null: every call then reports the failure through requestDidFailed.
		}
	}

	// -----------------------------------------------------------------------------------------
	// API
	// -----------------------------------------------------------------------------------------
	/** Asks for the lowest app version code the service still accepts. */
	public void minVersion() {
		// An empty names string yields no parameters, so only the credentials, if any, are posted.
		send("minVersion", "");
	}

	/** Gets and stores a push token, then sends it with the sender and device ids; reports to nobody. */
	public void registerDevice() {
		// With report off and no callback the reply is dropped; the token, sender id and device id
		// are added later in the background task.
		request(REGISTER_DEVICE, false, null, null, "");
	}

	/** Tells the service where the device is; reports to nobody. */
	public void registerLocationSilent(String latitude, String longitude) {
		request("registerLocationSilent", false, null, null, "latitude,longitude", latitude, longitude);
	}

	/** Counts a view of the premium ad of an offer; reports to nobody. */
	public void trackPremiumAdView(String offerId) {
		request("trackPremiumAdView", false, null, null, "offerId", offerId);
	}

	/** Counts a click on the premium ad of an offer; reports to nobody. */
	public void trackPremiumAdClick(String offerId) {
		request("trackPremiumAdClick", false, null, null, "offerId", offerId);
	}

	/** Asks for the street address nearest to a point. */
	public void getAddress(String latitude, String longitude) {
		send("getAddress", "latitude,longitude", latitude, longitude);
	}

	/** Asks for the quarters of a city (ville code). */
	public void getQuarters(String province) {
		send("getQuarters", "province", province);
	}

	/** Asks for the agencies as "id-name" items. */
	public void getAgencies() {
		send("getAgencies", "");
	}

	/** Asks for the projects as "id-name" items. */
	public void getProjects() {
		send("getProjects", "");
	}

	/** Asks for the premium offer nearest to a point. */
	public void premiumAd(String latitude, String longitude) {
		send("premiumAd", "latitude,longitude", latitude, longitude);
	}

	/** Searches offers: every filter entry is sent as a parameter, plus offset and limit. */
	public void search(HashMap<String, String> filter, String offset, String limit) {
		// The copy keeps the filter's iteration order; an offset or limit key already in the
		// filter is overwritten here but keeps its first place.
		Map<String, String> params = new LinkedHashMap<String, String>(filter);
		params.put(Constants.KEY_FILTER_OFFSET, offset);
		params.put(Constants.KEY_FILTER_LIMIT, limit);
		// Goes straight to execute because the names come from the map, not from a names string.
		execute("search", true, null, null, params);
	}

	/** Asks for the offers of the logged-in user. */
	public void userOffers(String start, String count) {
		send("userOffers", "start,count", start, count);
	}

	/** Asks for the details of an offer, its pictures included. */
	public void offerDetail(String offerId) {
		send("offerDetail", "offerId", offerId);
	}

	/** Asks for the points of interest inside "minLon/minLat/maxLon/maxLat". */
	public void poiByBBox(String bbox) {
		send("poiByBBox", "bbox", bbox);
	}

	/** Asks for the shortest street route between two points. */
	public void getRoute(String lat1, String lon1, String lat2, String lon2) {
		send("getRoute", "lat1,lon1,lat2,lon2", lat1, lon1, lat2, lon2);
	}

	/** Logs a user in with e-mail and password. */
	public void login(String email, String password) {
		send("login", "email,password", email, password);
	}

	/** Logs in, or signs up, a user signed in with Facebook. */
	public void socialLogin(String facebookId, String email, String name, String accessToken, String picture,
			String lang, String countryCode, String phone) {
		// Eight names and eight values, paired in the order written; swapping two arguments would
		// send each value under the other's name.
		send("socialLogin", "facebookId,email,name,accessToken,picture,lang,countryCode,phone", facebookId, email,
				name, accessToken, picture, lang, countryCode, phone);
	}

	/** Asks the service to send its password to a private user. */
	public void rememberPasswordUserPrivate(String email) {
		send("rememberPasswordUserPrivate", "email", email);
	}

	/** Asks whether an account with this e-mail exists. */
	public void existsUser(String email) {
		send("existsUser", "email", email);
	}

	/** Signs up a private user. */
	public void registerUserPrivate(String email, String name, String password, String skype, String phoneNumber,
			String countryCodeOfPhoneNumber) {
		send("registerUserPrivate", "email,name,password,skype,phoneNumber,countryCodeOfPhoneNumber", email, name,
				password, skype, phoneNumber, countryCodeOfPhoneNumber);
	}

	/** Signs up a professional user. */
	public void registerUserProfessional(String email, String name, String password, String skype,
			String phoneNumber, String countryCodeOfPhoneNumber, String userType) {
		send("registerUserProfessional", "email,name,password,skype,phoneNumber,countryCodeOfPhoneNumber,userType",
				email, name, password, skype, phoneNumber, countryCodeOfPhoneNumber, userType);
	}

	/** Updates the profile of the logged-in private user. */
	public void setUserPrivate(String email, String name, String skype, String phoneNumber,
			String countryCodeOfPhoneNumber) {
		send("setUserPrivate", "email,name,skype,phoneNumber,countryCodeOfPhoneNumber", email, name, skype,
				phoneNumber, countryCodeOfPhoneNumber);
	}

	/** Updates the profile of the logged-in professional user. */
	public void setUserProfessional(String email, String name, String skype, String phoneNumber,
			String countryCodeOfPhoneNumber, String userType) {
		send("setUserProfessional", "email,name,skype,phoneNumber,countryCodeOfPhoneNumber,userType", email, name,
				skype, phoneNumber, countryCodeOfPhoneNumber, userType);
	}

	/** Creates a new apartment, house or riad offer of the logged-in user at the given place; replies its id. */
	public void upload1_1(String... values) {
		// values begin with latitude and longitude and then follow FIELDS1_1 one by one; the other
		// uploadN calls follow the same pattern with their own list.
		send("upload1_1", "latitude,longitude," + FIELDS1_1, values);
	}

	/** Updates the first wizard step of an existing apartment, house or riad offer. */
	public void update1_1(String... values) {
		// Here the first value is the offer's oid instead of a position, so an update takes one
		// value fewer than the matching upload.
		send("update1_1", "oid," + FIELDS1_1, values);
	}

	/** Creates a new villa offer of the logged-in user at the given place; replies its id. */
	public void upload1_2(String... values) {
		send("upload1_2", "latitude,longitude," + FIELDS1_2, values);
	}

	/** Updates the first wizard step of an existing villa offer. */
	public void update1_2(String... values) {
		send("update1_2", "oid," + FIELDS1_2, values);
	}

	/** Creates a new office offer of the logged-in user at the given place; replies its id. */
	public void upload2(String... values) {
		send("upload2", "latitude,longitude," + FIELDS2, values);
	}

	/** Updates the first wizard step of an existing office offer. */
	public void update2(String... values) {
		send("update2", "oid," + FIELDS2, values);
	}

	/**
	 * Creates a new commercial premises or business offer of the logged-in user at the given place;
	 * replies its id.
	 */
	public void upload3(String... values) {
		send("upload3", "latitude,longitude," + FIELDS3, values);
	}

	/** Updates the first wizard step of an existing commercial premises or business offer. */
	public void update3(String... values) {
		send("update3", "oid," + FIELDS3, values);
	}

	/** Creates a new industrial premises offer of the logged-in user at the given place; replies its id. */
	public void upload4(String... values) {
		send("upload4", "latitude,longitude," + FIELDS4, values);
	}

	/** Updates the first wizard step of an existing industrial premises offer. */
	public void update4(String... values) {
		send("update4", "oid," + FIELDS4, values);
	}

	/** Creates a new land offer of the logged-in user at the given place; replies its id. */
	public void upload5(String... values) {
		send("upload5", "latitude,longitude," + FIELDS5, values);
	}

	/** Updates the first wizard step of an existing land offer. */
	public void update5(String... values) {
		send("update5", "oid," + FIELDS5, values);
	}

	/** Stores the extra features of an offer (last wizard step). */
	public void addExtraInfo(String... values) {
		// EXTRA_INFO carries email and password as ordinary parameters, besides the authEmail and
		// authPassword that execute adds for a logged-in user.
		send("addExtraInfo", EXTRA_INFO, values);
	}

	/** Asks for every field of an offer, as the wizard edits it. */
	public void getFullOffer(String offerId) {
		send("getFullOffer", "offerId", offerId);
	}

	/** Geocodes a commune (ville or quarter code), street and door number, or a province. */
	public void geocoding(String commune, String street, String number, String province) {
		send("geocoding", "commune,street,number,province", commune, street, number, province);
	}

	/** Asks for the streets of a ville whose name contains the text. */
	public void getStreetsAutocomplete(String villeCode, String text) {
		send("getStreetsAutocomplete", "villeCode,text", villeCode, text);
	}

	/** Asks for the picture URLs of an offer, main picture first. */
	public void offerDetailPictures(String offerId) {
		send("offerDetailPictures", "offerId", offerId);
	}

	/** Uploads a picture of an offer; reports only through the callback, with the picture's URL. */
	public void uploadPicture1(String offerId, Uri picture, String name, Upload3Activity.UploadImageFinished callback) {
		// The picture Uri travels to the task, which reads and encodes it off the UI thread;
		// report is off, so the activity gets no requestDidFinishOK.
		request("uploadPicture1", false, picture, callback, "offerId,name", offerId, name);
	}

	/** Removes a picture, given by its URL, from an offer. */
	public void deleteOfferPhoto(String offerId, String url) {
		send("deleteOfferPhoto", "offerId,url", offerId, url);
	}

	/** Makes a picture, given by its URL, the main picture of an offer. */
	public void setOfferMainPhoto(String offerId, String url) {
		send("setOfferMainPhoto", "offerId,url", offerId, url);
	}

	// -----------------------------------------------------------------------------------------
	// PRIVATE
	// -----------------------------------------------------------------------------------------
	/**
	 * Sends a call whose reply goes to the activity. names is the comma separated list of the
	 * parameter names, in the order of values.
	 */
	private void send(String method, String names, String... values) {
		// report on and no picture or callback: the reply body or the failure text goes to the
		// activity.
		request(method, true, null, null, names, values);
	}

	private void request(String method, boolean report, Uri picture, Upload3Activity.UploadImageFinished callback,
			String names, String... values) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Without the length check, splitting an empty string would give one empty name and read
		// values[0] from an empty array.
		String[] keys = names.length() > 0 ? names.split(",") : new String[0];
		for (int i = 0; i < keys.length; i++) {
			// values must hold at least as many entries as names, and extras are ignored; a
			// repeated name keeps its first position and its last value.
			params.put(keys[i], values[i]);
		}
		execute(method, report, picture, callback, params);
	}

	/**
	 * Adds the credentials of the logged-in user, turns nulls into empty values and starts the
	 * task.
	 */
	private void execute(String method, boolean report, Uri picture, Upload3Activity.UploadImageFinished callback,
			Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// A null value is posted as an empty parameter rather than dropped, so the server
			// always sees every listed name.
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()));
		}
		String email = _app.getUserEmail();
		// Credentials go out only while a non-empty user e-mail is stored, and they come after the
		// call's own parameters.
		if (email != null && email.length() > 0) {
			pairs.add(new BasicNameValuePair("authEmail", email));
			pairs.add(new BasicNameValuePair("authPassword", _app.getPassword()));
		}
		// A new task per call; requestDidFinishOK receives only the body, so an activity that
		// issues several calls must tell the replies apart by their content.
		new RequestTask(method, pairs, report, picture, callback).execute();
	}

	/** The IMEI, or Android's device id where the phone has none to give. */
	private String getDeviceId() {
		try {
			return _app.getIMEI();
		}
		catch (Exception e) {
			// Any exception from getIMEI falls back to ANDROID_ID.
			return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}

	// -----------------------------------------------------------------------------------------
	// INNER CLASSES
	// -----------------------------------------------------------------------------------------
	/**
	 * POSTs one call and hands the body to the activity (when report is set) or to the picture
	 * callback. registerDevice first fetches and stores the push token; a picture is read here and
	 * sent base64 encoded as "picture".
	 */
	private class RequestTask extends AsyncTask<Void, Void, String> {
		private String _method;
		/**
		 * The list built in execute, extended here in the background before it is encoded.
		 */
		private List<NameValuePair> _params;
		private boolean _report;
		private Uri _picture;
		private Upload3Activity.UploadImageFinished _callback;
		/**
		 * Set only on the failure paths of doInBackground, and read by onPostExecute when the body
		 * is null.
		 */
		private String _error;

		public RequestTask(String method, List<NameValuePair> params, boolean report, Uri picture,
				Upload3Activity.UploadImageFinished callback) {
			_method = method;
			_params = params;
			_report = report;
			_picture = picture;
			_callback = callback;
		}

		@Override
		protected String doInBackground(Void... args) {
			try {
				if (REGISTER_DEVICE.equals(_method)) {
					// Done inside doInBackground because push registration is a blocking network
					// call.
					String senderId = ImmogeoMobileApp.getSenderId();
					String token = GoogleCloudMessaging.getInstance(_activity).register(senderId);
					// The token is stored before the POST, so it stays stored even when the server
					// call then fails.
					_app.storeRegistrationId(_activity, token);
					// These pairs, like picture below, come after the credentials already in the
					// list.
					_params.add(new BasicNameValuePair("token", token));
					_params.add(new BasicNameValuePair("senderId", senderId));
					_params.add(new BasicNameValuePair("deviceId", getDeviceId()));
				}
				if (_picture != null) {
					// NO_WRAP keeps the encoded image on one line, with no line breaks inside the
					// form value.
					_params.add(new BasicNameValuePair("picture",
							Base64.encodeToString(_activity.prepareImage(_picture), Base64.NO_WRAP)));
				}
				// The method name is appended directly, so ws.url must already end with whatever
				// separator the service expects.
				HttpPost post = new HttpPost(_baseUrl + _method);
				post.setEntity(new UrlEncodedFormEntity(_params, UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(post);
				// The body is read before the status check, so a failing reply is still consumed
				// but never passed on.
				String body = EntityUtils.toString(response.getEntity(), UTF_8);
				int status = response.getStatusLine().getStatusCode();
				// Any 2xx counts as success, 204 included; a 404 sets _error to "HTTP 404" and the
				// body read above is discarded.
				if (status < 200 || status > 299) {
					_error = "HTTP " + status;
					return null;
				}
				return body;
			}
			catch (Exception e) {
				// Some exceptions carry a null message, so toString keeps the failure text
				// non-null for requestDidFailed.
				_error = e.getMessage() != null ? e.getMessage() : e.toString();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String body) {
			// A callback takes precedence over report; the picture upload has report off, so only
			// its callback hears the result.
			if (_callback != null) {
				String url = null;
				try {
					// A null body from a failed request makes this constructor throw, which ends
					// in uploadKo just like a parse failure.
					JSONObject json = new JSONObject(body);
					if (JSON2Entity.getError(json).length() == 0) {
						url = JSON2Entity.getStringResult(json);
					}
				}
				catch (Exception e) {
					// Reported as a failed upload below.
				}
				if (url != null) {
					_callback.uploadOk(url);
				}
				else {
					_callback.uploadKo();
				}
			}
			else if (_report) {
				if (body != null) {
					_activity.requestDidFinishOK(body);
				}
				else {
					_activity.requestDidFailed(_error);
				}
			}
		}
	}
}
