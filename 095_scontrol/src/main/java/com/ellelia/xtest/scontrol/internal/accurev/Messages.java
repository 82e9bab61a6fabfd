/*
 * When the class loads, the static block passes it to initMessages to set up its public String
 * fields.
 */
package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
	private Messages() {}
	
	public static String CANNOT_FIND_PARENT_STREAM;
	
	static {
    	initMessages( Messages.class );
	}
}
