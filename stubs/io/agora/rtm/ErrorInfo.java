// Stand-in for Agora RTM's io.agora.rtm.ErrorInfo: an error code and its description.
package io.agora.rtm;

public class ErrorInfo {
    private final int code;
    private final String description;

    public ErrorInfo(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "errorCode:" + code + ", errorDescription:" + description;
    }
}
