// Stand-in for Play services' GoogleApiAvailabilityLight: its version constant, the Play services version the app needs.
package com.google.android.gms.common;

public final class GoogleApiAvailabilityLight {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
}
