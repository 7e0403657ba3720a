// Stand-in for Agora RTM's io.agora.rtm.jni.ATTRIBUTE_OPERATION_ERR: attribute operation error codes.
package io.agora.rtm.jni;

public enum ATTRIBUTE_OPERATION_ERR {
    ATTRIBUTE_OPERATION_ERR_TIMEOUT(6),
    ATTRIBUTE_OPERATION_ERR_USER_NOT_LOGGED_IN(102);

    private final int value;

    ATTRIBUTE_OPERATION_ERR(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
