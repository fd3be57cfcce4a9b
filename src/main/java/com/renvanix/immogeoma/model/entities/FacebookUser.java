/*
 * Holds a Facebook user's profile fields and access token as plain strings.
 */
package com.renvanix.immogeoma.model.entities;

public class FacebookUser {
    public String name;
    public String facebookId;
    public String email;
    public String profileImageUrl;
    public String locale;
    public String accessToken;
}
