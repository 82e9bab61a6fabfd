/*
 * Holds the locRef, id and name shared by test and suite records, and on construction splits the
 * id on '#' into project, class name, qualified name and method name. Those four parts and the
 * fully-initialized flag are set only when the split yields exactly four pieces. Otherwise the
 * parts stay null and the flag stays false.
 */
package com.ellelia.xtest.testimpact.dto;

import com.ellelia.xtest.testimpact.utils.ParserUtils;

public abstract class AbstractData implements IData
{
	protected final static String LOCREF_PROPERTY = "locRef";
	protected final static String ID_PROPERTY = "id";
	protected final static String NAME_PROPERTY = "name";
	protected final static String PROJECT_PROPERTY = "project";
	protected final static String METHODNAME_PROPERTY = "methodName";
	protected final static String QUALIFIEDNAME_PROPERTY = "qualifiedName";
	protected final static String CLASSNAME_PROPERTY = "className";
	
	protected final String _sLocRef;
	protected final String _sId;
	protected final String _sName;
	//retrieved from id element
	private String _sProject = null;
	private String _sMethodName = null;
	private String _sFullyQualifiedName = null;
	private String _sClassName = null;
	//set only when the id could be split into all of its parts
	private boolean _bIsFullyInitialized = false;
	
	protected AbstractData( String sLocRef, String sId, String sName )
	{
		_sLocRef = sLocRef;
		_sId = sId;
		_sName = sName;
		resolveQualifies( sId );
	}

	@Override
	public String getLocRef()
	{
		return _sLocRef;
	}
	
	@Override
	public String getId()
	{
		return _sId;
	}
	
	@Override
	public String getName()
	{
		return _sName;
	}
	
	@Override
	public String getProject()
	{
		return _sProject;
	}
	
	@Override
	public String getMethodName()
	{
		return _sMethodName;
	}
	
	@Override
	public String getFullyQualifiedName()
	{
		return _sFullyQualifiedName;
	}
	
	@Override
	public String getClassName()
	{
		return _sClassName;
	}
	
	/**
	 * Runs from the constructor and again through subclasses. A null or malformed id returns early
	 * without clearing values set by an earlier call. Example:
	 * "p#Outer.Inner#pkg.Outer.Inner#testA" gives class "Outer.Inner" and method "testA". "p#a#b#"
	 * splits into only three pieces because split drops trailing empty strings, so nothing is set.
	 */
	protected void resolveQualifies( String sId )
	{
		if( sId == null )
		{
			return;
		}
		
		String[] asId = sId.split( "#" );
		if( asId == null || asId.length != 4 )
		{
			return;
		}

		/*
		 * Id content is defined by:
		 * - project,
		 * - class name (may be nested),
		 * - fully qualified name,
		 * - method name
		 */
		_sProject = ParserUtils.getProjectId( asId[0] );
		_sClassName = asId[1];
		_sFullyQualifiedName = asId[2];
		_sMethodName = asId[3];
		_bIsFullyInitialized = true;
	}
	
	public boolean isFullyInitialized()
	{
		return _bIsFullyInitialized;
	}
}
