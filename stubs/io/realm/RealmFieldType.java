// Stands in for Realm's io.realm.RealmFieldType.
package io.realm;

public enum RealmFieldType {
    INTEGER, STRING, OBJECT
}
