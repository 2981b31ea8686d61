/*
 * Exercises VspAppManager across downloads, installs, package and kill broadcasts, start tags,
 * scheduled kills and server replies. Apps are seeded as database rows through saved. Outcomes are
 * read back from statuses, filled by the manager's status listeners, from stat reports, and from
 * broadcasts and activities captured by Robolectric shadows. Broadcasts and scheduled kills take
 * effect only once the main looper runs, which is why tests call idle or idleFor before asserting.
 */
package com.cyrevo.android.vsp.launcher.vspapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.cyrevo.android.vsp.launcher.LauncherTestBase;
import com.cyrevo.android.vsp.launcher.config.LauncherConfig;
import com.cyrevo.android.vsp.launcher.download.task.DownloadState;
import com.cyrevo.android.vsp.launcher.download.task.FileInfo;
import com.cyrevo.android.vsp.launcher.response.Response;
import com.cyrevo.android.vsp.launcher.vspapp.db.VspAppDbManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class VspAppManagerTest extends LauncherTestBase {
    private final VspAppManager manager = VspAppManager.getInstance();
    private final VspAppDbManager apps = VspAppDbManager.getInstance();
    private final List<String> statuses = new ArrayList<>();

    {
        // Each status change is logged as pkg:action, such as com.k:3 after a kill result.
        manager.statusListeners.add((pkg, action) -> statuses.add(pkg + ":" + action));
    }

    private VspAppInfo saved(String id, String pkg, int runStatus, long endTime) throws Exception {
        // The md5 is "md5" plus the id, so id 7 gives md57.
        VspAppInfo info = info(id, pkg, "md5" + id, null);
        info.runStatus = runStatus;
        info.endTime = endTime;
        apps.db.save(info);
        return info;
    }

    private List<String> stat(String key) {
        // Turns each report into action:value for one key, such as download:null when the code is
        // absent.
        return stats().stream().map(values -> values.get("action") + ":" + values.get(key)).collect(Collectors.toList());
    }

    private List<String> killed() {
        // KILL_APP broadcasts sent so far, in sending order, as their pkg extras.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> "android.intent.action.KILL_APP".equals(intent.getAction()))
                .map(intent -> intent.getStringExtra("pkg")).collect(Collectors.toList());
    }

    @Test
    public void downloadGivesZeroForAZipThatIsThereAndOneOnWrongMd5OrHttpError() throws Exception {
        // One hundred zero bytes, which cannot match md5 bb.
        String url = serve(new byte[100]);
        wifi();
        List<String> results = new CopyOnWriteArrayList<>();
        manager.addDownloadListener((pkg, result) -> results.add(pkg + ":" + result));
        VspAppInfo there = info(null, "com.there", "aa", null);
        // A zip already at the md5's path counts as downloaded: result 0 arrives before
        // downloadApp returns, and no row is stored.
        new File(VspAppManager.getAppZipPath("aa")).getParentFile().mkdirs();
        new File(VspAppManager.getAppZipPath("aa")).createNewFile();
        manager.downloadApp(there);
        assertEquals(List.of("com.there:0"), results);
        assertNull(apps.getByPkg("com.there"));

        // bb cannot match the served bytes and gone is not served, so both end with result 1.
        manager.downloadApp(info("1", "com.bad", "bb", url));
        manager.downloadApp(info("2", "com.broken", "cc", url.replace("file.apk", "gone")));
        await(() -> results.size() == 3);
        assertTrue(results.containsAll(List.of("com.bad:1", "com.broken:1")));
        assertNotNull(apps.getByPkg("com.bad"));
        List<String> codes = stat("code");
        assertTrue(codes.containsAll(List.of("download:null", "downloadResult:1")));
        // The zip that was already there sends no downloadResult:0 report.
        assertFalse(codes.contains("downloadResult:0"));
    }

    @Test
    public void installReportsItsCodesThenOpensTheInstallerOnce() throws Exception {
        File notApk = new File(LauncherConfig.dataDir, "notes.txt");
        Files.write(notApk.toPath(), new byte[]{1, 2, 3});
        File apk = new File(LauncherConfig.dataDir, "demo.apk");
        try (InputStream in = getClass().getResourceAsStream("/demo.apk")) {
            Files.copy(in, apk.toPath());
        }
        // An empty path gives code 1, a missing file 2, and a file that is not an apk 3.
        manager.installApp("", "com.example.demo", "9", 2);
        manager.installApp(LauncherConfig.dataDir + "none.apk", "com.example.demo", "9", 2);
        manager.installApp(notApk.getPath(), "com.example.demo", "9", 2);
        assertEquals(List.of("install:1", "install:2", "install:3"), stat("code"));

        manager.installApp(apk.getPath(), "com.example.demo", "9", 2);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.parse("file://" + apk.getPath()), installer.getData());
        // install_type carries the last argument, 2.
        assertEquals(2, installer.getIntExtra("install_type", 0));
        // Repeating the install opens no second installer, and neither install adds a report, so
        // the count stays at the three failures.
        manager.installApp(apk.getPath(), "com.example.demo", "9", 2);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(3, stats().size());
    }

    @Test
    public void packageBroadcastsReportInstallAndUninstall() throws Exception {
        saved("7", "com.example.demo", 0, 0);
        // removedApps must hold id 7 for the uninstall report to carry it.
        manager.removedApps.put("com.example.demo", "7");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.demo")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.demo")));
        idle();
        // ADDED gives action 1 and REMOVED action 4; both reports carry app id 7, and removedApps
        // ends empty.
        assertEquals(List.of("com.example.demo:1", "com.example.demo:4"), statuses);
        assertEquals(List.of("install:install success", "uninstall:null"), stat("msg"));
        assertEquals(List.of("install:7", "uninstall:7"), stat("appId"));
        assertTrue(manager.removedApps.isEmpty());
    }

    @Test
    public void killResultOfATaggedAppReportsResetsRunStatusAndTellsListeners() throws Exception {
        List<String> heard = new ArrayList<>();
        BroadcastReceiver killer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra("pkg"));
            }
        };
        // Catches the KILL_APP broadcast to show that killApp sends the package name.
        app.registerReceiver(killer, new IntentFilter("android.intent.action.KILL_APP"), "vsp.permission.KILLAPP", null);
        saved("5", "com.k", 1, 20);
        manager.killApp("com.k");
        idle();
        assertEquals(List.of("com.k"), heard);

        // The app is tagged off, writing a .psv tag, before the result broadcast arrives.
        manager.switchStartAppTag("5", "com.k", false);
        app.sendBroadcast(new Intent("android.intent.action.KILL_APP.RESULT").putExtra("pkg", "com.k"));
        idle();
        assertEquals(List.of("killApp:5"), stat("appId"));
        // The result resets runStatus and endTime to 0 and tells listeners with action 3.
        assertEquals(0, apps.getByPkg("com.k").runStatus);
        assertEquals(0, apps.getByPkg("com.k").endTime);
        assertEquals(List.of("com.k:3"), statuses);
    }

    @Test
    public void startTagIsVspWhenOnAndPsvWhenOff() {
        // Tag files sit under startTags, named by package plus .vsp when on or .psv when off;
        // switching removes the other one.
        File on = new File(LauncherConfig.dataDir + "startTags/com.k.vsp");
        File off = new File(LauncherConfig.dataDir + "startTags/com.k.psv");
        manager.switchStartAppTag("5", "com.k", true);
        assertTrue(on.exists());
        assertFalse(off.exists());
        manager.switchStartAppTag("5", "com.k", false);
        assertFalse(on.exists());
        assertTrue(off.exists());
    }

    @Test
    public void runningAppsAreKilledAtTheirEndTimeOrAtOnce() throws Exception {
        long now = System.currentTimeMillis();
        // later ends in 60 seconds, overdue ended a second ago, and stopped has runStatus 0.
        saved("1", "com.later", 1, now + 60000);
        saved("2", "com.overdue", 1, now - 1000);
        saved("3", "com.stopped", 0, now - 1000);
        manager.scheduleRunningAppKills();
        // overdue is killed before scheduleRunningAppKills returns; stopped is never killed.
        assertEquals(List.of("com.overdue"), killed());
        // Two minutes of looper time pass the 60-second end of later, so its kill fires next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(List.of("com.overdue", "com.later"), killed());
    }

    @Test
    public void updateRunStatusWritesTheStoredRow() throws Exception {
        saved("4", "com.r", 0, 0);
        // Arguments are runStatus 1, start 100 and end 200, all read back from the stored row.
        VspAppManager.updateRunStatus("com.r", 1, 100, 200);
        VspAppInfo stored = apps.getByPkg("com.r");
        assertEquals(1, stored.runStatus);
        assertEquals(100, stored.startTime);
        assertEquals(200, stored.endTime);
    }

    @Test
    public void serverAnswersReachTheirCallbacks() {
        List<Integer> codes = new ArrayList<>();
        // The request passes response codes to codes: 7 from a reply, 1 for a null reply and 1 on
        // error.
        VspAppManager$1 request = new VspAppManager$1(manager, codes::add);
        Response response = new Response();
        response.code = 7;
        request.onSuccess(response);
        request.onSuccess(null);
        request.onError(new Exception(), false);
        assertEquals(List.of(7, 1, 1), codes);

        VspAppManager$2 media = new VspAppManager$2(manager);
        MediaAppItem[] items = {new MediaAppItem()};
        response.data = items;
        // A non-empty data array replaces mediaApps; an empty one leaves the previous array in
        // place.
        media.onSuccess(response);
        assertSame(items, manager.mediaApps);
        response.data = new MediaAppItem[0];
        media.onSuccess(response);
        assertSame(items, manager.mediaApps);
    }

    @Test
    public void textForms() throws Exception {
        assertEquals("", VspAppManager.joinWithComma(List.of()));
        assertEquals("a, b, c", VspAppManager.joinWithComma(List.of("a", "b", "c")));
        // The zip path is the data directory plus /download/ and the md5 with .zip.
        assertEquals(LauncherConfig.dataDir + "/download/abc.zip", VspAppManager.getAppZipPath("abc"));
        MediaAppItem item = new MediaAppItem();
        // An empty item prints {}, and packageName appears under the key pkg.
        assertEquals("{}", item.toString());
        item.packageName = "com.weico.xiaoweico";
        assertEquals("{\"pkg\":\"com.weico.xiaoweico\"}", item.toString());
        // FileInfo prints as JSON with keys filepath, cid and fileSize.
        JSONObject file = new JSONObject(new FileInfo("http://h/a", "a.zip", "/d", "cid", 5).toString());
        assertEquals("/d", file.getString("filepath"));
        assertEquals("cid", file.getString("cid"));
        assertEquals(5, file.getLong("fileSize"));
        // A fresh DownloadState prints errcode 0 and an empty errmsg.
        JSONObject state = new JSONObject(new DownloadState().toString());
        assertEquals(0, state.getInt("errcode"));
        assertEquals("", state.getString("errmsg"));
    }
}
