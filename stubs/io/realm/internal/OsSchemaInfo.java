// Stands in for Realm's io.realm.internal.OsSchemaInfo, native in Realm (generated proxies only).
package io.realm.internal;

public class OsSchemaInfo {
    public native OsObjectSchemaInfo getObjectSchemaInfo(String className);
}
