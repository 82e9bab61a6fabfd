/*
 * Localized message strings for DTP sharing; the static block fills the public fields through
 * NLS.initMessages when the class loads.
 */
package com.ellelia.xtest.share.internal.dtp;

import com.ellelia.xtest.common.nls.NLS;

@SuppressWarnings("all")
final class Messages extends NLS {

	public static String DTP_DISABLED;
	public static String DTP_SERVICE_DISABLED;
	public static String DTP_SERVICE_DISABLED_REASON;

	static {
		NLS.initMessages(Messages.class);
	}

	private Messages() {
	}
}
