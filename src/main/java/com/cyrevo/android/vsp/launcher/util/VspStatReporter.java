/*
 * Sends statistic reports as broadcasts with action vsp.intent.action.STAT. reportEvent copies a
 * string map into the intent's extras through VspAppManager.putMapExtras, and the install and
 * download result helpers build that map with the keys action, appId, appPkg, code and msg.
 */
package com.cyrevo.android.vsp.launcher.util;

import android.content.Context;
import android.content.Intent;

import com.cyrevo.android.vsp.launcher.vspapp.VspAppManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计上报: each report is one broadcast whose extras are its values.
 */
public final class VspStatReporter {
    public static final String ACTION_STAT = "vsp.intent.action.STAT";

    private VspStatReporter() {
    }

    public static void reportEvent(Context context, Map<String, String> values) {
        Intent intent = new Intent(ACTION_STAT);
        VspAppManager.putMapExtras(values, intent);
        context.sendBroadcast(intent);
    }

    public static void reportInstallResult(Context context, String appId, String appPkg, int code, String msg) {
        // The action value names the kind of report: "install" here, "downloadResult" for
        // downloads.
        reportResult(context, "install", appId, appPkg, code, msg);
    }

    public static void reportDownloadResult(Context context, String appId, String appPkg, int code, String msg) {
        reportResult(context, "downloadResult", appId, appPkg, code, msg);
    }

    private static void reportResult(Context context, String action, String appId, String appPkg, int code, String msg) {
        Map<String, String> vals = new HashMap<String, String>();
        vals.put("action", action);
        vals.put("appId", appId);
        vals.put("appPkg", appPkg);
        // The map holds only strings, so the code travels as text; e.g. 0 becomes "0".
        vals.put("code", String.valueOf(code));
        vals.put("msg", msg);
        reportEvent(context, vals);
    }
}
