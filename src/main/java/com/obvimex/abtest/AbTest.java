package com.obvimex.abtest;

import android.text.TextUtils;

import com.obvimex.enums.VesselEnums;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device AbTest class.
 */
public final class AbTest {

    /**
     * AbTest variation class.
     */
    static final class Variation {

        // The name of the AbTest variation.
        String name;

        // The ID of the AbTest variation.
        long id;

        // The percentage of the AbTest variation.
        double percentage;

        /**
         * Constructor.
         */
        public Variation(String name, long id, double percentage) {
            this.name = name;
            this.id = id;
            this.percentage = percentage;
        }
    }

    /**
     * AbTest KeyValue class.
     */
    static final class KeyValue {

        // The key in the AbTest variation key mapping.
        String key;

        // The value based on the key in the AbTest variation key mapping.
        String value;

        // The type of the value in the AbTest variation key mapping.
        String type;

        /**
         * Constructor.
         */
        public KeyValue(String key, String value, String type) {
            this.key = key;
            this.value = value;
            this.type = type;
        }
    }

    // The name of the AbTest.
    String name;

    // The id of the AbTest.
    long id;

    // The last AbTest update.
    long lastUpdate;

    // The variation given to the device for this specific AbTest.
    Variation variation;

    // The variations keys.
    HashMap<String, KeyValue> keys = new HashMap<String, KeyValue>();

    /**
     * Constructor.
     */
    public AbTest(String name, long id, long lastUpdate, JSONObject objVariation) {
        // Missing JSON fields fall back to an empty name, 0 ids and a percentage of 0. A null
        // objVariation leaves variation null and keys empty.
        this.name = name;
        this.id = id;
        this.lastUpdate = lastUpdate;

        if (objVariation != null) {
            variation = new Variation(objVariation.optString("name", ""),
                    objVariation.optLong("id", 0), objVariation.optDouble("percentage", 0));

            JSONArray objKeys = objVariation.optJSONArray("keys");

            if (objKeys != null) {
                for (int i = 0; i < objKeys.length(); i++) {
                    try {
                        // Elements that are not JSON objects are skipped. A missing key, value or
                        // type becomes an empty string, and a repeated key keeps the last entry.
                        JSONObject objKeyValue = objKeys.getJSONObject(i);
                        KeyValue keyValue =
                                new KeyValue(objKeyValue.optString("key"),
                                        objKeyValue.optString("value"), objKeyValue.optString("type"));
                        keys.put(keyValue.key, keyValue);
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Get test ID.
     */
    public final Object getId() {
        // The long is boxed, so callers receive a Long.
        return id;
    }

    /**
     * Get last update.
     */
    public final long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Get variation ID.
     */
    public final Object getVariationId() {
        // Returns a Long when a variation exists and Integer -1 otherwise. Long.equals never
        // matches this Integer.
        return variation != null ? (Object) variation.id : Integer.valueOf(-1);
    }

    /**
     * Get test name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Get variation for this user.
     */
    public final VesselEnums.TestVariation getVariation() {
        // valueOf throws IllegalArgumentException when the name is not exactly one of the
        // TestVariation constants.
        return variation != null && !TextUtils.isEmpty(variation.name) ? VesselEnums.TestVariation
                .valueOf(variation.name) : VesselEnums.TestVariation.NOTAVAILABLE;
    }

    /**
     * Get value.
     */
    public final String getValue(String key) {
        String value = null;

        if (keys != null) {
            // An unknown key yields null.
            KeyValue selectedKey = keys.get(key);
            if (selectedKey != null) {
                value = selectedKey.value;
            }
        }

        return value;
    }
}
