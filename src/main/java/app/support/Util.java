package app.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's stored values, hashing and device facts.
 */
public final class Util {
    private static final String PREFS = "VesselSDK";

    /**
     * The value stored under key in the SDK's own preferences, or null.
     */
    public static String loadValue(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Stores the value at once (commit), so it is kept even when the process ends right after.
     */
    public static void saveValue(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * MD5 of the text as 32 lowercase hex characters; null if it cannot be computed.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject softwareInfo() throws JSONException {
        JSONObject software = new JSONObject();
        software.put("os", "Android");
        software.put("version", android.os.Build.VERSION.RELEASE);
        software.put("sdk", android.os.Build.VERSION.SDK_INT);
        return software;
    }

    public static JSONObject networkInfo(Context context) throws JSONException {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        JSONObject network = new JSONObject();
        network.put("connected", info != null && info.isConnected());
        network.put("type", info != null ? info.getTypeName() : "none");
        return network;
    }

    /**
     * What the device tells without asking the user: its locale's country and its time zone.
     */
    public static JSONObject locationInfo(Context context) throws JSONException {
        Locale locale = context.getResources().getConfiguration().locale;
        JSONObject location = new JSONObject();
        location.put("country", locale.getCountry());
        location.put("timezone", TimeZone.getDefault().getID());
        return location;
    }
}
