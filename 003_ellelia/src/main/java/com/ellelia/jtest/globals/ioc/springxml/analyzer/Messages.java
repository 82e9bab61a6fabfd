package com.ellelia.jtest.globals.ioc.springxml.analyzer;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Externalized Strings
 * Note that all the strings are public static fields,
 * and they are filled in by a static block calling
 * {@link NLS#initMessages(Class)}.  
 */
public final class Messages extends NLS {
	public static String ANALYZER_NAME;
	public static String ANALYZER_SHORT_NAME;
	/**
	 * Assigned only to give the static initializer a statement after message loading.
	 */
	private static final Object UNMATCHED_COV_WORKAROUND;

	static {
		// initialize strings to their default values
		NLS.initMessages( Messages.class );

		/*
		 * Hack to avoid unmatched-coverage error
		 */
		UNMATCHED_COV_WORKAROUND = new Object();
	}

	private Messages() {
		// prevent instantiation
	}

}
