/*
 * Checks app delivery: handleAutoDeliveryApp passes over null entries and installed packages,
 * downloads each other app once to the zip path named by its md5, and after a good download opens
 * the system installer. uninstallApps opens the delete screen only for installed packages and
 * removes their zips. Installed state comes from Robolectric's shadow package manager, filled by
 * install. Results are read from started activities, stat reports, download tasks and files.
 */
package com.cyrevo.android.vsp.launcher.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.cyrevo.android.vsp.launcher.LauncherTestBase;
import com.cyrevo.android.vsp.launcher.download.task.DownloadTaskManager;
import com.cyrevo.android.vsp.launcher.vspapp.VspAppInfo;
import com.cyrevo.android.vsp.launcher.vspapp.VspAppManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class AppDeliveryManagerTest extends LauncherTestBase {
    private final AppDeliveryManager delivery = AppDeliveryManager.getInstance();

    /**
     * Registers pkg with the shadow package manager so the code under test finds it installed; no
     * apk is involved.
     */
    private void install(String pkg) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = pkg;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    @Test
    public void deliveredAppIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        byte[] apk;
        // A real apk, whose md5 also names the zip it is saved as.
        try (InputStream in = getClass().getResourceAsStream("/demo.apk")) {
            apk = in.readAllBytes();
        }
        String md5 = md5(apk);
        wifi();
        delivery.handleAutoDeliveryApp(app, new VspAppInfo[]{info("42", "com.example.demo", md5, serve(apk))});
        // Waits for the installer activity, the last step, so the download and its check have both
        // ended.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        File zip = new File(VspAppManager.getAppZipPath(md5));
        assertArrayEquals(apk, Files.readAllBytes(zip.toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.parse("file://" + VspAppManager.getAppZipPath(md5)), installer.getData());
        // Delivery opens the installer with install_type 1.
        assertEquals(1, installer.getIntExtra("install_type", 0));
        List<String> reported = stats().stream().map(values -> values.get("action") + ":" + values.get("appId") + ":" + values.get("code"))
                .collect(Collectors.toList());
        // Exactly two reports: the download start with no code and its result with code 0.
        assertEquals(List.of("download:42:null", "downloadResult:42:0"), reported);
    }

    @Test
    public void deliveryDownloadsEachAppThatIsNotInstalledOnce() {
        install("com.installed");
        // The null entry and the installed package must both be passed over; the second call
        // checks that no app is fetched twice.
        VspAppInfo[] infos = {null, info("1", "com.installed", "aa", "http://localhost/a"), info("2", "com.new", "bb", "http://localhost/b")};
        delivery.handleAutoDeliveryApp(app, infos);
        delivery.handleAutoDeliveryApp(app, infos);
        // A single download report over both calls shows com.new was fetched once and the others
        // never.
        List<String> downloads = stats().stream().map(values -> values.get("appPkg")).collect(Collectors.toList());
        assertEquals(List.of("com.new"), downloads);
        assertNull(DownloadTaskManager.getInstance().getTask("http://localhost/a"));
        assertNotNull(DownloadTaskManager.getInstance().getTask("http://localhost/b"));
    }

    @Test
    public void uninstallOpensTheDeleteScreenForInstalledAppsAndDeletesTheirZips() throws Exception {
        install("com.installed");
        // Zips are named by md5: aa belongs to the installed app, bb to one that is not installed.
        File installedZip = new File(VspAppManager.getAppZipPath("aa"));
        File otherZip = new File(VspAppManager.getAppZipPath("bb"));
        installedZip.getParentFile().mkdirs();
        installedZip.createNewFile();
        otherZip.createNewFile();
        AppDeliveryManager.uninstallApps(app, new VspAppInfo[]{info("1", "com.installed", "aa", null), info("2", "com.other", "bb", null)});
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:com.installed"), delete.getData());
        // Only one delete screen opens, since com.other is not installed.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(installedZip.exists());
        assertTrue(otherZip.exists());
        // removedApps keeps the package with its app id for the later uninstall report.
        assertEquals(Map.of("com.installed", "1"), VspAppManager.getInstance().removedApps);
    }
}
