// Stand-in for Play services' Status: a status code, RESULT_SUCCESS is success.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final Status RESULT_SUCCESS = new Status(0);

    public final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + code + "}";
    }
}
