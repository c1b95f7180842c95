package app.support;

import android.content.Context;

import java.util.UUID;

/**
 * The DeviceId reads, caches and manages the ID associated with the current
 * device.
 */
public final class DeviceId {
  /**
   * The device ID.
   */
  private static String deviceId = null;


  /**
   * Initialize the device id.
   *
   * @param context
   *     The Android {@code Context} for the local device.
   */
  public DeviceId(Context context) {
    // The ID is static, so every construction recomputes it for all callers. Sources are tried in
    // order: stored value, system serial property, Android ID, Build serial, random.
    deviceId = null;

    // First check to see if we've already stored an ID.
    if (context != null) {
      String prevStoredUid = Util.loadValue(context, "uuid");

      // A stored ID is only reused if it has 32 characters.
      if (prevStoredUid != null && prevStoredUid.length() == 32) {
        deviceId = prevStoredUid;
      }
    }

    // Store this ID for future use.
    if (deviceId != null) {
      // Only a reused stored ID and a random ID are saved; hashed serial or Android ID values are
      // derived again on each construction.
      Util.saveValue(context, "uuid", deviceId);
    }

    // Try reading the serial number.
    if (deviceId == null) {
      deviceId = readSerialProperty();
    }

    // Try reading the device ID.
    if (deviceId == null) {
      String androidId = null;
      // Read the secure Android ID.
      if (context != null) {
        androidId = android.provider.Settings.Secure.getString(
            context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // Raw identifiers are hashed before use.
        if (isUsable(androidId)) {
          // Hash it.
          androidId = Util.hash(androidId);
        } else {
          androidId = null;
        }
      }
      deviceId = androidId;
    }

    // Try reading the serial number from the Build class.
    if (deviceId == null) {
      deviceId = readBuildSerial();
    }

    // Generate a random one as a last resort.
    if (deviceId == null) {
      // Removing the four dashes leaves 32 hex characters, which passes the length check when the
      // value is read back.
      deviceId = UUID.randomUUID().toString().replace("-", "");
      Util.saveValue(context, "uuid", deviceId);
    }
  }


  /**
   * Get current device ID.
   *
   * @return The device ID.
   */
  public static String getDeviceId() {
    return deviceId;
  }


  /**
   * Reads the serial property from the device, if one is available.
   *
   * @return The serial number, or {@code null}.
   */
  private static String readSerialProperty() {
    try {
      String serial;
      Class<?> c = Class.forName("android.os.SystemProperties");
      // The class is looked up by name; for a static method the invoke target is ignored. A
      // missing class or method falls to the catch and returns null.
      serial = (String) c.getMethod("get", String.class).invoke(c, "ro.serialno");

      if (isUsable(serial)) {
        return Util.hash(serial);
      }
    } catch (Exception e) {
      // The serial number is not able to be read.
    }
    // The serial number is not able to be read.
    return null;
  }


  /**
   * Reads a valid serial number saved in the Android {@code Build} class,
   * if one is available.
   *
   * @return The serial number, or {@code null}.
   */
  private static String readBuildSerial() {
    try {
      String serial = (String) Class.forName("android.os.Build").getDeclaredField("SERIAL").get(null);

      if (isUsable(serial)) {
        return Util.hash(serial);
      }
    } catch (Exception e) {
      // Serial number is not able to be read.
    }
    return null;
  }


  /**
   * Determines whether a given serial number is acceptable to be used
   * as the device's ID. For example, a serial number of `unknown` should
   * never be used.
   *
   * @param serial
   *     The serial number as a string.
   * @return {@code true} if the serial number can be used.
   */
  private static boolean isUsable(String serial) {
    // Null values and values shorter than 4 characters are rejected.
    if (serial == null || serial.length() < 4) {
      return false;
    }
    // The listed values are rejected case-insensitively.
    if (serial.equalsIgnoreCase("unknown")
        || serial.equalsIgnoreCase("9774d56d682e549c")) {
      // Reject these known values.
      return false;
    }

    // Check that the ID doesn't just consist of one repeated character.
    int firstCharValue = 0;
    int matchesCount = 0;
    for (int i = 0; i < serial.length(); i++) {
      int codePoint = serial.codePointAt(i);
      if (i == 0) {
        firstCharValue = codePoint;
      }
      if (firstCharValue == codePoint) {
        matchesCount++;
      }
    }

    // A value made of a single repeated character, such as "0000", is rejected.
    if (matchesCount == serial.length()) {
      return false;
    }

    return true;
  }
}
