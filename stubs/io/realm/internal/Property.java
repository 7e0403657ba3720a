// Stands in for Realm's io.realm.internal.Property, native in Realm (generated proxies only).
package io.realm.internal;

import io.realm.RealmFieldType;

public class Property {
    public static native int convertFromRealmFieldType(RealmFieldType fieldType, boolean isRequired);

    public static native long nativeCreatePersistedLinkProperty(String name, int type, String linkedClassName);
}
