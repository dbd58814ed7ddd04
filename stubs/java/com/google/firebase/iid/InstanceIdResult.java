// Stand-in for Firebase's InstanceIdResult (a service needing Google's servers): holds the issued token.
package com.google.firebase.iid;

/**
 * Offers no getId(), unlike Firebase's InstanceIdResult.
 */
public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
