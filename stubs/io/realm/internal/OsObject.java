// Stands in for Realm's io.realm.internal.OsObject, native in Realm (generated proxies only).
package io.realm.internal;

public class OsObject {
    public static native long createRowWithPrimaryKey(Table table, long primaryKeyColumnIndex, Object primaryKeyValue);
}
