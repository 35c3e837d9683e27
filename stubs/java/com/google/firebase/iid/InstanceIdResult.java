/* Stand-in for com.google.firebase.iid.InstanceIdResult (the push token). */
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * Firebase's InstanceIdResult also has getId; this stub has only the token.
     */
    String getToken();
}
