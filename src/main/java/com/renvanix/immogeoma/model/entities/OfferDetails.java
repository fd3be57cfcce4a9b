/*
 * Holds the full details of one offer, with string fields defaulting to empty text rather than
 * null. A flat HashMap form lets the data round-trip: toMap writes a fixed subset of fields under
 * string keys, and the map constructor reads those same keys back, rebuilding the image list from
 * a comma-joined string. Identity rests on the id alone, and generateLink prefers the SEO URL over
 * the plain URL.
 */
package com.renvanix.immogeoma.model.entities;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class OfferDetails implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String id = "";
	public String url = "";
	public String subtype = "";
	public String commune = "";
	public String address = "";
	public String latitude = "";
	public String longitude = "";
	public String size = "";
	public String price = "";
	public String description = "";
	public ArrayList<String> imageUrls;
	public String moreDataUrl = "";
	public String map_url = "";
	public String name = "";
	public String website = "";
	public String isProject = "false";
	public String property_main_picture_url = "";
	public String operation = "";
	public String moreInfo = "";
	public String state = "";
	public String tx = "";
	public String features = "";
	public String strongPoints = "";
	public String authorAddress = "";
	public String hasBrochure = "false";
	public String commercializedName = "";
	public String commercializedUrl = "";
	public String commercializedLogo = "";
	public String seoUrl = "";
	public String userId = "";
	public String offerState = "";
	public String sizeB = "";
	public String hasMicrosite = "";

	public OfferDetails() {

		imageUrls = new ArrayList<String>();
	}

	/**
	 * Builds an instance from a map with the keys written by {@link #toMap()}.
	 * @param map
	 * 		the offer data; "image_urls" holds a comma separated list
	 */
	public OfferDetails(HashMap<String,String> map) {
		
		// Runs the default constructor first so imageUrls exists and unmapped fields keep their ""
		// or "false" defaults. Mapped fields are then overwritten and become null when their key
		// is absent.
		this();
		
		this.id = map.get("offer_id");
		this.url = map.get("offer_url");
		this.subtype = map.get("inmueble_subtype");
		this.commune = map.get("inmueble_commune");
		this.address = map.get("inmueble_address");
		this.latitude = map.get("inmueble_latitude");
		this.longitude = map.get("inmueble_longitude");
		this.size = map.get("inmueble_superficie");
		this.price = map.get("inmueble_price");
		this.description = map.get("inmueble_description");
		this.moreDataUrl = map.get("inmueble_more_data_url");
		this.map_url = map.get("map_url");
		this.name = map.get("contact_phone_number");
		this.website = map.get("contact_mail");
		
		this.imageUrls = new ArrayList<String>();
		// Throws NullPointerException if "image_urls" is missing. Empty pieces are skipped: "a,,b"
		// yields [a, b], and "" yields an empty list, which matches what toMap writes when there
		// are no images.
		String[] imageUrls = map.get("image_urls").split(",");
		for(String url: imageUrls) {
				if(url.length() > 0) {
				this.imageUrls.add(url);
			}
		}
		
		// The first image becomes the main picture; with no images, the field keeps its ""
		// default.
		if(this.imageUrls.size() > 0) {
			this.property_main_picture_url = this.imageUrls.get(0);
		}
	}

	/**
	 * Writes only the fields the map constructor reads. seoUrl, isProject, tx and the other fields
	 * are not carried, so a round trip resets them to their defaults.
	 */
	public HashMap<String, String> toMap() {
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("offer_id", this.id);
		map.put("offer_url", this.url);
		map.put("inmueble_subtype", this.subtype);
		map.put("inmueble_commune", this.commune);
		map.put("inmueble_address", this.address);
		map.put("inmueble_latitude", this.latitude);
		map.put("inmueble_longitude", this.longitude);
		map.put("inmueble_superficie", this.size);
		map.put("inmueble_price", this.price);
		map.put("inmueble_description", this.description);
		map.put("inmueble_more_data_url", this.moreDataUrl);
		map.put("map_url", this.map_url);
		map.put("contact_phone_number", this.name);
		map.put("contact_mail", this.website);
		// Example: [a, b] becomes "a,b"; an empty list becomes "".
		map.put("image_urls", TextUtils.join(",", this.imageUrls));

		return map;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OfferDetails other = (OfferDetails) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String generateLink() {

		// Falls back to url when seoUrl is null or empty; url itself may be null if the map lacked
		// "offer_url".
		if (seoUrl != null && seoUrl.length() > 0) {
			return seoUrl;
		} else {
			return url;
		}
	}
}
