// Stands in for Realm's io.realm.RealmConfiguration: where the stand-in store's file lives.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    public final String canonicalPath;

    RealmConfiguration(File file) {
        this.canonicalPath = file.getAbsolutePath();
    }

    File file() {
        return new File(canonicalPath);
    }
}
