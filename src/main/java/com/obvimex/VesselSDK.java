package com.obvimex;

import android.content.Context;

import app.crash.CrashReporter;
import app.support.DeviceId;

/**
 * The SDK's entry point. Every activity calls initialize; only the first call sets it up.
 */
public final class VesselSDK {
    static Context context;

    static String appKey;

    public static synchronized void initialize(Context ctx, String key) {
        if (context != null) return;
        context = ctx.getApplicationContext();
        appKey = key;
        new DeviceId(context);
        CrashReporter.getInstance().init(context, new VesselCrashListener());
    }
}
