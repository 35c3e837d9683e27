/* Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase's Realtime Database server): one in-memory tree for the process. */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /**
     * Needs no FirebaseApp here, while Firebase's getInstance throws when no default app is
     * initialized.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
