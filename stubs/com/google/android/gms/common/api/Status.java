// Stand-in for Play services' Status: a status code, f is success.
package com.google.android.gms.common.api;

import d.c.a.d.d.n.m;

public final class Status implements m {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final Status f = new Status(0);

    public final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean m() {
        return code <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + code + "}";
    }
}
