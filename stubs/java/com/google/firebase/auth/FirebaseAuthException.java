/* Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuthException (a refused sign-in or account change). */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    /**
     * The public class also takes an error code.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
