/*
 * Holds one agency's data as public mutable strings: contact and tax details, location,
 * descriptive text, service fields and logo, plus a list of image URLs. Every string field starts
 * null, and callers fill and read the fields directly with no validation.
 */
package com.renvanix.immogeoma.model.entities;

import java.util.ArrayList;

public class Agency {
	public String oid;
	public String name;
	public String email;
	public String phonecountry;
	public String phone;
	public String phone2;
	public String freephone;
	public String address;
	public String vatname;
	public String vatnumber;
	public String vatdate;
	public String vataddress;
	public String foundersnames;
	public String strongpoints;
	public String customadcontacts;
	public String description;
	public String projects;
	public String products;
	public String skype;
	public String latitude;
	public String longitude;
	public String servicerealestatemanagement;
	public String serviceconcierge;
	public String servicerealestateexpertise;
	public String servicerealestateconsultancy;
	public String serviceconsultingrealestatesal;
	public String serviceconsultingrealestateren;
	public String serviceconsultingrealestatefin;
	public String serviceconsultingrealestatelaw;
	public String servicetrusteemanagement;
	public String servicedelegatedprojectowner;
	public String corporateweb;
	public String hasBrochure;
	public String logo;
	/**
	 * The only field set at construction, so images can be appended without a null check; because
	 * it is public and mutable, every reader shares this same list instance.
	 */
	public ArrayList<String> imageUrls = new ArrayList<String>();
	
	public String generateLink() {
		
		String link = "";
		
		return link;
	}
}
