/*
 * Holds one permission-name constant inside a nested permission class.
 */
package dk.solrato.nm.commoncode;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = ".gcm.permission.C2D_MESSAGE";
	}
}
