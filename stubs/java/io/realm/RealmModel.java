/* Stand-in for Realm's io.realm.RealmModel: the marker of the classes the store keeps. */
package io.realm;

public interface RealmModel {
}
