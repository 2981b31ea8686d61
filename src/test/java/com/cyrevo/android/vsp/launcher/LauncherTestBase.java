/*
 * Shared setup for launcher tests. serve starts a local HTTP server for one APK path that honours
 * Range and can hold back part of a body; wifi, idle and await drive the network state and the
 * main looper; md5 and stats give values to compare against. After each test resetProcess stops
 * the server, shuts the download executors, closes both databases and replaces each singleton.
 */
package com.cyrevo.android.vsp.launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cyrevo.android.vsp.launcher.download.DownloadManager;
import com.cyrevo.android.vsp.launcher.download.NetWorkManager;
import com.cyrevo.android.vsp.launcher.download.db.DownloadDbHelper;
import com.cyrevo.android.vsp.launcher.download.task.DownloadTaskManager;
import com.cyrevo.android.vsp.launcher.manager.AppDeliveryManager;
import com.cyrevo.android.vsp.launcher.util.VspStatReporter;
import com.cyrevo.android.vsp.launcher.vspapp.VspAppInfo;
import com.cyrevo.android.vsp.launcher.vspapp.VspAppManager;
import com.cyrevo.android.vsp.launcher.vspapp.db.VspAppDbManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.x;

/**
 * Runs each test on the app that Robolectric started from the manifest, with a download server on
 * 127.0.0.1, and puts the app's singletons back as a new process has them afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
    /**
     * The application Robolectric created for this test, with its onCreate already run.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The Range header of each file request, "null" for none. */
    protected final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Where set, the server sends this many bytes of each whole-file request, then waits for release. */
    protected int stallAt = -1;
    /**
     * One-shot: once counted down, by a test or by resetProcess, a held-back response sends the
     * rest of its bytes.
     */
    protected final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    /**
     * Serves body at the address it returns, honouring Range; any other path answers 500.
     */
    protected String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/file.apk")) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // A missing header is recorded as the string "null", so tests can tell a fresh request
            // from a resumed one.
            ranges.add(String.valueOf(range));
            // Strips every non-digit from the header; e.g. "bytes=300-" gives 300.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Sends what remains from the offset; e.g. a 1000-byte body from 300 sends 700 bytes
            // with 206, while a request without Range gets 200 and the full length.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only whole-file requests are held back, so a resumed request is served at once;
                // the wait lasts ten seconds at most.
                if (stallAt >= 0 && range == null) {
                    out.write(body, 0, stallAt);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, stallAt, body.length - stallAt);
                } else {
                    out.write(body, from, body.length - from);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool lets a held-back response keep its thread while other requests are still
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file.apk";
    }

    /** An app record as the server hands it, with install type 1. */
    protected static VspAppInfo info(String id, String pkg, String md5, String url) {
        VspAppInfo info = new VspAppInfo();
        info.appId = id;
        info.appPkg = pkg;
        info.appFileMd5 = md5;
        info.appDownloadUrl = url;
        info.installType = 1;
        return info;
    }

    protected void wifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Makes a connected Wi-Fi network active, then broadcasts the change so NetWorkManager's
        // receiver re-reads it as type 1; idle delivers the broadcast on the main looper.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the ten-second cap; idle runs before each check so
        // work posted to the main looper has run.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected static String md5(byte[] data) throws Exception {
        // %032x pads the positive BigInteger to 32 hex digits, matching computeMd5's lower-case
        // form even when the digest starts with zero bytes.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** The extras of each stat broadcast sent so far. */
    protected List<Map<String, String>> stats() {
        // Goes through every intent Robolectric recorded as broadcast, keeps only stat actions and
        // turns each one's extras into a string map.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> VspStatReporter.ACTION_STAT.equals(intent.getAction()))
                .map(intent -> intent.getExtras().keySet().stream()
                        .collect(Collectors.toMap(key -> key, key -> intent.getStringExtra(key))))
                .collect(Collectors.toList());
    }

    @After
    public void resetProcess() throws Exception {
        if (server != null) {
            // Frees any held-back response first, so its handler can finish before the server
            // stops.
            release.countDown();
            server.stop(0);
        }
        DownloadTaskManager engine = DownloadTaskManager.getInstance();
        // shutdownNow interrupts running downloads; the normal pool is then given up to five
        // seconds to end before the databases are closed.
        engine.normalExecutor.shutdownNow();
        engine.priorityExecutor.shutdownNow();
        engine.normalExecutor.awaitTermination(5, TimeUnit.SECONDS);
        // Read by reflection because getInstance would open the app database if no test had used
        // it.
        VspAppDbManager apps = ReflectionHelpers.getStaticField(VspAppDbManager.class, "instance");
        if (apps != null) {
            apps.db.close();
        }
        DownloadDbHelper.getInstance(app, null).close();
        for (Class<?> type : new Class<?>[]{VspAppManager.class, AppDeliveryManager.class, DownloadManager.class,
                DownloadTaskManager.class, NetWorkManager.class}) {
            // Each listed singleton gets a new object from its private constructor, so listeners,
            // task maps, the started flag and the network type do not carry into the next test.
            ReflectionHelpers.setStaticField(type, "instance", ReflectionHelpers.callConstructor(type));
        }
        // The lazily made holders go back to null so the next getInstance opens them afresh, and
        // clearing x.Ext's app lets xUtils be set up again by the next start.
        ReflectionHelpers.setStaticField(VspAppDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(x.Ext.class, "app", null);
    }
}
