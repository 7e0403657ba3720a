// Stands in for Realm's io.realm.internal.ColumnInfo (generated proxies only).
package io.realm.internal;

public abstract class ColumnInfo {
    protected ColumnInfo(int mapSize) {
    }

    protected final native long addColumnDetails(String javaName, String internalName, OsObjectSchemaInfo objectSchemaInfo);

    protected abstract void copy(ColumnInfo src, ColumnInfo dst);
}
