// Stand-in for Firebase's FirebaseApp: the default app, needing no init; components is its component container.
package com.google.firebase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class FirebaseApp {
    public static final class Components {
        private final FirebaseCrashlytics crashlytics = new FirebaseCrashlytics();

        public <T> T get(Class<T> type) {
            return type == FirebaseCrashlytics.class ? type.cast(crashlytics) : null;
        }
    }

    private static FirebaseApp instance;
    public final Components components = new Components();
    private boolean deleted;

    /**
     * Creates the app on demand; the real method throws until it is initialized.
     */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }

    public void checkNotDeleted() {
        if (deleted) throw new IllegalStateException("FirebaseApp was deleted");
    }
}
