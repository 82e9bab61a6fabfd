/*
 * Stands in for the Linux (modev) Java binding of the UniKey USB dongle (a hardware device). No dongle is
 * attached here: every search reports that no key was found, so the machine id comes from the
 * other detectors.
 */
package modev;

public class ModevObj {

    /** Status of a search that found no dongle (any non-zero status is a failure). */
    public static final long ERROR_UNIKEY_NOT_FOUND = 200;

    /** Searches the first dongle; there is none. */
    public long UniKey_Find(short[] handle, int[] settings1, int[] settings2) {
        return ERROR_UNIKEY_NOT_FOUND;
    }

    /** Logs on to a dongle; there is none. */
    public long UniKey_User_Logon(short[] handle, short[] password1, short[] password2) {
        return ERROR_UNIKEY_NOT_FOUND;
    }

    /** Logs off from a dongle; there is none. */
    public long UniKey_Logoff(short[] handle) {
        return ERROR_UNIKEY_NOT_FOUND;
    }
}
