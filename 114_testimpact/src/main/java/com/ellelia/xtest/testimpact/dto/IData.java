package com.ellelia.xtest.testimpact.dto;

/**
 * Common view of report test and suite entries; every derived getter returns null when the id did
 * not split into four parts.
 */
public interface IData
{
	/**
	 * Value taken from 'locRef' property
	 */
	String getLocRef();
	
	/**
	 * Value taken from 'id' property
	 */
	String getId();
	
	/**
	 * Value taken from 'name' property
	 */
	String getName();
	
	/**
	 * Text inside of value taken from 'id' property, content before first '#'
	 */
	String getProject();
	
	/**
	 * Text inside of value taken from 'id' property, content after the third
	 * '#'
	 */
	String getMethodName();
	
	/**
	 * Text inside of value taken from 'id' property, content between second and
	 * third '#'
	 */
	String getFullyQualifiedName();
	
	/**
	 * Text inside of value taken from 'id' property, content between first and
	 * second '#'. Note class name can be nested class name so can contain '.'
	 * character
	 */
	String getClassName();
	
	/**
	 * @return whether data was fully initialized from the id
	 */
	boolean isFullyInitialized();
}
