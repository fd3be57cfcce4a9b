/*
 * Holds the summary of one offer as public strings, and is serializable so it can be passed whole.
 * Note that isProject is a string, not a boolean.
 */
package com.renvanix.immogeoma.model.entities;

import java.io.Serializable;

public class Offer implements Serializable {
	private static final long serialVersionUID = 1L;
	
    public String id;
    public String subtype;
    public String address;
    public String latitude;
    public String longitude;
    public String price;
    public String size;
    public String description;
    public String mainPictureUrl;
    public String isProject;
    public String seoUrl;
    public String tx;
}
