package com.ellelia.xtest.jdbc.virt.delegate;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * Adds the ObjectFactory method w/ Super appended to end.
 */
public interface IObjectFactoryOverride extends ObjectFactory {

	/**
	 * Builds the object using the original factory logic, not the override.
	 */
	Object getObjectInstanceSuper(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception;

}
