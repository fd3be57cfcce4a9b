/*
 * Holds a registered user's account data; a new user defaults to the private type.
 */
package com.renvanix.immogeoma.model.entities;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String VALUE_USER_PRIVATE = "2";
	
    public String id;
    public String email;
    public String name;
    public String phoneNumber;
    public String password;
    public String userType = VALUE_USER_PRIVATE;
    public String skype;
    
    /**
     * e.g. 00352 or +352
     */
    public String countryCodeOfPhoneNumber;
    
    /**
     * True for any non-empty userType other than "2", so "1" gives true, while null, "" and "2"
     * all give false.
     */
    public boolean isProfessional(){       	
    	return userType != null && userType.length() > 0 && userType.equals(VALUE_USER_PRIVATE) == false;
	}
}
