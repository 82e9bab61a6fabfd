/*
 * Declares the GIT_SHOW_NOTE message field and passes this class to initMessages once, at class
 * load.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
	public static String GIT_SHOW_NOTE; 

	static {
		initMessages(Messages.class);
	}

	private Messages() {
		/* prevent instantiation */
	}

}
