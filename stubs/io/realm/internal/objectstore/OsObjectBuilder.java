// Stands in for Realm's io.realm.internal.objectstore.OsObjectBuilder, native in Realm (generated proxies only).
package io.realm.internal.objectstore;

import io.realm.RealmModel;
import io.realm.internal.Table;
import io.realm.internal.UncheckedRow;

import java.util.Set;

public class OsObjectBuilder {
    public long builderPtr;

    public OsObjectBuilder(Table table, long maxColumnIndex, Set<?> flags) {
    }

    public native void addString(long columnIndex, String value);

    public native void addInteger(long columnIndex, Number value);

    public native void addObject(long columnIndex, RealmModel value);

    public static native void nativeAddNull(long builderPtr, long columnIndex);

    public native UncheckedRow createNewObject();

    public native void updateExistingObject();
}
