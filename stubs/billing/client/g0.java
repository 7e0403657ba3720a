package billing.client;

/** Stand-in for Play Billing's SKU query timeout: answers the listener with the timeout result. */
public class g0 implements Runnable {
    private final m listener;

    public g0(m listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(z.o, null);
    }
}
