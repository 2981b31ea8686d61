/*
 * Value object describing one file to download: its url, name, target path, expected content id,
 * size and a selected flag that the constructor leaves false. toString emits the first five as
 * JSON under the keys fileName, filepath, url, cid and fileSize, and leaves out selected.
 */
package com.cyrevo.android.vsp.launcher.download.task;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileInfo {
    public boolean selected;
    public String fileName;
    public String filePath;
    public long fileSize;
    public String url;
    public String contentId;

    public FileInfo(String url, String fileName, String filePath, String contentId, long fileSize){
        this.fileName = fileName;
        this.filePath = filePath;
        this.url = url;
        this.contentId = contentId;
        this.fileSize = fileSize;
    }

    @Override
    public final String toString(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileName", this.fileName);
            jsonObject.put("filepath", this.filePath);
            jsonObject.put("url", this.url);
            jsonObject.put("cid", this.contentId);
            jsonObject.put("fileSize", this.fileSize);
        } catch (JSONException e) {}
        return jsonObject.toString();
    }
}
