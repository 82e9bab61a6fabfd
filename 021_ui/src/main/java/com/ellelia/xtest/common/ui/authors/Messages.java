/*
 * Holds the localized texts that the user-name editor shows as its tooltip, errors and warnings.
 */
package com.ellelia.xtest.common.ui.authors;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

	private Messages() {}

	public static String UserNamesFieldEditor_Tooltip;
	public static String UserNamesFieldEditor_NameCannotBeEmpty;
	public static String UserNamesFieldEditor_OnlySingleNameAllowed;
	public static String UserNamesFieldEditor_UndefinedUserNameWarning;

	static {
		// Fills the public string fields when the class first loads, before any of them is read.
		NLS.initMessages( Messages.class );
	}
}
