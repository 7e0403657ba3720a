// Stands in for Realm's io.realm.internal.Table, native in Realm (generated proxies only).
package io.realm.internal;

public class Table {
    public static final long NO_MATCH = -1;
    public long nativePtr;

    public native String getName();

    public native UncheckedRow getUncheckedRow(long index);

    public native long findFirstNull(long columnIndex);

    public native long findFirstString(long columnIndex, String value);

    public native void setNull(long columnIndex, long rowIndex, boolean isDefault);

    public native void setString(long columnIndex, long rowIndex, String value, boolean isDefault);

    public native void setLong(long columnIndex, long rowIndex, long value, boolean isDefault);

    public native void setLink(long columnIndex, long rowIndex, long value, boolean isDefault);

    public static native long nativeFindFirstNull(long nativeTablePtr, long columnIndex);

    public static native long nativeFindFirstString(long nativeTablePtr, long columnIndex, String value);

    public static native void nativeSetNull(long nativeTablePtr, long columnIndex, long rowIndex, boolean isDefault);

    public static native void nativeSetString(long nativeTablePtr, long columnIndex, long rowIndex, String value, boolean isDefault);

    public static native void nativeSetLong(long nativeTablePtr, long columnIndex, long rowIndex, long value, boolean isDefault);

    public static native void nativeSetLink(long nativeTablePtr, long columnIndex, long rowIndex, long value, boolean isDefault);

    public static native void nativeNullifyLink(long nativeTablePtr, long columnIndex, long rowIndex);
}
