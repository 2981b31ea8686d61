/*
 * Holds one download's progress snapshot: url, status code, total and finished byte counts, speed,
 * duration and an optional DownloadException. copy() and clone() make a shallow field copy under
 * the object's lock, so a listener can be handed a snapshot while the live object keeps changing.
 * The error reference is shared between copies, not duplicated. toString renders the fields as
 * JSON, with errcode 0 and an empty errmsg when no error is set.
 */
package com.cyrevo.android.vsp.launcher.download.task;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadState implements Cloneable {
    public long finished;
    public long length;
    public int status;
    public String url;
    long downloadSpeed;
    long duration;
    DownloadException error;

    public DownloadState() {
        this.status = 0;
    }

    /**
     * Returns null only if cloning fails, which implementing Cloneable rules out.
     */
    public final synchronized DownloadState copy() {
        DownloadState temp = null;
        try {
            temp = (DownloadState) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return temp;
    }

    public final synchronized void setStatus(int status) {
        this.status = status;
    }

    public final synchronized void setFinished(long finished) {
        this.finished = finished;
    }

    @Override
    public final Object clone(){
        return copy();
    }

    @Override
    public final String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", this.url);
            jsonObject.put("status", this.status);
            jsonObject.put("length", this.length);
            jsonObject.put("finished", this.finished);
            jsonObject.put("downloadSpeed", this.downloadSpeed);
            jsonObject.put("duration", this.duration);
            jsonObject.put("errcode", this.error == null ? 0 : this.error.errorCode);
            jsonObject.put("errmsg", this.error == null ? "" : this.error.errorMessage);
        } catch (JSONException e) {}
        return jsonObject.toString();
    }
}
