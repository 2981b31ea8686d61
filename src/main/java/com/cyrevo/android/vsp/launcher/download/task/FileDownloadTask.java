/*
 * Download task that saves its record through DownloadDbManager and handles the partial ".kod"
 * file, through hooks overriding BaseDownloadTask. saveRecord updates the record's DB row.
 * getTempFile creates the target directory and names the partial file inside it. checkContentId
 * compares an MD5 of the data with the expected content id. finishFile moves the partial file onto
 * its final name.
 */
package com.cyrevo.android.vsp.launcher.download.task;

import android.text.TextUtils;

import java.io.File;

import org.xutils.common.util.LogUtil;

import com.cyrevo.android.vsp.launcher.download.db.DownloadDbManager;
import com.cyrevo.android.vsp.launcher.download.storage.FileUtils;

/**
 * Data is written to record.fileName + ".kod" inside the record.file directory. The finished file uses
 * the same path without ".kod".
 */
public final class FileDownloadTask extends BaseDownloadTask {

    private DownloadDbManager dbManager;

    public FileDownloadTask(com.cyrevo.android.vsp.launcher.download.model.DownloadTask record, DownloadDbManager dbManager, DownloadTask.StatusListener listener) {
        super(record,listener);
        this.dbManager = dbManager;
    }

    @Override
    protected final void saveRecord(com.cyrevo.android.vsp.launcher.download.model.DownloadTask record) {
        dbManager.update(record);
    }

    @Override
    protected final boolean finishFile(File file) {
        boolean result = false;
        if (file != null) {
            if (file.exists()) {
                String absolutePath = file.getAbsolutePath();
                absolutePath = absolutePath.replace(".kod", "");
                File newFile = new File(absolutePath);
                newFile.delete();
                result = file.renameTo(newFile);
            } else {
                String absolutePath = file.getAbsolutePath().replace(".kod", "");
                File newFile = new File(absolutePath);
                if (newFile.exists())
                    result = true;
            }
        }
        return result;
    }

    @Override
    protected final boolean checkContentId(File file, String contentId) {
        if (TextUtils.isEmpty(contentId))
            return true;
        else {
            String md5;
            String absolutePath = file.getAbsolutePath();
            absolutePath = absolutePath.replace(".kod", "");
            if (!file.exists()) {
                File temp  = new File(absolutePath);
                md5 = FileUtils.computeMd5(temp);
            } else
                md5 = FileUtils.computeMd5(file);
            LogUtil.d("download file cid:" + md5);
            return md5.equals(contentId);
        }
    }

    @Override
    protected final File getTempFile(com.cyrevo.android.vsp.launcher.download.model.DownloadTask record) {
        File file = record.file;
        if (!file.exists())
            file.mkdirs();
        return new File(file, record.fileName + ".kod");
    }
}
