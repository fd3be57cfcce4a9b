/*
 * Keeps the app's user profile, currency, language, badge counts, two URLs and a push registration
 * id in one private SharedPreferences file, and encrypts and decrypts strings with AES-GCM. Every
 * accessor reopens that file through the stored Context, and every setter writes with commit,
 * which applies its batch synchronously. encrypt and decrypt both get their key from generateKey,
 * which creates and persists a 256-bit key on its first call and returns that stored key on every
 * later call. A stored registration id counts only while the app version saved with it matches the
 * current one.
 */
package com.renvanix.immogeoma.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.entities.User;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SharedPreferencesManager {

	/**
	 * Context used for every preferences lookup, for resource strings and for the system service;
	 * it is kept for the life of this object.
	 */
	private Context mContext;
	/**
	 * Name of the single preferences file that every accessor opens; changing it would leave
	 * previously saved values unreadable through this class.
	 */
	private static final String APP_PREFERENCES_ID = "ViteConcluAppPreferences";
	private static final String PREFERENCE_EMAIL = "email";
	private static final String PREFERENCE_PASSWORD = "password";
	private static final String PREFERENCE_NAME = "name";
	private static final String PREFERENCE_SKYPE = "skype";
	private static final String PREFERENCE_USER_ID = "userID";
	private static final String PREFERENCE_PROFESSIONALTYPE = "professionalType";
	private static final String PREFERENCE_APP_LANGUAGE = "appLang";

	private static final String PREFERENCE_APP_VERSION = "appVersion";
	private static final String PREFERENCE_CURRENCY = "currency";
	private static final String PREFERENCE_CURRENCY_CODE = "currencyCode";
	private static final String PREFERENCE_ALERT_BADGE = "alertBadge";
	private static final String PREFERENCE_EMAIL_BADGE = "emailBadge";
	private static final String PREFERENCE_LEAD_BADGE = "leadBadge";
	private static final String PREFERENCE_REG_ID = "regId";
	private static final String PREFERENCE_EMAIL_URL = "emailUrl";
	private static final String PREFERENCE_LEAD_URL = "leadUrl";
	private static final String PREFERENCE_PHONE = "phone";
	private static final String PREFERENCE_PHONECOUNTRYCODE = "phoneCountryCode";
	/**
	 * Default for most string getters; getUser also uses it to test whether an email has been
	 * stored at all.
	 */
	private static final String EMPTY = "";
	
    private static final String CIPHER_ALGORITHM = "AES";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * IV length in bytes; encrypt writes these 12 bytes first and decrypt reads them back from the
     * same position.
     */
    private static final int GCM_IV_SIZE = 12;
    /**
     * Tag length in bits, so doFinal appends 16 tag bytes to every ciphertext.
     */
    private static final int GCM_TAG_SIZE = 128;
    private static final String RANDOM_GENERATOR_ALGORITHM = "SHA1PRNG";
    /**
     * Key length in bits, giving a 32-byte AES key.
     */
    private static final int RANDOM_KEY_SIZE = 256;
	
	public SharedPreferencesManager(Context _context){
		mContext = _context;
	}

	public String getCurrency(){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);		
		// Falls back to the resource default until setCurrency has been called.
		return preferences.getString(PREFERENCE_CURRENCY, mContext.getString(R.string.defaultCurrency) );
		
	}
	
	/**
	 * Falls back to a resource string until setCurrency runs; setCurrency stores the code and the
	 * symbol together, so the two values are normally set as a pair.
	 */
	public String getCurrencyCode(){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);		
		return preferences.getString(PREFERENCE_CURRENCY_CODE, mContext.getString(R.string.defaultCurrencyCode) );
		
	}
	
	/**
	 * The code comes first and the display value second; both go into one commit, so both keys are
	 * written in the same batch.
	 */
	public void setCurrency(String currencyCode, String currencyValue){
		
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();	
		ed.putString(PREFERENCE_CURRENCY, currencyValue);
		ed.putString(PREFERENCE_CURRENCY_CODE, currencyCode);
		ed.commit();
		
	}
	
	/**
	 * A non-null user overwrites the stored profile fields; null removes the identity and password
	 * keys so that getUser returns null afterwards.
	 */
	public void setUser(User user){
		
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();

		if (user != null) {
			ed.putString(PREFERENCE_PROFESSIONALTYPE, user.userType);
			ed.putString(PREFERENCE_USER_ID, user.id);
			ed.putString(PREFERENCE_EMAIL, user.email);
			ed.putString(PREFERENCE_NAME, user.name);
			ed.putString(PREFERENCE_SKYPE, user.skype);
			ed.putString(PREFERENCE_PHONE, user.phoneNumber);
			ed.putString(PREFERENCE_PHONECOUNTRYCODE, user.countryCodeOfPhoneNumber);
			// A null or empty password leaves any stored password in place. For example, a profile
			// refresh whose user has no password keeps the one saved at login.
			if (user.password != null && user.password.length() > 0)
			{
				ed.putString(PREFERENCE_PASSWORD, user.password);
			}
			ed.putString(PREFERENCE_PROFESSIONALTYPE, user.userType);
			
		}else {
			// Clear the saved user data
			ed.remove(PREFERENCE_EMAIL);
			ed.remove(PREFERENCE_NAME);
			ed.remove(PREFERENCE_SKYPE);
			ed.remove(PREFERENCE_USER_ID);
			ed.remove(PREFERENCE_PHONECOUNTRYCODE);
			ed.remove(PREFERENCE_PASSWORD);
			ed.remove(PREFERENCE_PROFESSIONALTYPE);
		}
		
		// One commit applies all the puts or all the removes from this call together.
		ed.commit();
	}
	
	public void setPassword(String password){
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString(PREFERENCE_PASSWORD, password);

		ed.commit();
	}
	
	/**
	 * Returns an empty string, not null, when no password has been stored.
	 */
	public String getPassword(){
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_PASSWORD, EMPTY);
	}
	
	/**
	 * Returns null when nothing is stored, unlike getUser and most other getters, which fall back
	 * to an empty string.
	 */
	public String getUserEmail(){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_EMAIL, null);
	}

	public String getUserId(){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_USER_ID, null);

	}


	/**
	 * Builds a user only when a non-empty email is stored; any other missing field becomes an
	 * empty string. After setUser(null) the email key is gone, so this returns null.
	 */
	public User getUser(){
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		User user = null;

		if (preferences.getString(PREFERENCE_EMAIL, EMPTY).length() > 0){
			user = new User();
			user.id = preferences.getString(PREFERENCE_USER_ID, EMPTY);
			user.email = preferences.getString(PREFERENCE_EMAIL, EMPTY);
			user.name = preferences.getString(PREFERENCE_NAME, EMPTY);
			user.skype = preferences.getString(PREFERENCE_SKYPE, EMPTY);
			user.phoneNumber = preferences.getString(PREFERENCE_PHONE, EMPTY);
			user.countryCodeOfPhoneNumber = preferences.getString(PREFERENCE_PHONECOUNTRYCODE, EMPTY);
			user.userType = preferences.getString(PREFERENCE_PROFESSIONALTYPE, EMPTY);
			user.password = preferences.getString(PREFERENCE_PASSWORD, EMPTY);
		}

		return user;
	}
	
	/**
	 * Without a saved choice, this returns the language code of the default locale, for example
	 * "en".
	 */
	public String getAppLang(){
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);		
		return preferences.getString(PREFERENCE_APP_LANGUAGE, Locale.getDefault().getLanguage() );
		
	}
	
	/**
	 * Sets the JVM default locale and the configuration of this context's Resources before it
	 * persists the code, so resource lookups through mContext use the new language at once.
	 */
	public void setAppLanguage(String lang){
		Locale locale = new Locale(lang); 
        Locale.setDefault(locale); 
        Configuration config = mContext.getResources().getConfiguration(); 
        config.locale = locale; 
        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics()); 
               
        SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString(PREFERENCE_APP_LANGUAGE, lang);
		ed.commit();
		
	}
	
	/** 
	 * Returns current device's IMEI 
	 */ 
	private String getIMEI(){
	  TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	  return telephonyManager.getDeviceId(); 
	}

	/**
	 * Each badge count is stored as an int; the matching getter returns 0 until a value is set.
	 */
	public void setAlertBadge(int quantity){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt(PREFERENCE_ALERT_BADGE, quantity);
		ed.commit();

	}

	public void setEmailBadge(int quantity){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt(PREFERENCE_EMAIL_BADGE, quantity);
		ed.commit();

	}
	public void setLeadBadge(int quantity){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt(PREFERENCE_LEAD_BADGE, quantity);
		ed.commit();

	}


	/**
	 * 0 means no badge has been stored.
	 */
	public int getAlertBadge(){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getInt(PREFERENCE_ALERT_BADGE, 0);

	}
	public int getEmailBadge(){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getInt(PREFERENCE_EMAIL_BADGE, 0);

	}
	public int getLeadBadge(){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getInt(PREFERENCE_LEAD_BADGE, 0);

	}

	/**
	 * Both URL getters return an empty string when nothing is stored.
	 */
	public String getEmailUrl(){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_EMAIL_URL, "");

	}
	public String getLeadUrl(){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_LEAD_URL, "");

	}
	public void setEmailUrl(String url){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString(PREFERENCE_EMAIL_URL, url);
		ed.commit();

	}
	public void setLeadUrl(String url){

		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString(PREFERENCE_LEAD_URL, url);
		ed.commit();

	}
	
	/**
	 * The output is Base64 of IV followed by ciphertext and tag. For example, 3 cleartext bytes
	 * give 3 + 16 = 19 sealed bytes and 12 + 19 = 31 bytes in total. Any exception is printed and
	 * makes the result null.
	 */
	@SuppressLint("TrulyRandom")
    public String encrypt(String seed, String cleartext) {
        String encryptedString = null;
        try {
            // The seed matters only when no key is stored yet; after that, generateKey returns the
            // saved key.
            byte[] rawKey = generateKey(seed.getBytes());
            // The platform default charset is used here and again in decrypt when the bytes are
            // turned back into a String.
            byte[] clear = cleartext.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, CIPHER_ALGORITHM);
            // A fresh random IV for each message, written before the sealed text.
            byte[] iv = new byte[GCM_IV_SIZE];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new GCMParameterSpec(GCM_TAG_SIZE, iv));
            byte[] sealed = cipher.doFinal(clear);
            // copyOf returns a zero-filled array of full length that starts with the IV; the next
            // line fills the bytes after the IV with the sealed data.
            byte[] ivAndSealed = Arrays.copyOf(iv, GCM_IV_SIZE + sealed.length);
            System.arraycopy(sealed, 0, ivAndSealed, GCM_IV_SIZE, sealed.length);
            // DEFAULT mode may insert line breaks, and decrypt decodes with the same flag.
            encryptedString = Base64.encodeToString(ivAndSealed, Base64.DEFAULT);
        }catch (Exception ex){ex.printStackTrace();}
        return encryptedString;
    }

    // Decrypt
    public String decrypt(String seed, String encrypted) {
        String decryptedString;
        try {
            byte[] rawKey = generateKey(seed.getBytes());
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, CIPHER_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            byte[] encryptedWithoutB64 = Base64.decode(encrypted, Base64.DEFAULT);
            // The IV is read directly from the first GCM_IV_SIZE bytes of the decoded array.
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new GCMParameterSpec(GCM_TAG_SIZE, encryptedWithoutB64, 0, GCM_IV_SIZE));
            // Everything after the IV is ciphertext plus the 16-byte tag that doFinal checks.
            byte[] plainTextBytes = cipher.doFinal(encryptedWithoutB64, GCM_IV_SIZE, encryptedWithoutB64.length - GCM_IV_SIZE);
            decryptedString = new String(plainTextBytes);
        }catch(Exception ex){
            ex.printStackTrace();
            decryptedString = null;
        }
        return decryptedString;
    }

    // Returns the stored key, or generates one from the seed and stores it
    public byte[] generateKey(byte[] seed) throws Exception {
        SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
        byte[] encoded;
        // This key name is a literal that is not among the constants above, so it must be kept in
        // sync with the put further down.
        if (preferences.getString("secureKey", null) != null)
        {
            encoded = Base64.decode(preferences.getString("secureKey", null),Base64.DEFAULT);
        }else {
            KeyGenerator kgen = KeyGenerator.getInstance(CIPHER_ALGORITHM);
            SecureRandom sr = SecureRandom.getInstance(RANDOM_GENERATOR_ALGORITHM);
            sr.setSeed(seed);
            kgen.init(RANDOM_KEY_SIZE, sr);
            SecretKey skey = kgen.generateKey();
            SharedPreferences.Editor ed = preferences.edit();
            encoded = skey.getEncoded();
            // The key is stored as Base64 so that the next call can decode it from the string
            // preference.
            ed.putString("secureKey",Base64.encodeToString(encoded,Base64.DEFAULT));
            ed.commit();
        }
        return encoded;
    }
    
    /**
     * setUser writes this same key, so this setter and setUser overwrite each other's phone value.
     */
    public String getPhone(){
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_PHONE, EMPTY);
	}

	public void setPhone(String phone){
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString(PREFERENCE_PHONE, phone);
		ed.commit();
	}
	
	/**
	 * This shares a key with the name that setUser stores, so getUser sees whatever was written
	 * last.
	 */
	public String getName(){
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_NAME, EMPTY);
	}

	public void setName(String name){
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString(PREFERENCE_NAME, name);
		ed.commit();
	}
	
	/**
	 * Empty string when no country code has been saved by this setter or by setUser.
	 */
	public String getPhoneCountryCode(){
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_PHONECOUNTRYCODE, EMPTY);
	}

	public void setPhoneCountryCode(String phoneCountryCode){
		SharedPreferences preferences = mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString(PREFERENCE_PHONECOUNTRYCODE, phoneCountryCode);
		ed.commit();
	}



	/**
	 * The version comes from the passed context while the preferences come from mContext. The id
	 * is saved together with the current version so that getRegistrationId can reject it after the
	 * app version changes.
	 */
	public void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs =  mContext.getSharedPreferences(
				APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		int appVersion = ImmogeoMobileApp.getAppVersion(context);
		Log.i("GCM", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFERENCE_REG_ID, regId);
		editor.putInt(PREFERENCE_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Gets the stored registration ID for the application on the GCM service, if there is one.
	 *
	 * @return registration ID, or empty string if the registration is not
	 *         found or the application version was changed.
	 */
	public String getRegistrationId() {
		final SharedPreferences prefs =  mContext.getSharedPreferences(
				APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PREFERENCE_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("GCM", "Registration not found.");
			return "";
		}
		// A registration stored by another app version is not valid
		int registeredVersion = prefs.getInt(PREFERENCE_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = ImmogeoMobileApp.getAppVersion(mContext);
		if (registeredVersion != currentVersion) {
			Log.i("GCM", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Returns the version saved with the last registration id, or 0 when none is stored, which
	 * differs from the MIN_VALUE default used in getRegistrationId.
	 */
	public int getStoredVersion(){
		return mContext.getSharedPreferences(
				APP_PREFERENCES_ID, Context.MODE_PRIVATE).getInt(PREFERENCE_APP_VERSION, 0);
	}
}
