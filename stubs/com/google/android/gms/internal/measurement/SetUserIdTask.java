// Stand-in for Firebase Analytics' set-user-id task.
package com.google.android.gms.internal.measurement;

public final class SetUserIdTask implements Runnable {
    private final MeasurementManager measurement;
    private final String userId;

    public SetUserIdTask(MeasurementManager measurement, String userId) {
        this.measurement = measurement;
        this.userId = userId;
    }

    @Override
    public void run() {
        measurement.setUserId(userId);
    }
}
