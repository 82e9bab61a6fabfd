/*
 * Test record that adds fail and incomplete flags, a class id and the list of enclosing suites to
 * the shared id-derived data. isSimilarTo matches loosely against a list, while equals also
 * requires equal parent suite lists. The stamp prints all twelve pattern fields, the last being
 * the parent suite ids joined by commas.
 */
package com.ellelia.xtest.testimpact.dto;

import com.ellelia.xtest.testimpact.utils.DTOStampPrinter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TestData extends AbstractData implements ITestData
{
	//suite and test data overlaps in many fields so these two classes are close related
	private final static String RECORD_NAME = "TestData";

	private final static String FAIL_PROPERTY = "fail";
	private final static String INCOMPLETE_PROPERTY = "incomplete";
	private final static String CLASS_ID_PROPERTY = "classId";
	private final static String PARENTS_PROPERTY = "parents";
	
	private final static String EMPTY = "";
	private final static String PARENT_SEPARATOR = ", ";

	private final static String STAMP_PATTERN = 
			DTOStampPrinter.prepareRecordPattern(
					RECORD_NAME, ID_PROPERTY, NAME_PROPERTY, 
					LOCREF_PROPERTY, PROJECT_PROPERTY, 
					METHODNAME_PROPERTY, QUALIFIEDNAME_PROPERTY, 
					CLASSNAME_PROPERTY, FAIL_PROPERTY, INCOMPLETE_PROPERTY, 
					CLASS_ID_PROPERTY, PARENTS_PROPERTY );
	
	private final boolean _bFail;
	private final boolean _bIncomplete;
	private final String _sClassId;
	private final List<ISuiteData> _cParentSuites;
	
	public TestData( String sLocRef, String sId, String sName, boolean bFail, 
			boolean bIncomplete, String sClassId, 
			List<SuiteData> cWrappingSuites )
	{
		super( sLocRef, sId, sName );
		_bFail = bFail;
		_bIncomplete = bIncomplete;
		_sClassId = sClassId;
		// Wraps the given list in a read-only view, so callers of getParentSuites cannot modify
		// it, but changes made through the original list still show through. A null list makes
		// this throw. The view also widens List<SuiteData> to List<ISuiteData>, which a plain
		// assignment could not do.
		_cParentSuites = Collections.unmodifiableList( cWrappingSuites );
	}
	
	@Override
	public String getClassId()
	{
		return _sClassId;
	}
	
	@Override
	public boolean isFail()
	{
		return _bFail;
	}
	
	@Override
	public boolean isIncomplete()
	{
		return _bIncomplete;
	}
	
	@Override
	public List<ISuiteData> getParentSuites()
	{
		return _cParentSuites;
	}
	
	@Override
	public boolean isSimilarTo( List<ITestData> searchTests )
	{
		// True when any candidate shares project, class name, name and locRef. Ids that differ
		// only in qualified or method name still match, and flags are not compared. An empty list
		// gives false.
		return searchTests.stream().anyMatch( oTestData -> {
			return 
					Objects.equals( getProject(), oTestData.getProject() ) && 
					Objects.equals( getClassName(), oTestData.getClassName() ) && 
					Objects.equals( _sName, oTestData.getName() ) && 
					Objects.equals( _sLocRef, oTestData.getLocRef() );
		} );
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
		TestData oTestData = ( TestData )obj;
		return Objects.equals( _sLocRef, oTestData._sLocRef ) && 
				Objects.equals( _sId, oTestData._sId ) && 
				Objects.equals( _sName, oTestData._sName ) &&
				Objects.equals( _cParentSuites, oTestData._cParentSuites );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( _sLocRef, _sId, _sName, _cParentSuites );
	}

	@Override
	public String toString()
	{
		return getStamp();
	}

	/**
	 * @return String with test data in form of: id, name, locRef, project, method name, qualified name, class name, fail, incomplete, class id, parents
	 */
	public String getStamp()
	{
		// Builds the parents field by hand: parents with ids "s1" and "s2" become "s1, s2", and no
		// parents give an empty string.
		String sParents = EMPTY;
		for( int i=0, c=_cParentSuites.size(); i<c; i++ )
		{
			sParents += _cParentSuites.get( i ).getId();
			if( i+1 < c )
			{
				sParents += PARENT_SEPARATOR;
			}
		}
		
		return DTOStampPrinter.prepareRecord( STAMP_PATTERN, 
				getId(), getName(), getLocRef(), getProject(), 
				getMethodName(), getFullyQualifiedName(), getClassName(), 
				Boolean.toString( _bFail ), Boolean.toString( _bIncomplete ), 
				_sClassId, sParents );
	}
}
