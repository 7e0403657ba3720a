// Stands in for Realm's io.realm.internal.OsObjectSchemaInfo, native in Realm (generated proxies only).
package io.realm.internal;

import io.realm.RealmFieldType;

public class OsObjectSchemaInfo {
    public native long getMaxColumnIndex();

    public static class Builder {
        public long[] persistedPropertyPtrArray;
        public int persistedPropertyPtrCursor;

        public Builder(String className, int persistedPropertyCapacity, int computedPropertyCapacity) {
            persistedPropertyPtrArray = new long[persistedPropertyCapacity];
        }

        public native Builder addPersistedProperty(String name, RealmFieldType type, boolean isPrimaryKey, boolean isIndexed, boolean isRequired);

        public native OsObjectSchemaInfo build();
    }
}
