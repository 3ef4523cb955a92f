package tv.getsee.mobilf;

/** 
 * Custom permissions declared by the app.
 */
public final class Manifest {
	/**
	 * Holds permission names as constants for use in code.
	 */
	public static final class permission {
		/**
		 * Must equal the permission name declared in the app manifest for name checks to match.
		 */
		public static final String C2D_MESSAGE="tv.getsee.mobilf.permission.C2D_MESSAGE";
	}
}
