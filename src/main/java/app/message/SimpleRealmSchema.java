/*
 * Builds a RealmSchema on the given realm, passing null as second argument.
 */
package app.message;

import io.realm.BaseRealm;
import io.realm.RealmSchema;

public class SimpleRealmSchema extends RealmSchema {
    public SimpleRealmSchema(BaseRealm realm) {
        super(realm, null);
    }
}
