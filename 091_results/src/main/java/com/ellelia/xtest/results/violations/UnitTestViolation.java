package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IThrowable;
import com.ellelia.xtest.results.api.IUnitTestViolation;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.Set;

/**
 * Implementation of IUnitTestViolation.
 */
public class UnitTestViolation extends ExecutionViolation implements IUnitTestViolation
{

	/** Throwable info. */
	private final IThrowable _throwable;

	/*---------------------------------------------------------------------------
	 * Constructors
	 *-------------------------------------------------------------------------*/

	/**
	 * Constructor to set up all fields shared in this unittest violation.
	 * The violation message is taken from the throwable.
	 * 
	 * @param sTestId       The id of the test which generated the message
	 * @param throwable     The throwable info
	 */
	public UnitTestViolation( String sAnalyzerId, String sLanguageId, IResultLocation location, String sTestId, String sTestCaseId, Set<String> uuids, String sCategoryId, IThrowable throwable, ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter )
	{
		// The message is read from the throwable before the field is set, so a null throwable
		// throws NullPointerException. The message is fixed at construction.
		super( sAnalyzerId, sLanguageId, location, throwable.getMessage(), sTestId, sTestCaseId, uuids, sCategoryId, testIdentifierAdapter );
		_throwable = throwable;
	}

	/**
	 * Constructor to set up all fields shared in this Unit Test violation.
	 * 
	 * @param throwable Throwable info.
	 */
	protected UnitTestViolation( String sAnalyzerId, String sLanguageId, IResultLocation location, String sTestId, String sTestCaseId, Set<String> uuids, String sCategoryId, IThrowable throwable )
	{
		// Used by relocate and relocatePath. No test identifier adapter is passed here.
		super( sAnalyzerId, sLanguageId, location, throwable.getMessage(), sTestId, sTestCaseId, uuids, sCategoryId );
		_throwable = throwable;
	}
	
	/*---------------------------------------------------------------------------
	 * Public API
	 *-------------------------------------------------------------------------*/

	/**
	 * @see com.ellelia.xtest.results.api.IUnitTestViolation#getThrowable()
	 */
	public IThrowable getThrowable()
	{
		return _throwable;
	}

	/**
	 * Get the hash code for this object.
	 * 
	 * This will be composed with the Throwable hash code.
	 */
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Both the base state and the throwable are mixed in, which matches equals. With 31 as
		// multiplier, a base hash of 1 and a throwable hash of 5 give 36.
		result = (31 * result) + getThrowable().hashCode();
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj ) {
			return true;
		}
		// instanceof lets subclass instances compare equal when both parts match.
		if( !(obj instanceof UnitTestViolation) ) {
			return false;
		}

		UnitTestViolation violation = (UnitTestViolation)obj;
		// A violation is equal only when the base fields and the throwables are both equal.
		if( super.equals( obj ) ) {
			if( this.getThrowable().equals( violation.getThrowable() ) ) {
				return true;
			}
		}
		return false;
	}

	/*---------------------------------------------------------------------------
	 * Utilities
	 *-------------------------------------------------------------------------*/

	/**
	 * Relocate violation.
	 */
	@Override
	public UnitTestViolation relocate( IResultLocation location )
	{
		// do not modify descriptors here
		UnitTestViolation relocated = new UnitTestViolation( getAnalyzerId(), getLanguageId(), location,
			getTestId(), getTestCaseId(), getProperties(), getCategoryId(), getThrowable() );
		// The constructor does not copy custom attributes, so they are copied here.
		copyAttributes( relocated );
		return relocated;
	}

	/**
	 * Returns a copy of this violation with relocated path information.
	 * @param aPathElements      path information to set
	 */
	@Override
	public UnitTestViolation relocatePath( IPathElement[] aPathElements )
	{
		IThrowable throwable = getThrowable();
		if( !(throwable instanceof ThrowableImpl) ) {
			// Only a ThrowableImpl can be relocated. Otherwise the same instance is returned, so
			// callers cannot count on getting a new object.
			return this; // non modifiable throwable
		}
		// create new throwable
		throwable = ((ThrowableImpl)throwable).relocate( aPathElements );
		// create relocated violation copy
		UnitTestViolation relocated = new UnitTestViolation( getAnalyzerId(), getLanguageId(),
			getResultLocation(), getTestId(), getTestCaseId(), getProperties(), getCategoryId(), throwable );
		// The new violation takes its message from the relocated throwable and copies the
		// attributes.
		copyAttributes( relocated );
		return relocated;
	}
}
