/*
 * Holds a user's account state as read from JSON: identity strings, login and subscription flags,
 * and sharing and notification preferences. Jackson fills most fields directly through field-level
 * @JsonProperty. shareCommentsOnFacebook is the one property mapped through an annotated getter
 * and setter instead. The static equals compares two instances value by value and leaves
 * Object.equals as it is.
 */
package se.evtetra.api.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

public class UserData implements Serializable {

    private static final long serialVersionUID = 7207314888220788585L;

    @JsonProperty
    private String auth;

    @JsonProperty
    private boolean connectedToFacebook;

    @JsonProperty
    private String displayName;

    @JsonProperty
    private String email;

    @JsonProperty
    private boolean loggedIn;

    @JsonProperty
    private String memberSince;

    @JsonProperty
    private boolean notifyByEmail;

    @JsonProperty
    private boolean premiumSubscriber;

    private boolean shareCommentsOnFacebook;

    @JsonProperty
    private boolean shareCommentsOnTwitter;

    @JsonProperty
    private String source;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAuth() {
        return auth;
    }

    public boolean isPremiumSubscriber() {
        return premiumSubscriber;
    }

    public String getSource() {
        return source;
    }

    public boolean isConnectedToFacebook() {
        return connectedToFacebook;
    }

    public String getMemberSince() {
        return memberSince;
    }

    public boolean isNotifyByEmail() {
        return notifyByEmail;
    }

    @JsonProperty("shareCommentsOnFacebook")
    public boolean isShareCommentsOnFacebook() {
        return shareCommentsOnFacebook;
    }

    @JsonSetter("shareCommentsOnFacebook")
    public void setShareCommentsOnFacebook(boolean share) {
        shareCommentsOnFacebook = share;
    }

    public boolean isShareCommentsOnTwitter() {
        return shareCommentsOnTwitter;
    }

    /**
     * Returns false if either side is null, including when both are. Strings match when both are
     * null or both are equal. memberSince is not compared. Because the method is static and does
     * not override Object.equals, hash-based collections still use identity for UserData.
     */
    public static boolean equals(UserData lhs, UserData rhs) {
        return lhs != null
                && rhs != null
                && lhs.premiumSubscriber == rhs.premiumSubscriber
                && lhs.connectedToFacebook == rhs.connectedToFacebook
                && (lhs.email != null && lhs.email.equals(rhs.email) || lhs.email == rhs.email)
                && (lhs.auth != null && lhs.auth.equals(rhs.auth) || lhs.auth == rhs.auth)
                && lhs.loggedIn == rhs.loggedIn
                && lhs.notifyByEmail == rhs.notifyByEmail
                && lhs.shareCommentsOnFacebook == rhs.shareCommentsOnFacebook
                && lhs.shareCommentsOnTwitter == rhs.shareCommentsOnTwitter
                && (lhs.displayName != null && lhs.displayName.equals(rhs.displayName) || lhs.displayName == rhs.displayName)
                && (lhs.source != null && lhs.source.equals(rhs.source) || lhs.source == rhs.source);
    }
}
