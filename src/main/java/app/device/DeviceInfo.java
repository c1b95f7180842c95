/*
 * Builds JSON snapshots of the device from Build constants, the Context's resource Configuration
 * and DisplayMetrics, and network, location and software data from Util. collectState gives a
 * small record of make, model and screen size class. collectDetails adds font scale, carrier
 * codes, physical screen size, density, keyboard, navigation, orientation and touch type. Both use
 * screenSize and swallow any exception, returning whatever keys were filled before the failure.
 */
package app.device;

import app.support.Util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public final class DeviceInfo {
    /**
     * Returns an empty object when context is null. Keys are written in order, so if networkInfo
     * fails, manufacturer, model, hardware and software are still kept.
     */
    public static JSONObject collectState(final Context context) {
        JSONObject state = new JSONObject();
        try {
            if (context != null) {
                Resources res = context.getResources();

                state.put("manufacturer", android.os.Build.MANUFACTURER);
                state.put("model", android.os.Build.MODEL);

                JSONObject hardware = new JSONObject();
                Configuration config = res.getConfiguration();
                JSONObject screen = new JSONObject();
                screen.put("screen-size", screenSize(config));
                hardware.put("screen", screen);
                state.put("hardware", hardware);

                // Compared with collectDetails, this record has no font, density or input fields
                // and puts software before network and location.
                state.put("software", Util.softwareInfo());
                state.put("network_info", Util.networkInfo(context));
                state.put("location", Util.locationInfo(context));
            }
        } catch (Exception e) {
            // Only a fixed message is logged; the exception itself is dropped.
            Log.d("VesselSDK", "Failed to capture device state");
        }

        return state;
    }

    /**
     * Returns an empty object for a null context. Here a failure in networkInfo also loses
     * location and software, since they are put after it.
     */
    public static JSONObject collectDetails(final Context context) {
        JSONObject details = new JSONObject();
        try {
            if (context != null) {
                Resources res = context.getResources();

                details.put("manufacturer", android.os.Build.MANUFACTURER);
                details.put("model", android.os.Build.MODEL);

                Configuration config = res.getConfiguration();
                DisplayMetrics metrics = res.getDisplayMetrics();
                JSONObject hardware = new JSONObject();
                hardware.put("fontScale", config.fontScale);
                // A zero mcc or mnc means the code is undefined, so those keys are left out
                // instead of being stored as 0.
                if (config.mcc != 0) hardware.put("mcc", config.mcc);
                if (config.mnc != 0) hardware.put("mnc", config.mnc);

                JSONObject screen = new JSONObject();
                screen.put("screen-size", screenSize(config));

                // Dividing pixels by dots per inch gives inches; xdpi is a float, so the division
                // is not integer division.
                double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
                double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
                // Pythagoras gives the diagonal in inches: 1080 by 1440 pixels at 360 dpi is 3 by
                // 4 inches, so the diagonal is 5.0.
                double diagonal = Math.sqrt(x + y);

                // Locale.US forces a dot separator with two decimals, so 5.0 becomes "5.00"
                // whatever the device locale.
                screen.put("diagonal-length", String.format(Locale.US, "%1$.2f", diagonal));
                screen.put("xdpi", Double.toString(metrics.xdpi));
                screen.put("ydpi", Double.toString(metrics.ydpi));

                String densityStr = "";
                // Only these five density constants are mapped; any other value, such as 480,
                // leaves the string empty.
                switch (metrics.densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        densityStr = "ldpi";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        densityStr = "mdpi";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        densityStr = "hdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        densityStr = "xhdpi";
                        break;
                    case DisplayMetrics.DENSITY_TV:
                        densityStr = "tvdpi";
                        break;
                    default:
                        break;
                }
                screen.put("pixel-density", densityStr);

                hardware.put("screen", screen);

                switch (config.keyboard) {
                    case Configuration.KEYBOARD_QWERTY:
                        hardware.put("keyboard", "qwerty");
                        break;
                    case Configuration.KEYBOARD_12KEY:
                        hardware.put("keyboard", "12key");
                        break;
                    case Configuration.KEYBOARD_NOKEYS:
                        hardware.put("keyboard", "nokeys");
                        break;
                    default:
                        hardware.put("keyboard", "unknown");
                        break;
                }

                switch (config.navigation) {
                    case Configuration.NAVIGATION_DPAD:
                        hardware.put("nav", "dpad");
                        break;
                    case Configuration.NAVIGATION_TRACKBALL:
                        hardware.put("nav", "trackball");
                        break;
                    case Configuration.NAVIGATION_WHEEL:
                        hardware.put("nav", "wheel");
                        break;
                    case Configuration.NAVIGATION_NONAV:
                        hardware.put("nav", "nonav");
                        break;
                    default:
                        hardware.put("nav", "unknown");
                        break;
                }

                // With no default branch, an orientation outside these three adds no orientation
                // key, whereas keyboard, nav and touch fall back to unknown.
                switch (config.orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        hardware.put("orientation", "landscape");
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        hardware.put("orientation", "portrait");
                        break;
                    case Configuration.ORIENTATION_UNDEFINED:
                        hardware.put("orientation", "unknown");
                        break;
                }

                // Starts as unknown, so unmatched touchscreen values report that instead of an
                // empty string.
                String touchStr = "unknown";
                switch (config.touchscreen) {
                    case Configuration.TOUCHSCREEN_FINGER:
                        touchStr = "finger";
                        break;
                    case Configuration.TOUCHSCREEN_NOTOUCH:
                        touchStr = "notouch";
                        break;
                    case Configuration.TOUCHSCREEN_STYLUS:
                        touchStr = "stylus";
                        break;
                    default:
                        break;
                }
                hardware.put("touch", touchStr);

                details.put("hardware", hardware);

                details.put("network_info", Util.networkInfo(context));
                details.put("location", Util.locationInfo(context));
                details.put("software", Util.softwareInfo());
            }
        } catch (Exception e) {
            Log.d("VesselSDK", "Failed to capture device state");
        }

        return details;
    }

    /**
     * Maps the layout size class to a label, or to an empty string for undefined or unmapped
     * sizes.
     */
    private static String screenSize(final Configuration config) {
        String size = "";
        // screenLayout packs several fields into bits, and masking keeps only the size bits, so a
        // large, long layout still matches SCREENLAYOUT_SIZE_LARGE.
        switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                size = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                size = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                size = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                size = "xlarge";
                break;
            default:
                break;
        }
        return size;
    }
}
