/*
 * Defines the categories for unit test violations in two layers. addRootCategories registers three
 * root groups in a map, each keyed by a string id. addSubCategories appends eight subcategories to
 * a list, binding each to a group it fetches from that map by the same id. The two methods must
 * therefore agree on the group key strings.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IExecutionCategoriesProvider;
import com.ellelia.xtest.results.api.IExecutionCategory;
import com.ellelia.xtest.results.api.IExecutionCategoryGroup;

import java.util.List;
import java.util.Map;

/**
 * Categories provider for unit test violations. Provides such categories structure:
 * 
 * |- Unit Testing Problems
 *    |- Exceptions
 *    |- Failures
 *    |- Contract Violation
 *    |- Profile Problem
 *    |- Execution Problems
 *    |- Test Problems
 * |- Unverified Unit Testing Exceptions
 * |- Unverified Unit Testing Failures
 */
public class UnitTestCategoriesProvider extends AbstractExecutionCategoriesProvider implements IExecutionCategoriesProvider
{

	/**
	 * Constructor
	 */
	public UnitTestCategoriesProvider()
	{
		super();
	}

	/**
	 * Adds categories groups supported by {@link UnitTestViolation}.
	 */
	protected void addRootCategories( Map<String, IExecutionCategoryGroup> result )
	{
		// Each group is stored under the same id it is constructed with, so a later lookup by that
		// id returns this object; put replaces any group already held under the key.
		result.put( "GROUP.UTEST.PROBL", new BuiltinRootCategory( "GROUP.UTEST.PROBL", //$NON-NLS-1$ //$NON-NLS-2$
																								   Messages.EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_NAME,
																								   Messages.EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_LABEL,
																								   Messages.EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_DESC ) );
		// Second root group; addSubCategories gives it a single subcategory, "UNVER.EXC".
		result.put( "GROUP.UNVER.EXC", new BuiltinRootCategory( "GROUP.UNVER.EXC", //$NON-NLS-1$ //$NON-NLS-2$
																										  Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_NAME,
																										  Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_LABEL,
																										  Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_DESC ) );
		// Third root group; its only subcategory is "UNVER.FAIL".
		result.put( "GROUP.UNVER.FAIL", new BuiltinRootCategory( "GROUP.UNVER.FAIL", //$NON-NLS-1$ //$NON-NLS-2$
																										Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_NAME,
																										Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_LABEL,
																										Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_DESC ) );
	}

	/**
	 * Adds categories supported by {@link UnitTestViolation}.
	 */
	protected void addSubCategories( List<IExecutionCategory> result,
									 Map<String, IExecutionCategoryGroup> categories )
	{
		// Map.get returns null if "GROUP.UTEST.PROBL" was not put into this map, and each of the
		// next six categories would then be built with a null group.
		IExecutionCategoryGroup unitTestProblems = categories.get( "GROUP.UTEST.PROBL" ); //$NON-NLS-1$
		// The six categories below all share the unitTestProblems group and are appended in this
		// order, Exceptions first and Test Problems last, matching the tree in the class comment.
		result.add( new BuiltinCategory( "EXC", //$NON-NLS-1$
										 unitTestProblems,
										 Messages.EXECUTION_SUBCATEGORY_EXCEPTIONS_SHORT_LABEL,
										 Messages.EXECUTION_SUBCATEGORY_EXCEPTIONS_LABEL ) );
		result.add( new BuiltinCategory( "FAIL", //$NON-NLS-1$
										 unitTestProblems,
										 Messages.EXECUTION_SUBCATEGORY_FAILURES_SHORT_LABEL,
										 Messages.EXECUTION_SUBCATEGORY_FAILURES_LABEL ) );
		result.add( new BuiltinCategory( "CON.VIOL", //$NON-NLS-1$
										 unitTestProblems,
										 Messages.EXECUTION_SUBCATEGORY_CONTRACT_VIOLATION_SHORT_LABEL,
										 Messages.EXECUTION_SUBCATEGORY_CONTRACT_VIOLATION_LABEL ) );
		result.add( new BuiltinCategory( "PROF.PROBL", //$NON-NLS-1$
										 unitTestProblems,
										 Messages.EXECUTION_SUBCATEGORY_PROFILE_PROBLEM_SHORT_LABEL,
										 Messages.EXECUTION_SUBCATEGORY_PROFILE_PROBLEM_LABEL ) );
		result.add( new BuiltinCategory( "EXEC.PROBL", //$NON-NLS-1$
										 unitTestProblems,
										 Messages.EXECUTION_SUBCATEGORY_EXECUTION_PROBLEMS_SHORT_LABEL,
										 Messages.EXECUTION_SUBCATEGORY_EXECUTION_PROBLEMS_LABEL ) );
		result.add( new BuiltinCategory( "TEST.PROBL", //$NON-NLS-1$
										 unitTestProblems,
										 Messages.EXECUTION_SUBCATEGORY_TEST_PROBLEMS_SHORT_LABEL,
										 Messages.EXECUTION_SUBCATEGORY_TEST_PROBLEMS_LABEL ) );
		// This group and the one fetched below each parent exactly one category, so the method
		// adds eight categories in total: six, then one, then one.
		IExecutionCategoryGroup unverifiedUnitExceptions = categories.get( "GROUP.UNVER.EXC" ); //$NON-NLS-1$
		result.add( new BuiltinCategory( "UNVER.EXC", //$NON-NLS-1$
										 unverifiedUnitExceptions,
										 Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_EXCEPTIONS_SHORT_LABEL,
										 Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_EXCEPTIONS_LABEL ) );
		// Same lookup pattern as above: the key must match the one used in addRootCategories, or
		// this category is built with a null group.
		IExecutionCategoryGroup unverifiedUnitFailures = categories.get( "GROUP.UNVER.FAIL" ); //$NON-NLS-1$
		result.add( new BuiltinCategory( "UNVER.FAIL", //$NON-NLS-1$
										 unverifiedUnitFailures,
										 Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_FAILURES_SHORT_LABEL,
										 Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_FAILURES_LABEL ) );
	}

}
