/* Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser: an in-memory account whose ID token the stand-in server reads. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private volatile String email;
    final String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The token is "standin-" and the uid: the stand-in server takes the uid from it. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("standin-" + uid));
    }

    /**
     * No recent sign-in is required here, unlike the public class.
     */
    public Task<Void> updateEmail(String newEmail) {
        FirebaseUser owner = FirebaseAuth.USERS.putIfAbsent(newEmail, this);
        if (owner != null && owner != this) {
            return Tasks.forException(new FirebaseAuthException("The email address is already used by another account."));
        }
        if (owner == null) {
            FirebaseAuth.USERS.remove(email);
            email = newEmail;
        }
        return Tasks.forResult(null);
    }
}
