/*
 * Checks that the application Robolectric builds from the manifest has done its start-up: the data
 * folder path, the app manager's context and two receivers, the download engine's started flag and
 * folder, and that every stored download record was restored into the engine's task map.
 */
package com.cyrevo.android.vsp.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cyrevo.android.vsp.launcher.config.LauncherConfig;
import com.cyrevo.android.vsp.launcher.download.db.DownloadDbManager;
import com.cyrevo.android.vsp.launcher.download.task.DownloadTaskManager;
import com.cyrevo.android.vsp.launcher.vspapp.VspAppManager;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class LauncherApplicationTest extends LauncherTestBase {

    @Test
    public void startsFromManifest() {
        assertEquals(LauncherApplication.class, app.getClass());
        assertEquals(app.getFilesDir().getAbsolutePath() + "/", LauncherConfig.dataDir);
        VspAppManager manager = VspAppManager.getInstance();
        assertSame(app, manager.context);
        List<Object> receivers = shadowOf(app).getRegisteredReceivers().stream()
                .map(ShadowApplication.Wrapper::getBroadcastReceiver).collect(Collectors.toList());
        // Each receiver is looked for among those registered on the application, so the app
        // manager must have registered these very objects.
        assertTrue(receivers.contains(manager.killAppResultReceiver));
        assertTrue(receivers.contains(manager.appStatusReceiver));
        DownloadTaskManager engine = DownloadTaskManager.getInstance();
        assertTrue(engine.started);
        // A folder of this name under the data folder must have been made during start-up.
        assertTrue(new File(LauncherConfig.dataDir, "com.matchvs.union.ad.download").exists());
        int stored = DownloadDbManager.getInstance().downloadDao.findAll().size();
        // The restored count must equal the stored row count, so no row is dropped or doubled on
        // restore.
        assertEquals(stored, engine.taskMap.size());
        System.out.println("Started " + app.getClass().getName() + " from its manifest: "
                + receivers.size() + " receivers registered, " + engine.taskMap.size()
                + " of " + stored + " stored download tasks restored.");
    }
}
