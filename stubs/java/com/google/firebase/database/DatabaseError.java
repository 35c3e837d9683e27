/* Stand-in for com.google.firebase.database.DatabaseError: the in-memory tree refuses nothing, so none is ever made. */
package com.google.firebase.database;

/**
 * Unlike Firebase's DatabaseError, this stub has no code, message or toException.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
