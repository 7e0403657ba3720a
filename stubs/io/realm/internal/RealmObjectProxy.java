// Stands in for Realm's io.realm.internal.RealmObjectProxy (implemented by generated proxies).
package io.realm.internal;

import io.realm.ProxyState;

public interface RealmObjectProxy {
    void realm$injectObjectContext();

    ProxyState<?> realmGet$proxyState();
}
