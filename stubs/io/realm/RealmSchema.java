// Stands in for Realm's io.realm.RealmSchema (generated proxies only).
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Table;

public abstract class RealmSchema {
    public RealmSchema(BaseRealm realm, Object columnIndices) {
    }

    public native Table getTable(Class<? extends RealmModel> clazz);

    public native ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz);
}
