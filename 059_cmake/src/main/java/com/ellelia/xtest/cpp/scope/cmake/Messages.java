/*
 * Exposes localized message texts as public static fields, which the static block sets up through
 * NLS.initMessages before any of them can be read; the private constructor blocks instances.
 */
package com.ellelia.xtest.cpp.scope.cmake;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Internationalized messages.
 */
public class Messages extends NLS {
	public static String CmakeBuildDataProvider_NON_EXISTING_JSON_FILE;
	public static String CmakeBuildDataProvider_CANNOT_CREATE_BDF;
	public static String CmakeBuildDataProvider_COLLECTING_BUILD_DATA;
	
	static {
        // initialize resource bundle
        NLS.initMessages(Messages.class);
    }

	private Messages() {
		// prevents instantiation
	}
}
