/* Stand-in for Realm's io.realm.Case: whether a string condition tells upper from lower case. */
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
