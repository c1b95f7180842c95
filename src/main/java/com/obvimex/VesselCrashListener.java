/*
 * Builds a JSON crash report on the crashing thread. forwardUncaught first calls prepare so a
 * device id exists, then gathers the time, thread name, stack trace and recent logcat, and lets
 * processReport add device details, the device id and the app key before saving. It reads
 * VesselSDK.context and appKey, so it depends on VesselSDK.initialize having run, which is also
 * where this listener is registered.
 */
package com.obvimex;

import android.util.Log;

import app.crash.CrashListener;
import app.crash.ShellExec;
import app.device.DeviceInfo;
import app.support.DeviceId;
import app.support.Util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's crash listener: keeps a report of an uncaught exception under "crash_report" in the
 * SDK's stored values, then hands the crash on to the previous handler.
 */
final class VesselCrashListener implements CrashListener {

    @Override public void forwardUncaught(Thread.UncaughtExceptionHandler defaultHandler,
            Thread thread, Throwable th) {
        // Any failure while building or saving the report is only logged, so the crash still goes
        // on to the previous handler below.
        try {
            prepare();
            StringWriter trace = new StringWriter();
            th.printStackTrace(new PrintWriter(trace));
            JSONObject report = new JSONObject();
            report.put("time", System.currentTimeMillis());
            report.put("thread", thread.getName());
            report.put("stacktrace", trace.toString());
            // In logcat, -d dumps the buffer and exits, and -t 100 keeps only the last 100 lines.
            report.put("log", ShellExec.exec2(new String[] {"logcat", "-d", "-t", "100"}, true));
            Util.saveValue(VesselSDK.context, "crash_report", processReport(report).toString());
        } catch (Exception e) {
            Log.e("VesselSDK", "Failed to save crash report");
        }
        // Runs whether or not saving succeeded; with no previous handler, nothing further happens
        // here.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, th);
    }

    /**
     * A report needs the device id.
     */
    @Override public void prepare() {
        // Builds a DeviceId only when none is known yet, as initialize does on its first call.
        if (DeviceId.getDeviceId() == null) new DeviceId(VesselSDK.context);
    }

    @Override public JSONObject processReport(JSONObject obj) throws JSONException {
        obj.put("device", DeviceInfo.collectDetails(VesselSDK.context));
        obj.put("device_id", DeviceId.getDeviceId());
        obj.put("key", VesselSDK.appKey);
        return obj;
    }
}
