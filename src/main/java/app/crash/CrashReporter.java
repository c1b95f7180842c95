/*
 * Installs one process-wide uncaught-exception handler that passes each uncaught throwable, with
 * the handler it replaced, to a listener. init must run before any uncaught exception arrives,
 * because uncaughtException reads the listener that init stores.
 */
package app.crash;

import android.content.Context;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    static CrashReporter instance;
    static Context appContext;

    CrashListener listener;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public final void init(final Context context, final CrashListener listener) {
        // Skips re-initialisation once a non-null previous handler has been captured.
        if (this.defaultHandler != null) return;

        appContext = context;
        this.listener = listener;

        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override public final void uncaughtException(final Thread thread, final Throwable t) {
        // The listener decides whether and how the captured previous handler gets called.
        listener.forwardUncaught(this.defaultHandler, thread, t);
    }
}
