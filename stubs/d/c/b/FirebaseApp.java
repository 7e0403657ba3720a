// Stand-in for Firebase's FirebaseApp (obfuscated d.c.b): the default app, needing no init; d_5 is its component container.
package d.c.b;

import d.c.b.n.FirebaseCrashlytics;

public final class FirebaseApp {
    public static final class Components {
        private final FirebaseCrashlytics crashlytics = new FirebaseCrashlytics();

        public <T> T a(Class<T> type) {
            return type == FirebaseCrashlytics.class ? type.cast(crashlytics) : null;
        }
    }

    private static FirebaseApp instance;
    public final Components d_5 = new Components();
    private boolean deleted;

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }

    public void a() {
        if (deleted) throw new IllegalStateException("FirebaseApp was deleted");
    }
}
