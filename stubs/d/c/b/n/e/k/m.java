// Stand-in for Crashlytics' log-write task (obfuscated d.c.b.n.e.k.m).
package d.c.b.n.e.k;

public final class m implements Runnable {
    private final CrashlyticsController controller;
    private final long timestamp;
    private final String message;

    public m(CrashlyticsController controller, long timestamp, String message) {
        this.controller = controller;
        this.timestamp = timestamp;
        this.message = message;
    }

    @Override
    public void run() {
        controller.writeToLog(timestamp, message);
    }
}
