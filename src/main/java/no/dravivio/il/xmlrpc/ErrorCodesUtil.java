package no.dravivio.il.xmlrpc;

/**
 * Sorts the NE's error codes.
 */
public class ErrorCodesUtil {

	/**
	 * The NE refuses a login with a code from 20300 to 20309. Such a code is a user violation, to
	 * be fixed by the user, except 20305 (invalid session), which a new login repairs.
	 */
	public static boolean isUserViolation(int errorCode) {
		// 20304 gives true, while 20305 and 20310 give false.
		return errorCode >= 20300 && errorCode <= 20309 && errorCode != 20305;
	}
}
