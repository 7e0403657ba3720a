// Stand-in for Firebase Analytics' set-user-id task (obfuscated d.c.a.d.g.i.o).
package d.c.a.d.g.i;

public final class o implements Runnable {
    private final h_2 measurement;
    private final String userId;

    public o(h_2 measurement, String userId) {
        this.measurement = measurement;
        this.userId = userId;
    }

    @Override
    public void run() {
        measurement.setUserId(userId);
    }
}
