// Stands in for Realm's io.realm.internal.Row (generated proxies only).
package io.realm.internal;

public interface Row {
    Table getTable();

    long getIndex();

    String getString(long columnIndex);

    long getLong(long columnIndex);

    boolean isNull(long columnIndex);

    boolean isNullLink(long columnIndex);

    long getLink(long columnIndex);

    void setString(long columnIndex, String value);

    void setLong(long columnIndex, long value);

    void setNull(long columnIndex);

    void setLink(long columnIndex, long value);

    void nullifyLink(long columnIndex);
}
