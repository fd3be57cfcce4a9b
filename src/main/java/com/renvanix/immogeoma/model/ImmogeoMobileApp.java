package com.renvanix.immogeoma.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.activities.BaseActivity;
import com.renvanix.immogeoma.model.entities.OfferDetails;
import com.renvanix.immogeoma.model.entities.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The process-wide Application object. onCreate stores it for getInstance, so getInstance returns
 * null until onCreate has run.
 */
public class ImmogeoMobileApp extends Application {

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
	}

	private static final String DIGEST_ALG_MD5 = "MD5";
	static final String PREFERENCE_LANGUAGE_ENGLISH = "en";
	static final String PREFERENCE_LANGUAGE_FRENCH = "fr";
	static final String PREFERENCE_LANGUAGE_ARABIC = "ar";
	static final String PREFERENCE_LANGUAGE_SPANISH = "es";
	private static final String EMPTY = "";
	private static final String HEX = "0123456789ABCDEF";
	private static ImmogeoMobileApp instance;
	private SharedPreferencesManager _sharedPreferencesManager;
	private List<String> _downloadingImageQueue;
	private IDBManager _dbManager;
	private BaseActivity _currentActivity;
	public boolean premiumAdShown = false;
	/**
	 * Synchronized on the class, so concurrent callers each get a distinct value. The first call
	 * returns 1.
	 */
	public static synchronized int getNotificationCounter() {
		return ++notifCounter;
	}

	private static int notifCounter = 0;
	private boolean _forceClose = false;
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	// -----------------------------------------------------------------------------------------
	// LIFECYCLE
	// -----------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();

		// Set before anything else, so static helpers such as getSenderId can reach this instance
		// once onCreate has started.
		ImmogeoMobileApp.instance = this;
		_sharedPreferencesManager = new SharedPreferencesManager(this);

		// A synchronized list because FetchImageTask threads add, check and remove URLs
		// concurrently.
		_downloadingImageQueue = Collections.synchronizedList(new ArrayList<String>());
		_forceClose = false;
		_dbManager = new SharedPreferencesDBManager(this);
		checkAppLang();
	}

	public void checkAppLang() {
	}

	// -----------------------------------------------------------------------------------------
	// API
	// -----------------------------------------------------------------------------------------
	/**
	 * Used to check availability of Wi-Fi or Mobile 2G/3G connection.
	 * 
	 * @param context
	 *            The integrating application {@link Context}.
	 * @return Whether there's an internet connection or not.
	 */
	public static boolean isOnline(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// offline.
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public String getFilePathFromContentUri(Uri selectedVideoUri,
			ContentResolver contentResolver) {
		String filePath;
		String[] filePathColumn = { MediaStore.MediaColumns.DATA };

		// A query that yields no row gives null.
		Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
		try {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
		}
		finally {
			cursor.close();
		}
		return filePath;
	}

	/**
	 * Finds Filepath of the image with the requested ID or null if it does not exist.
	 * 
	 * @param url
	 * @return Absolute filepath of the image.
	 */
	public synchronized String fileForImage(final String url) {
		String res = null;
		final String fileName = fileNameForURL(url);
		final File file = getFileStreamPath(fileName);
		if (file.exists()) {
			res = file.getAbsolutePath();
		}
		return res;
	}

	/**
	 * Downloads and stores an image in the internal storage, under the private directory for the application. The
	 * {@link IDownloadImageListener} will be notified when the image is ready.
	 * 
	 * @param url
	 * @param _listener
	 */
	public synchronized void downloadImage(final String url, boolean thmb, final IDownloadImageListener _listener) {
		// The cache name is the uppercase hex MD5 of the URL, so a given URL always maps to the
		// same file. The thumbnail variant has "thmb" appended.
		String fileName = fileNameForURL(url);
		if (thmb) {
			fileName += "thmb";
		}
		final File file = getFileStreamPath(fileName);

		final String absFilePath = file.getAbsolutePath();

		// On a cache hit the listener is called synchronously, before this method returns. On a
		// miss it is called later, from onPostExecute on the UI thread.
		if (file.exists()) {
			if (_listener != null) {
				_listener.downloadImageDidFinish(url, absFilePath);
			}
		}
		else {
			new FetchImageTask(_listener, url, fileName).execute();
		}
	}

	public synchronized void downloadImage(final String url, final IDownloadImageListener _listener) {
		downloadImage(url, false, _listener);
	}

	private String fileNameForURL(final String url) {
		String fileName;
		try {
			final MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG_MD5);
			// getBytes uses the platform default charset. MD5 always yields 16 bytes, which toHex
			// turns into 32 characters.
			digest.update(url.getBytes());
			fileName = toHex(digest.digest());
		}
		catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
			fileName = EMPTY;
		}

		return fileName;
	}

	public String getPathForImage(String url) {

		// Uses the same name as a non-thumbnail download. The path is returned whether or not the
		// file exists yet.
		String fileName = fileNameForURL(url);
		File file = getFileStreamPath(fileName);
		return file.getAbsolutePath();

	}

	/**
	 * Converts an array of bytes into a readable HEX string.
	 * 
	 * @param buf
	 *            The byte array to be converted.
	 * @return The HEX {@link String}.
	 */
	public static String toHex(final byte[] buf) {
		if (buf != null) {
			// Two hex digits per byte, so a capacity of 2 * length is exact. A null array gives
			// EMPTY.
			final StringBuffer result = new StringBuffer(2 * buf.length);
			for (int i = 0; i < buf.length; i++) {
				appendHex(result, buf[i]);
			}
			return result.toString();
		}
		return EMPTY;
	}

	private static void appendHex(final StringBuffer sb, final byte b) {

		// Masking undoes sign extension. For (byte) 0xA7 = -89, b >> 4 is -6, and -6 & 0x0f is 10,
		// giving 'A'. b & 0x0f is 7, giving '7'.
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	public String getUrlLegal() throws IOException {

		final Properties p = new Properties();

		// The asset is read on every call. A missing file throws IOException to the caller, and a
		// missing key returns null.
		final InputStream in = this.getAssets().open("config.properties");
		try {
			p.load(in);
		}
		finally {
			in.close();
		}

		return p.getProperty("url.legal");

	}

	public static String getSenderId() {
		String res = null;

		try {

			final Properties p = new Properties();

			// Any failure here, including a missing asset or a null instance before onCreate, is
			// swallowed and gives null.
			final InputStream in = ImmogeoMobileApp.getInstance().getAssets().open("gcm.properties");
			try {
				p.load(in);
			}
			finally {
				in.close();
			}

			res = p.getProperty("gcm.senderid");

		}
		catch (final Exception e) {
			// Ignore
		}
		return res;
	}

	public String getDeviceToken() {
		return getRegistrationId();
	}

	public boolean isR2Lmode() {
		// Compares the system default locale, not the stored language preference. This is true
		// only for "ar".
		return getAppLang().equals(PREFERENCE_LANGUAGE_ARABIC);
	}

	public String getLanguage() {
		String currentLang = Locale.getDefault().getLanguage();
		// If not allowed, i put english
		if (!currentLang.equals(PREFERENCE_LANGUAGE_FRENCH)) {
			currentLang = PREFERENCE_LANGUAGE_ENGLISH;
		}
		return currentLang;
	}

	public boolean isForceClose() {
		return _forceClose;
	}

	public void setForceClose(final boolean forceClose) {
		this._forceClose = forceClose;
	}

	/**
	 * Gets the last searches from database and returns the Array.
	 * 
	 * @return {@link ArrayList<HashMap<String, String>>}
	 */
	public ArrayList<HashMap<String, String>> getLastSearches() {
		return _dbManager.getLastSearches();
	}

	/**
	 * Saves the last searches in the database.
	 * 
	 * @param filters
	 *            {@link ArrayList<HashMap<String, String>>}
	 */
	public void saveLastSearches(ArrayList<HashMap<String, String>> filters) {
		_dbManager.saveLastSearches(filters);
	}

	/**
	 * Retrieves the list of alerts saved in the database.
	 * 
	 * @return {@link HashMap<String, String>}
	 */
	public ArrayList<HashMap<String, String>> getAlerts() {
		return _dbManager.getAlerts();
	}

	/**
	 * Retrieves the list of offers saved in the database.
	 * 
	 * @return {@link OfferDetails}
	 */
	public ArrayList<OfferDetails> getOffers() {
		return _dbManager.getOffers();
	}

	/**
	 * Check if an offer was saved as favourite.
	 * 
	 * @param offerId
	 * @return Whether the offer is already saved or not.
	 */
	public boolean offerSaved(final String offerId) {
		final List<OfferDetails> offers = _dbManager.getOffers();
		if (offers != null) {
			for (final OfferDetails o : offers) {
				if (o.id.equals(offerId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gets the recently visited offers from database and returns them.
	 * 
	 * @return {@link List} of built {@link OfferDetails}
	 */
	public List<OfferDetails> getRecentlyVisitedOffers() {
		return _dbManager.getRecentlyVisitedOffers();
	}

	/**
	 * Saves the last visited offer in the database.
	 * 
	 * @param offer
	 *            {@link OfferDetails}
	 */
	public void saveRecentlyVisitedOffer(final OfferDetails offer) {
		_dbManager.saveRecentlyVisitedOffer(offer);
	}

	/**
	 * This method retrieves the list of offer alerts saved.
	 * 
	 * @return A {@link ArrayList} of {@link HashMap}s containing the offer alerts information.
	 */
	public ArrayList<HashMap<String, String>> getOfferAlerts() {
		return _dbManager.getOfferAlerts();
	}

	public void saveAlerts(final ArrayList<HashMap<String, String>> alerts) {
		_dbManager.saveAlerts(alerts);
	}

	public void saveAlerts(final ArrayList<HashMap<String, String>> alerts, final boolean add) {
		_dbManager.saveAlerts(alerts, add);
	}

	public void saveAlert(final HashMap<String, String> alert) {
		_dbManager.saveAlert(alert);
	}

	public void saveOffers(final ArrayList<OfferDetails> offers) {
		_dbManager.saveOffers(offers);
	}

	public void saveOffers(final ArrayList<OfferDetails> offers, final boolean add) {
		_dbManager.saveOffers(offers, add);
	}

	public void saveOffer(final OfferDetails offer) {
		_dbManager.saveOffer(offer);
	}

	public void saveLastSearch(final HashMap<String, String> filter) {
		_dbManager.saveLastSearch(filter);
	}

	public void saveProvinces(final String[] provinceCodes, final String[] provinceNames) {
		_dbManager.saveProvinces(provinceCodes, provinceNames);
	}

	public void saveOfferAlert(final HashMap<String, String> offer) {
		_dbManager.saveOfferAlert(offer);
	}

	public void saveOfferAlerts(final ArrayList<HashMap<String, String>> offers, final boolean add) {
		_dbManager.saveOfferAlerts(offers, add);

	}

	public void saveOfferAlerts(final ArrayList<HashMap<String, String>> offers) {
		_dbManager.saveOfferAlerts(offers);
	}

	public String getCurrencyCode() {
		return _sharedPreferencesManager.getCurrencyCode();
	}

	public void setCurrency(final String code, final String value) {
		_sharedPreferencesManager.setCurrency(code, value);
	}

	/**
	 * Set User
	 * 
	 * @param User
	 *            {@link User}
	 */
	public void setUser(final User user) {
		_sharedPreferencesManager.setUser(user);
	}

	/**
	 * Set User Password
	 * 
	 * @param password
	 */
	public void setPassword(final String password) {
		_sharedPreferencesManager.setPassword(password);
	}

	/**
	 * Get password
	 * 
	 * @return {@link String} password
	 */
	public String getPassword() {
		return _sharedPreferencesManager.getPassword();
	}

	/**
	 * Get user email
	 * 
	 * @return {@link String} user email
	 */
	public String getUserEmail() {
		return _sharedPreferencesManager.getUserEmail();
	}

	/**
	 * Get user ID
	 * 
	 * @return {@link String} user id
	 */
	public String getCurrentUserId() {
		return _sharedPreferencesManager.getUserId();
	}

	/**
	 * Get user model object
	 * 
	 * @return {@link User} user
	 */
	public User getCurrentUser() {
		return _sharedPreferencesManager.getUser();
	}

	public String getAppLang() {
		// Reads the system default locale. setAppLanguage writes a preference that this method
		// never consults.
		return Locale.getDefault().getLanguage();
	}

	public void setAppLanguage(final String lang) {
		_sharedPreferencesManager.setAppLanguage(lang);
	}

	public String getCurrency() {
		return _sharedPreferencesManager.getCurrency();
	}

	public void setAlertBadge(int val) {
		_sharedPreferencesManager.setAlertBadge(val);
	}

	public void setEmailBadge(int val) {
		_sharedPreferencesManager.setEmailBadge(val);
	}

	public void setLeadBadge(int val) {
		_sharedPreferencesManager.setLeadBadge(val);
	}

	public int getAlertBadge() {

		return _sharedPreferencesManager.getAlertBadge();
	}

	public int getEmailBadge() {

		return _sharedPreferencesManager.getEmailBadge();
	}

	public int getLeadBadge() {

		return _sharedPreferencesManager.getLeadBadge();
	}

	public String getEmailUrl() {
		return _sharedPreferencesManager.getEmailUrl();
	}

	public String getLeadUrl() {
		return _sharedPreferencesManager.getLeadUrl();
	}

	public void setEmailUrl(String emailUrl) {
		_sharedPreferencesManager.setEmailUrl(emailUrl);
	}

	public void setLeadUrl(String leadUrl) {
		_sharedPreferencesManager.setLeadUrl(leadUrl);
	}

	public String getIMEI() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back to the Wi-Fi MAC when the device id is null or empty.
		return (telephonyManager.getDeviceId() != null &&
						telephonyManager.getDeviceId().length() > 0 ? telephonyManager
						.getDeviceId() : getMAC());
	}

	public String getMAC() {
		final WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		final WifiInfo info = manager.getConnectionInfo();
		// Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
		return info.getMacAddress().replace(":", "");
	}

	/**
	 * It optains the specified folder for the application. If the external storage is not available it'll return empty
	 * string matching the database can't be created in the device.
	 * 
	 * @return The base folder for the application at the external storage in the handset
	 */
	public String getAppBaseFolder() {

		boolean exists = false;
		String finalPath = EMPTY;
		try {
			// Gives "<external storage root>/com.renvanix.immogeo".
			final String path = String.format("%s/com.renvanix.immogeo", Environment
					.getExternalStorageDirectory().getAbsolutePath());
			finalPath = path;
			final File dbFolder = new File(path);
			exists = dbFolder.exists();
			if (!exists) {
				exists = dbFolder.mkdirs();
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		// EMPTY is returned whenever the folder neither existed nor could be created, including
		// after an exception. Callers test for the empty string.
		if (!exists) {
			finalPath = EMPTY;
		}

		return finalPath;
	}

	/*
	 * Method to return the singleton instance of the application
	 */
	public static ImmogeoMobileApp getInstance() {
		return instance;
	}

	/**
	 * Returns the activity currently registered through {@link #setCurrentActivity(BaseActivity)}.
	 */
	public BaseActivity getCurrentActivity() {
		return _currentActivity;
	}

	/**
	 * Registers the current activity.
	 * 
	 * @param activity
	 */
	public void setCurrentActivity(BaseActivity activity) {
		this._currentActivity = activity;
	}

	/**
	 * This method returns the first account name that is an email address. It will return empty string in case none
	 * was found.
	 * 
	 * @return
	 */
	public String getPrimaryAccount() {
		String email = EMPTY;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
		Account[] accounts = AccountManager.get(this).getAccounts();
		// Only the first account whose name matches the email pattern is kept. Later matches are
		// ignored because of the break.
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {

				email = account.name;
				break;
			}
		}
		return email;
	}

	public String getPhoneNumber() {
		String phoneNumber;
		try {
			// A stored number always wins. The device line number is read only when nothing is
			// stored, and it is cached only if non-empty. Any exception, such as a null line
			// number, yields EMPTY.
			if (_sharedPreferencesManager.getPhone().length() > 0) {
				phoneNumber = _sharedPreferencesManager.getPhone();
			}
			else {
				TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				phoneNumber = tMgr.getLine1Number();
				if (phoneNumber.length() > 0) {
					_sharedPreferencesManager.setPhone(phoneNumber);
				}
			}
		}
		catch (Exception e) {
			phoneNumber = EMPTY;
		}
		return phoneNumber;
	}

	public String getPreferencesPhoneNumber() {
		return _sharedPreferencesManager.getPhone();
	}

	public String getDevicePhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getLine1Number();
	}

	public void setPhoneNumber(String phoneNumber) {
		_sharedPreferencesManager.setPhone(phoneNumber);
	}

	public void setName(String name) {
		_sharedPreferencesManager.setName(name);
	}

	public String getName() {

		return _sharedPreferencesManager.getName();
	}

	public void setPhoneCountryCode(String phoneCountryCode) {
		_sharedPreferencesManager.setPhoneCountryCode(phoneCountryCode);
	}

	public String getPhoneCountryCode() {
		String countryCode;
		// Chooses the source by whether a phone number is stored, not a country code. So when a
		// phone is stored, the stored code is returned even if it is empty. Exceptions are not
		// caught here.
		if (_sharedPreferencesManager.getPhone().length() > 0) {
			countryCode = _sharedPreferencesManager.getPhoneCountryCode();
		}
		else {
			TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			countryCode = tMgr.getSimCountryIso();
			if (countryCode.length() > 0) {
				_sharedPreferencesManager.setPhoneCountryCode(countryCode);
			}
		}
		return countryCode;
	}

	/**
	 * Get a Tracker (should auto-report)
	 * 
	 * @param trackerId
	 *            ID of a tracker defined in the xml app/res/xml/analytics/for example.
	 * @return GA Tracker
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		// Each tracker is created once and cached. The method is synchronized so that two first
		// calls cannot create duplicates. ECOMMERCE_TRACKER uses the same configuration as
		// GLOBAL_TRACKER.
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker("UA-00000000-0");
			}
			else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.analytics);
			}
			else {
				//Default
				t = analytics.newTracker(R.xml.analytics);
			}
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	// Logs device identifiers and build information
	public void logDeviceInfo() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Concatenating with "" turns a null result into the text "null", so tmDevice and tmSerial
		// are never null.
		final String tmDevice = "" + tm.getDeviceId();
		Log.i("DEVICE INFO: ", "DeviceIMEI " + tmDevice);

		final String tmSerial = "" + tm.getSimSerialNumber();
		Log.i("DEVICE INFO: ", "GSM devices Serial Number[simcard] " + tmSerial);

		final String androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
		Log.i("DEVICE INFO: ", "androidId CDMA devices " + androidId);

		// Get unique device ID, no matter the platform
		long secondNumber = 0;
		if ((!tmDevice.equals("null") && tmDevice.length() != 0) || (!tmSerial.equals("null") && tmSerial.length() != 0)) {
			// Combines the two hash codes into one long. The device id hash is shifted into the
			// upper 32 bits and ORed with the serial hash.
			secondNumber = (((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		}
		else {
			// if phone does not have device id, try to use WiFi MAC address as device id
			secondNumber = getMAC().hashCode();
		}

		// Deterministic: the same three identifiers always give the same UUID. The androidId hash
		// forms the most significant bits.
		final UUID deviceUuid = new UUID(androidId.hashCode(), secondNumber);
		final String deviceId = deviceUuid.toString();
		Log.i("DEVICE INFO: ", "deviceIdUUID universally unique identifier " + deviceId);

		final String deviceModelName = android.os.Build.MODEL;
		Log.i("DEVICE INFO: ", "Model Name " + deviceModelName);

		final String deviceUSER = android.os.Build.USER;
		Log.i("DEVICE INFO: ", "Name USER " + deviceUSER);

		final String devicePRODUCT = android.os.Build.PRODUCT;
		Log.i("DEVICE INFO: ", "PRODUCT " + devicePRODUCT);

		final String deviceHARDWARE = android.os.Build.HARDWARE;
		Log.i("DEVICE INFO: ", "HARDWARE " + deviceHARDWARE);

		final String deviceBRAND = android.os.Build.BRAND;
		Log.i("DEVICE INFO: ", "BRAND " + deviceBRAND);

		final String myVersion = android.os.Build.VERSION.RELEASE; // e.g. myVersion := "1.6"
		Log.i("DEVICE INFO: ", "VERSION.RELEASE " + myVersion);

		final int sdkVersion = android.os.Build.VERSION.SDK_INT; // e.g. sdkVersion := 8;
		Log.i("DEVICE INFO: ", "VERSION.SDK_INT " + sdkVersion);

	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersion(final Context context) {
		try {
			final PackageInfo packageInfo = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0);

			// A missing entry for the app's own package is turned into an unchecked
			// RuntimeException.
			return packageInfo.versionCode;
		}
		catch (final PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public void storeRegistrationId(final Context context, final String regId) {
		_sharedPreferencesManager.storeRegistrationId(context, regId);
	}

	public String getRegistrationId() {
		return _sharedPreferencesManager.getRegistrationId();
	}

	public int getStoredVersion() {
		return _sharedPreferencesManager.getStoredVersion();
	}

	// -----------------------------------------------------------------------------------------
	// INNER CLASSES
	// -----------------------------------------------------------------------------------------
	private class FetchImageTask extends AsyncTask<Void, Void, Void> {
		private String _absoluteFilePath;
		private IDownloadImageListener _listener;
		private String _url;
		private String _fileName;

		public FetchImageTask(final IDownloadImageListener listener, final String url, final String fileName) {
			this._listener = listener;
			this._url = url;
			this._fileName = fileName;
		}

		@Override
		protected Void doInBackground(final Void... arg0) {

			final String fileName = _fileName;
			final File file = getFileStreamPath(fileName);
			// Computed before the download, so onPostExecute reports this path even when the
			// download failed and no file exists.
			_absoluteFilePath = file.getAbsolutePath();

			try {
				// wait while another task is downloading the same url
				while (_downloadingImageQueue.contains(_url)) {

				}
				// Checked again after waiting, because the other task may have just written this
				// file. This avoids downloading it twice.
				if (!file.exists()) {
					// Added only just before the request. The finally block removes it on success
					// or any failure, so waiting tasks are always released.
					_downloadingImageQueue.add(_url);
					final HttpClient client = new DefaultHttpClient();
					final HttpGet request = new HttpGet(new URI(_url));
					final HttpResponse response = client.execute(request);
					// An error reply is not a picture: nothing is written, so a later call tries again.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException(response.getStatusLine().toString());
					}
					final InputStream is = response.getEntity().getContent();
					// MODE_PRIVATE replaces any existing file of this name. IOUtils.copy closes
					// both streams.
					final FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
					IOUtils.copy(is, fos);
				}
			}
			catch (final MalformedURLException e) {
				Log.e("ERROR", e.getMessage());
			}
			catch (final FileNotFoundException e) {
				Log.e("ERROR", e.getMessage());
			}
			catch (final IOException e) {
				// A download cut short leaves no partial file behind to be taken as the picture.
				file.delete();
				Log.e("ERROR", e.getMessage());
			}
			catch (final URISyntaxException e) {
				Log.e("ERROR", e.getMessage());
			}
			catch (final Exception ex) {
				Log.e("ERROR", ex.getMessage());
			}
			finally {
				_downloadingImageQueue.remove(_url);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			if (_listener != null) {
				_listener.downloadImageDidFinish(_url, _absoluteFilePath);
			}
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
			super.onProgressUpdate(values);

		}

	}
}
