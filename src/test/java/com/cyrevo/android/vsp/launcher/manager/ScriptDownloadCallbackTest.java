/*
 * Checks that a ScriptDownloadCallback registered as a download listener runs its finish action
 * only on status 103, by feeding four states straight into DownloadTaskManager.onStatusChanged and
 * then draining the main looper.
 */
package com.cyrevo.android.vsp.launcher.manager;

import static org.junit.Assert.assertEquals;

import com.cyrevo.android.vsp.launcher.LauncherTestBase;
import com.cyrevo.android.vsp.launcher.config.LauncherConfig;
import com.cyrevo.android.vsp.launcher.download.DownloadManager;
import com.cyrevo.android.vsp.launcher.download.task.DownloadState;
import com.cyrevo.android.vsp.launcher.download.task.DownloadTaskManager;

import java.io.File;

import org.junit.Test;

public class ScriptDownloadCallbackTest extends LauncherTestBase {

    @Test
    public void scriptCallbackFinishesOnlyOnStatus103() {
        // Script names take a .script suffix and live in the scripter folder under the data
        // directory.
        assertEquals("boot.script", ScriptManager.toScriptFileName("boot"));
        assertEquals(LauncherConfig.dataDir + "scripter/", ScriptManager.getScriptDirectory());
        // A one-element array so the lambda can count calls.
        int[] finished = {0};
        File file = new File(ScriptManager.getScriptDirectory(), ScriptManager.toScriptFileName("boot"));
        DownloadManager.getInstance().addListener(
                new ScriptDownloadCallback(ScriptManager.getInstance(), () -> finished[0]++, "boot", file));
        for (int status : new int[]{101, 106, 107, 103}) {
            DownloadState state = new DownloadState();
            state.status = status;
            DownloadTaskManager.getInstance().onStatusChanged(state);
        }
        // Listener calls run on the main looper, so idle delivers them before the count is read.
        idle();
        assertEquals(1, finished[0]);
    }
}
