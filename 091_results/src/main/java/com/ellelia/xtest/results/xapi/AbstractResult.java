package com.ellelia.xtest.results.xapi;

import com.ellelia.xtest.results.api.IResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base class of IResult objects.
 * Provides support for common result attributes.
 */
public abstract class AbstractResult implements IResult
{

	/** Custom attributes map. */
	private final Map<String, String> _attributes = Collections.synchronizedMap( new HashMap<String, String>() );

	/**
	 * getMessage returns this shared empty string, never null, unless a subclass overrides it.
	 */
	private static final String EMPTY_MESSAGE = ""; //$NON-NLS-1$

	/**
	 * Constructor
	 */
	protected AbstractResult()
	{
	}

	/*---------------------------------------------------------------------------
	 * Attributes
	 *-------------------------------------------------------------------------*/

	/**
	 * @see com.ellelia.xtest.results.api.IResult#addAttribute(java.lang.String, java.lang.String)
	 */
	public void addAttribute( String sName, String sValue )
	{
		// HashMap accepts null names and values, and a repeated name replaces the earlier value.
		_attributes.put( sName, sValue );
	}

	/**
	 * @see com.ellelia.xtest.results.api.IResult#getAttributeNames()
	 */
	public Set<String> getAttributeNames()
	{
		// Iterating a synchronized map's key set requires holding its lock. The copy lets callers
		// iterate without the lock and without seeing later changes.
		synchronized( _attributes ) {
			return new HashSet<String>( _attributes.keySet() );
		}
	}

	/**
	 * @see com.ellelia.xtest.results.api.IResult#getAttribute(java.lang.String)
	 */
	public String getAttribute( String sName )
	{
		return _attributes.get( sName );
	}

	/*---------------------------------------------------------------------------
	 * Messages
	 *-------------------------------------------------------------------------*/

	/**
	 * By default results return no message.
	 * If a message is needed, override this method
	 * to return it.
	 * 
	 * @see com.ellelia.xtest.results.api.IResult#getMessage()
	 */
	public String getMessage()
	{
		return EMPTY_MESSAGE;
	}

	/*---------------------------------------------------------------------------
	 * Utilities
	 *-------------------------------------------------------------------------*/

	/**
	 * Place result's information in the given map.
	 * Subclasses overriding this method should be
	 * sure to call super.putDebug().
	 * 
	 * @param debug Map in which to place debug information.
	 */
	protected void putDebug( Map<?, ?> debug )
	{
		// Add information from this class here.
		// Subclasses overriding this method should
		// be sure to call super.putDebug().
	}

	/**
	 * Return a description of this object for debugging purposes.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// A fresh map is built on each call. The base putDebug adds nothing, so a result without
		// overrides prints "{}".
		Map<Object, Object> result = new HashMap<Object, Object>();
		putDebug( result );
		return result.toString();
	}

	/**
	 * Copies all attributes to destination result.
	 * @param destination       destination results
	 */
	protected void copyAttributes( AbstractResult destination )
	{
		// Same-named attributes in the destination are overwritten, and its other attributes are
		// kept.
		destination._attributes.putAll( this._attributes );
	}
}
