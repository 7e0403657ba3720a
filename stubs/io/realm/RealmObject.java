// Stands in for Realm's io.realm.RealmObject: a model read from the stand-in store remembers its row.
package io.realm;

import com.google.gson.JsonObject;

public abstract class RealmObject implements RealmModel {
    transient Realm realm;
    transient JsonObject row;

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        realm.checkWrite();
        realm.table(getClass()).remove(row);
    }

    public final boolean isValid() {
        return isValid(this);
    }

    public static boolean isValid(RealmModel object) {
        if (!(object instanceof RealmObject) || ((RealmObject) object).realm == null) {
            return true; // unmanaged objects are always valid
        }
        RealmObject managed = (RealmObject) object;
        return !managed.realm.closed && managed.realm.table(managed.getClass()).contains(managed.row);
    }
}
