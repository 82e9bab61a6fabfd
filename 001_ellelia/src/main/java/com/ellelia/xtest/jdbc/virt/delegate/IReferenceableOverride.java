package com.ellelia.xtest.jdbc.virt.delegate;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * Adds the Referenceable method w/ Super appended to end.
 */
public interface IReferenceableOverride extends Referenceable {

	/**
	 * Returns the original reference; the delegate then swaps in its own factory.
	 */
	Reference getReferenceSuper() throws NamingException;

}
