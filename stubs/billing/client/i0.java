package billing.client;

/** Stand-in for Play Billing's consume timeout: answers the listener with the timeout result. */
public class i0 implements Runnable {
    private final i_2 listener;

    public i0(i_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(z.o, null);
    }
}
