/*
 * Public static message fields, handed to NLS initialization when the class first loads.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut.scope;

import com.ellelia.xtest.cpp.util.nls.NLS;

public final class Messages extends NLS {

	private Messages() {}
	
	public static String UtlogFileReader_NON_EXISTING_UTLOG_FILE;

	static {
		initMessages(Messages.class);
	}

}
