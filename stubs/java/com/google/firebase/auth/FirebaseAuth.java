/* Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth (a sign-in service): accounts are kept in memory for the process. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Accounts by email. */
    static final Map<String, FirebaseUser> USERS = new ConcurrentHashMap<>();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * The task is already finished when returned; Firebase fails with subclasses such as collision
     * or weak-password exceptions and also rejects malformed emails.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (USERS.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthException("The email address is already used by another account."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthException("The password must be at least 6 characters long."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), email, password);
        USERS.put(email, user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = USERS.get(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthException("There is no account for this email address."));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthException("The password is wrong."));
        }
        return signIn(user);
    }

    /**
     * No email is sent; Firebase would send a reset link.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!USERS.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthException("There is no account for this email address."));
        }
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(() -> user);
    }
}
