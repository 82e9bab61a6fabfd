/*
 * Holds localized message strings in static fields, which initMessages fills when the class loads.
 */
package com.ellelia.jtest.controller.internal.filters;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

	private Messages() {
	}

	static {
		initMessages( Messages.class );
	}

	public static String EXCLUDED_ELEMENT;
	public static String PREANALYSIS_EXCLUDED_ELEMENT;
	
}
