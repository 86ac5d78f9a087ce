// Stand-in for the Ezviz SDK's ErrorInfo: an error code and its text.
package com.videogo.exception;

public class ErrorInfo {
    public int errorCode;
    public String description;

    public ErrorInfo(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    @Override
    public String toString() {
        return errorCode + " " + description;
    }
}
