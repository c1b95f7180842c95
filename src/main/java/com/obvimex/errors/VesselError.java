/*
 * Carries only a message, and its serial version id is fixed at 1.
 */
package com.obvimex.errors;

/**
 * The SDK's checked exception.
 */
public final class VesselError extends Exception {
    private static final long serialVersionUID = 1L;

    public VesselError(String message) {
        super(message);
    }
}
