/*
 * Declares the callbacks a crash handler relies on: forwarding uncaught throwables, a preparation
 * step, and transforming a JSON report.
 */
package app.crash;

import com.obvimex.errors.VesselError;

import org.json.JSONObject;

public interface CrashListener {
	void forwardUncaught(Thread.UncaughtExceptionHandler defaultHandler, Thread thread, Throwable th);
	
	void prepare() throws Exception, VesselError;
	
	JSONObject processReport(JSONObject obj) throws Exception, VesselError;
}
