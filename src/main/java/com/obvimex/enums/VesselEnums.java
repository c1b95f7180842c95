package com.obvimex.enums;

public final class VesselEnums {

    /**
     * The different crash report modes.
     */
    public static enum CrashReportingMode {

        DEFAULT,

        SILENT
    }

    /**
     * The different AbTest variations.
     */
    public static enum TestVariation {

        /**
         * Constant names must match stored variation names exactly, because AbTest.getVariation
         * converts them with valueOf.
         */
        A, B, C, D, E,

        // Used when no variation is available.
        NOTAVAILABLE
    }
}
