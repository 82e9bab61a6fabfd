package com.ellelia.selenic.report;

@SuppressWarnings("nls")
public final class ScreenshotUtil {
	
    private ScreenshotUtil() {
    }
	
	/**
	 * Given the full screenshot name of form "methodName-uuid.ext", 
	 * return just the final name of form "methodName.ext".
	 * 
	 * @param longName The full screenshot name, which is of form "methodName-uuid.ext"
	 * @return The name minus the uuid, just method and extension
	 */
	public static String shortenScreenshotName(String longName) {
		String shortened = longName;
		if (longName != null) {
			// Uses the first dash and first dot, so "a-b-c.x.png" becomes "a.x.png"; the name is
			// unchanged if either is missing or null.
			int indexOfDash = longName.indexOf('-');
			int indexOfExtension = longName.indexOf('.');
			if (indexOfDash > -1 
					&& indexOfExtension > -1) {
				shortened = longName.substring(0, indexOfDash) + longName.substring(indexOfExtension);
			}
		}
		return shortened;
	}
}
