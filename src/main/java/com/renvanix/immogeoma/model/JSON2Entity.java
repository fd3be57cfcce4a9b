package com.renvanix.immogeoma.model;

import android.annotation.SuppressLint;

import com.renvanix.immogeoma.model.entities.Agency;
import com.renvanix.immogeoma.model.entities.CommuneGeocoding;
import com.renvanix.immogeoma.model.entities.FullOffer;
import com.renvanix.immogeoma.model.entities.Offer;
import com.renvanix.immogeoma.model.entities.OfferDetails;
import com.renvanix.immogeoma.model.entities.OfferResults;
import com.renvanix.immogeoma.model.entities.POI;
import com.renvanix.immogeoma.model.entities.PremiumAd;
import com.renvanix.immogeoma.model.entities.Province;
import com.renvanix.immogeoma.model.entities.ProvinceGeocoding;
import com.renvanix.immogeoma.model.entities.User;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON parser to entity objects
 */
public class JSON2Entity {
	
	//JSON keys
	private static final String JSON_KEY_RESULT = "result";
	private static final String JSON_KEY_ERROR = "error";

	//datetime formatter
	private static Date parseDate(String asString) throws ParseException{
		Date returnValue;
		try{
			// Tries the full date-time pattern first, then falls back to date only, which parses
			// as midnight. If both fail, the second ParseException reaches the caller. A new
			// formatter is built per call because SimpleDateFormat keeps mutable state.
			returnValue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(asString);
		}
		catch(Exception e){
			returnValue = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(asString);
		}
    	return returnValue;
	}
    
	/**
	 * Parse Provinces from website
	 * @param orig JSONObject
	 * @return list of Provinces
	 * @throws JSONException
	 */
	public static List<Province> parseGetProvinces(JSONObject orig) throws JSONException {
		List<Province> list = new ArrayList<Province>();
		// A missing "serviceresult" throws JSONException here, as in every getter below. A missing
		// "result" just yields an empty list.
		JSONObject jsonResult = orig.getJSONObject("serviceresult");
		
		if(jsonResult.has(JSON_KEY_RESULT)){
			list.addAll(parseProvinceList(jsonResult.getJSONObject(JSON_KEY_RESULT).getJSONArray("item")));
		}
		
		return list;
	}
	
	/**
	 * Parse result as boolean
	 * @param orig
	 * @return result
	 * @throws JSONException
	 */
	public static boolean getBooleanResult(JSONObject orig) throws JSONException{
		// False when "result" is absent, so a missing result reads the same as a false one.
		boolean returnValue = false;
		JSONObject jsonResult = orig.getJSONObject("serviceresult");
		if(jsonResult.has(JSON_KEY_RESULT)){
			returnValue = jsonResult.getBoolean(JSON_KEY_RESULT);
		}
		return returnValue;
	}
	
	/**
	 * Parse result as integer
	 * @param orig
	 * @return result
	 * @throws JSONException
	 */
	public static int getIntegerResult(JSONObject orig) throws JSONException{
		// 0 when "result" is absent, indistinguishable from a real 0.
		int returnValue = 0;
		JSONObject jsonResult = orig.getJSONObject("serviceresult");
		if(jsonResult.has(JSON_KEY_RESULT)){
			returnValue = jsonResult.getInt(JSON_KEY_RESULT);
		}
		return returnValue;
	}
	
	/**
	 * Parse result as string
	 * @param orig
	 * @return result
	 * @throws JSONException
	 */
	public static String getStringResult(JSONObject orig) throws JSONException{
		// Null when "result" is absent, unlike getError, which returns "".
		String returnValue = null;
		JSONObject jsonResult = orig.getJSONObject("serviceresult");
		if(jsonResult.has(JSON_KEY_RESULT)){
			returnValue = jsonResult.getString(JSON_KEY_RESULT);
		}
		return returnValue;
	}
	
	/**
	 * Parse result as string array
	 * @param orig
	 * @return result
	 * @throws JSONException
	 */
	public static List<String> getStringArrayResult(JSONObject orig) throws JSONException{
		List<String> returnValue = new ArrayList<String>();
		
		JSONObject jsonResult = orig.getJSONObject("serviceresult");
		if(jsonResult.has(JSON_KEY_RESULT)){
			JSONObject json = jsonResult.getJSONObject(JSON_KEY_RESULT);
			if(json.has("item")){
				// The service sends a single item as a bare value instead of a one-element array,
				// so both shapes are accepted.
				if(jsonResult.getJSONObject(JSON_KEY_RESULT).get("item") instanceof JSONArray){
					JSONArray jsArray = jsonResult.getJSONObject(JSON_KEY_RESULT).getJSONArray("item");
					for(int i=0; i < jsArray.length(); i++)
			        {
						returnValue.add(jsArray.getString(i));
			        }
				}
				else{
					returnValue.add(jsonResult.getJSONObject(JSON_KEY_RESULT).getString("item"));
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Get error
	 * @param orig
	 * @return result
	 * @throws JSONException
	 */
	public static String getError(JSONObject orig) throws JSONException{
		// Empty string means no error key was present.
		String returnValue = "";
		JSONObject jsonResult = orig.getJSONObject("serviceresult");
		if(jsonResult.has(JSON_KEY_ERROR)){
			returnValue = jsonResult.getString(JSON_KEY_ERROR);
		}
		return returnValue;
	}
	
	/**
	 * Parse list of Provinces fetched from website
	 * @param orig JSONArray
	 * @return list of Provinces
	 * @throws JSONException
	 */
	public static List<Province> parseProvinceList(JSONArray orig) throws JSONException {
		ArrayList<Province> list = new ArrayList<Province>();
		for (int i = 0; i < orig.length(); i++) {
			// A failed item adds a null entry. A non-object item throws ClassCastException.
			list.add(parseProvince((JSONObject)orig.get(i)));
		}
		return list;
	}
	
	/**
	 * Parse single Province fetched from website
	 * @param orig JSONObject
	 * @return Province
	 */
	public static Province parseProvince(JSONObject orig) {
		// Returns null on any failure. The stack trace is printed and not rethrown.
		Province province = null;
		try {
			province = (Province) JSON2Entity.parseObject(orig, Province.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return province;
	}
	
	/**
	 * Parse SearchX Property results fetched from website
	 * @param orig JSONObject
	 * @return offer results
	 * @throws JSONException
	 */
	public static OfferResults parseSearchX(JSONObject orig) throws JSONException {
		OfferResults offerResult = new OfferResults();
		
		//total offers
		JSONObject jsonResult = orig.getJSONObject("serviceresult");
		if(jsonResult.has(JSON_KEY_RESULT)){
			JSONObject json = jsonResult.getJSONObject(JSON_KEY_RESULT);
			
			// totalOffers is required and getInt throws if it is missing. resultCount falls back
			// to 0. Both are kept as strings.
			offerResult.totalOffers = String.valueOf(json.getInt("totalOffers"));
			offerResult.resultCount = String.valueOf(json.has("resultCount") ? json.getInt("resultCount") : 0);
			
			//offers
			offerResult.offers = new ArrayList<Offer>();
			if(json.has("offers")){
				// A single offer arrives as an object instead of an array, and becomes a
				// one-element list.
				if(json.get("offers") instanceof JSONArray){
					List<Offer> list = new ArrayList<Offer>();
					list.addAll(parseOfferList(json.getJSONArray("offers")));
					offerResult.offers = list;
				}
				else{
					offerResult.offers.add(parseOffer(json.getJSONObject("offers")));
				}
			}
		}
		
		return offerResult;
	}
	
	/**
	 * Parse list of Property Properties fetched from website
	 * @param orig JSONArray
	 * @return list of Property Properties
	 * @throws JSONException
	 */
	public static List<Offer> parseOfferList(JSONArray orig) throws JSONException {
		ArrayList<Offer> list = new ArrayList<Offer>();
		for (int i = 0; i < orig.length(); i++) {
			// A failed item adds a null entry instead of aborting the list. A non-object item
			// throws ClassCastException, which is not a JSONException.
			list.add(parseOffer((JSONObject) orig.get(i)));
		}
		return list;
	}
	
	/**
	 * Parse single Property fetched from website
	 * @param orig JSONObject
	 * @return Property
	 */
	public static Offer parseOffer(JSONObject orig) {
		Offer offer = null;
		try {
			offer = (Offer) JSON2Entity.parseObject(orig, Offer.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offer;
	}
	
	/**
	 * Parse User object
	 * @param orig
	 * @return User
	 */
	public static User parseUser(JSONObject orig) {
		User user = null;
		try {
			JSONObject jsonResult = orig.getJSONObject("serviceresult");
			if(jsonResult.has(JSON_KEY_RESULT)){
				user = (User) JSON2Entity.parseObject(jsonResult.getJSONObject(JSON_KEY_RESULT), User.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Parse full Property fetched from website
	 * @param orig JSONObject
	 * @return Property
	 */
	public static FullOffer parseFullOffer(JSONObject orig) {
		FullOffer offer = null;
		try {
			JSONObject jsonResult = orig.getJSONObject("serviceresult");
			if(jsonResult.has(JSON_KEY_RESULT)){
				offer = (FullOffer) JSON2Entity.parseObject(jsonResult.getJSONObject(JSON_KEY_RESULT), FullOffer.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offer;
	}
	
	/**
	 * Parse agency fetched from website
	 * @param orig JSONObject
	 * @return Agency
	 */
	public static Agency parseAgency(JSONObject orig) {
		Agency agency = null;
		try {
			JSONObject jsonResult = orig.getJSONObject("serviceresult");
			if(jsonResult.has(JSON_KEY_RESULT)){
				JSONObject json = jsonResult.getJSONObject(JSON_KEY_RESULT);
				
				agency = (Agency) JSON2Entity.parseObject(json, Agency.class);
				
				if(json.has("imageUrls")){
					// Same single-or-array rule as "pictures". Images appended before a failure
					// stay on the returned agency.
					if(json.get("imageUrls") instanceof JSONArray){
						JSONArray images = json.getJSONArray("imageUrls");
						for(int i=0;i<images.length();i++){
							agency.imageUrls.add(images.getString(i));
						}
					}
					else{
						agency.imageUrls.add(json.getString("imageUrls"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return agency;
	}
	
	/**
	 * Parse Province geocoding fetched from website
	 * @param orig JSONObject, found inside serviceresult -> result
	 * @return ProvinceGeocoding
	 */
	public static ProvinceGeocoding parseProvinceGeocoding(JSONObject orig) {
		ProvinceGeocoding returnValue = null;
		try{
			// Takes the already unwrapped result object, not the full response with
			// "serviceresult".
			returnValue = (ProvinceGeocoding) JSON2Entity.parseObject(orig, ProvinceGeocoding.class);
		
			if(orig.has("communes")){
				JSONArray communes = orig.getJSONArray("communes");
				// If one commune fails to parse, the catch below still returns the province with
				// the remaining slots of this array left null.
				returnValue.communes = new CommuneGeocoding[communes.length()];
				for(int i=0; i<communes.length(); i++){
					CommuneGeocoding pc = (CommuneGeocoding) JSON2Entity.parseObject(communes.getJSONObject(i), CommuneGeocoding.class);
					returnValue.communes[i] = pc;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return returnValue;
	}
	
	/**
	 * Parse full offer details fetched from website
	 * @param orig JSONObject
	 * @return OfferDetails
	 */
	public static OfferDetails parseOfferDetail(JSONObject orig) {
		OfferDetails offerDetails = null;
		try {
			JSONObject jsonResult = orig.getJSONObject("serviceresult");
			if(jsonResult.has(JSON_KEY_RESULT)){
				JSONObject json = jsonResult.getJSONObject(JSON_KEY_RESULT);
				
				offerDetails = (OfferDetails) JSON2Entity.parseObject(json, OfferDetails.class);
				// Set here so the list is non-null even without "pictures". Because parseObject
				// skips arrays, nothing it wrote is lost.
				offerDetails.imageUrls = new ArrayList<String>();
				
				if(json.has("pictures")){
					if(json.get("pictures") instanceof JSONArray){
						JSONArray images = json.getJSONArray("pictures");
						for(int i=0;i<images.length();i++){
							offerDetails.imageUrls.add(images.getString(i));
						}
					}
					else{
						offerDetails.imageUrls.add(json.getString("pictures"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offerDetails;
	}
	
	/**
	 * Parse Premium Ad fetched from website
	 * @param orig JSONObject
	 * @return PremiumAd
	 */
	public static PremiumAd parsePremiumAd(JSONObject orig) {
		PremiumAd offer = null;
		try {
			JSONObject jsonResult = orig.getJSONObject("serviceresult");
			if(jsonResult.has(JSON_KEY_RESULT)){
				offer = (PremiumAd) JSON2Entity.parseObject(jsonResult.getJSONObject(JSON_KEY_RESULT), PremiumAd.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offer;
	}
	
	/**
	 * Parse a class of unknown content
	 * @param json
	 * @param classType
	 * @return new instance of classType with its string fields filled
	 * @throws JSONException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchFieldException
	 */
	@SuppressLint("DefaultLocale")
	private static Object parseObject(JSONObject json, Class<?> classType) 
			throws JSONException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchFieldException{
		// Each key has its first letter lowercased before lookup, so "TotalOffers" fills the field
		// totalOffers. Lookup is by field name, so renaming an entity field silently stops it from
		// being filled. An empty key throws StringIndexOutOfBoundsException here.
		Iterator<?> keys = json.keys();
		// The entity needs a public no-argument constructor, because getConstructor only finds
		// public ones.
		Constructor<?> cons = classType.getConstructor();
		Object object = cons.newInstance();
		
		//all keys
		while(keys.hasNext()){
			String key = (String)keys.next();
			Object value = json.get(key);

			//store data
			key = key.substring(0, 1).toLowerCase() + key.substring(1);
			Field field;
			try{
				// Only the class and its direct superclass are searched. Keys matching no field
				// there are skipped without error.
				field = classType.getDeclaredField(key);
			}
			catch(Exception e){
				try{
					Class<?> superClass = classType.getSuperclass();
					field = superClass.getDeclaredField(key);
				}
				catch(Exception e1){
					continue;
				}
			}

			//handle type
			Class<?> fieldType = field.getType();
			// Nested objects are kept only in String fields, as their JSON text. Arrays are always
			// skipped, and the caller fills list fields itself.
			if((value instanceof JSONObject) && !fieldType.equals(String.class)){
				continue;
			}
			else if(value instanceof JSONArray){
				continue;
			}
			else if((value instanceof String) && fieldType.equals(ArrayList.class)){
				continue;
			}
			// Every stored value goes in through toString, so target fields must be String and
			// accessible, or set throws. A JSON null arrives as the text "null", and 12 arrives as
			// "12".
			field.set(object, value.toString());
		}
		
		return object;
	}
	
	/**
	 * Parse getUser result
	 * @param orig
	 * @return User
	 * @throws JSONException
	 */
    public static User parseGetUser(JSONObject orig) throws JSONException {
    	User user = null;
		JSONObject jsonResult = orig.getJSONObject("serviceresult");
		if(jsonResult.has(JSON_KEY_RESULT)){
			user = parseUser(orig);
		}
		return user;
	}
    
    /**
     * Get Province geocoding
     * @param orig
     * @return ProvinceGeocoding
     * @throws JSONException
     */
    public static ProvinceGeocoding parseGetGeocoding(JSONObject orig) throws JSONException {
    	ProvinceGeocoding pc = null;
		JSONObject jsonResult = orig.getJSONObject("serviceresult");
		if(jsonResult.has(JSON_KEY_RESULT)){
			pc = parseProvinceGeocoding(jsonResult.getJSONObject(JSON_KEY_RESULT));
		}
		return pc;
	}
    
    /**
     * Parse POI features
     * @param orig
     * @return list of POI
     * @throws JSONException
     */
	public static List<POI> parsePOI(JSONObject orig) throws JSONException {
		List<POI> list = new ArrayList<POI>();
		JSONArray features = null;
		
		if(orig.has("features")){
			features = orig.getJSONArray("features");
			
			if(features.length() > 0){
				for (int i = 0; i < features.length(); i++) {
					POI poi = new POI();
					JSONObject feature = features.getJSONObject(i);
					
					if(feature.has("geometry") && feature.getJSONObject("geometry").has("coordinates")){
						JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
						// GeoJSON orders coordinates as [longitude, latitude], so index 1 is the
						// latitude.
						poi.latitude = coordinates.get(1) + "";
						poi.longitude = coordinates.get(0) + "";
					}
					
					// Any missing properties object or key becomes "". Latitude and longitude stay
					// unset when geometry is absent.
					poi.name = feature.has("properties") && feature.getJSONObject("properties").has("name") ? feature.getJSONObject("properties").getString("name") : "";
					poi.main_class = feature.has("properties") && feature.getJSONObject("properties").has("main_class") ? feature.getJSONObject("properties").getString("main_class") : "";
					poi.name_class = feature.has("properties") && feature.getJSONObject("properties").has("name_class") ? feature.getJSONObject("properties").getString("name_class") : "";
					poi.address = feature.has("properties") && feature.getJSONObject("properties").has("adresse") ? feature.getJSONObject("properties").getString("adresse") : "";
					
					list.add(poi);
				}
			}
		}
		
		return list;
	}

}
