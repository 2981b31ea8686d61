package com.cyrevo.android.vsp.launcher.download.task;

/**
 * errorCode is first set to 299 and then overwritten, so it always holds the given code.
 */
public final class DownloadException extends Exception {
    int errorCode;
    String errorMessage;

    public DownloadException(int errcode, String msg) {
        super(msg);
        this.errorCode = 299;
        this.errorCode = errcode;
        this.errorMessage = msg;
    }

    public DownloadException(int errcode, String msg, Throwable cause) {
        super(msg, cause);
        this.errorCode = 299;
        this.errorCode = errcode;
        this.errorMessage = msg;
    }
}
