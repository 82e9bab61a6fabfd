/*
 * Suite record built from locRef, id and name; its stamp and toString print all seven data fields
 * through a pattern built once per class. Equality and hash use only locRef, id and name, so two
 * suites with the same triple compare equal even if their re-resolved id parts differ.
 */
package com.ellelia.xtest.testimpact.dto;

import com.ellelia.xtest.testimpact.utils.DTOStampPrinter;

import java.util.Objects;

public class SuiteData extends AbstractData implements ISuiteData
{
	private final static String RECORD_NAME = "SuiteData";
	private final static String STAMP_PATTERN = 
			DTOStampPrinter.prepareRecordPattern(
					RECORD_NAME, ID_PROPERTY, NAME_PROPERTY, 
					LOCREF_PROPERTY, PROJECT_PROPERTY, 
					METHODNAME_PROPERTY, QUALIFIEDNAME_PROPERTY, 
					CLASSNAME_PROPERTY );
	
	public SuiteData( String sLocRef, String sId, String sName )
	{
		super( sLocRef, sId, sName );
	}
	
	/**
	 * Re-runs the id split with another id, such as a parent's. It replaces project, class,
	 * qualified and method names only when that id has four parts. The stored id itself is left
	 * unchanged.
	 */
	public void refillParentQualifies( String sId )
	{
		resolveQualifies( sId );
	}

	/**
	 * @return - value equals 'getName()' 
	 */
	public String getFullyQualifiedName()
	{
		return getName();
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( obj == null || getClass() != obj.getClass() )
		{
			return false;
		}
		SuiteData suiteData = ( SuiteData )obj;
		return Objects.equals( _sLocRef, suiteData._sLocRef ) && 
				Objects.equals( _sId, suiteData._sId ) && 
				Objects.equals( _sName, suiteData._sName );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( _sLocRef, _sId, _sName );
	}

	@Override
	public String toString()
	{
		return getStamp();
	}

	/**
	 * @return String with suite data in form of: id, name, locRef, project, method name, qualified name, class name
	 */
	public String getStamp()
	{
		return DTOStampPrinter.prepareRecord( STAMP_PATTERN, 
				getId(), getName(), getLocRef(), getProject(), getMethodName(), 
				getFullyQualifiedName(), getClassName() );
	}
}
