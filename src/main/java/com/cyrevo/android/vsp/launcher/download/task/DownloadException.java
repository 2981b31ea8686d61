/*
 * Checked exception that pairs a numeric error code with its message. DownloadState.toString reads
 * both fields directly as errcode and errmsg.
 */
package com.cyrevo.android.vsp.launcher.download.task;

public final class DownloadException extends Exception {
    int errorCode;
    String errorMessage;

    public DownloadException(int errcode, String msg) {
        super(msg);
        this.errorCode = errcode;
        this.errorMessage = msg;
    }

    public DownloadException(int errcode, String msg, Throwable cause) {
        super(msg, cause);
        this.errorCode = errcode;
        this.errorMessage = msg;
    }
}
