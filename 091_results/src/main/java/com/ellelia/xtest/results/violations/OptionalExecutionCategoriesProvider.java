/*
 * Registers three built-in root category groups and six subcategories under them, in two steps.
 * addRootCategories fills the map keyed by group id, and addSubCategories reads the same map as
 * aoRoots and looks each group up by that key. A key changed in one method must be changed in the
 * other. Otherwise Map.get returns null and the subcategories are built with a null group.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IExecutionCategoriesProvider;
import com.ellelia.xtest.results.api.IExecutionCategory;
import com.ellelia.xtest.results.api.IExecutionCategoryGroup;

import java.util.List;
import java.util.Map;

/**
 * Tworzy opcjonalne kategorie wykonania.
 */
public class OptionalExecutionCategoriesProvider extends AbstractExecutionCategoriesProvider
  implements IExecutionCategoriesProvider {

  @Override
  protected void addRootCategories( Map<String, IExecutionCategoryGroup> aoResults ) {
    // Each group is stored under the same string that it receives as its category id, so the map
    // key and the id stay identical.
    aoResults.put( "GROUP.UNVER.OUT", new BuiltinRootCategory( "GROUP.UNVER.OUT", //$NON-NLS-1$ //$NON-NLS-2$
      Messages.EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_NAME, Messages.EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_LABEL,
      Messages.EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_DESC ) );
    aoResults.put( "GROUP.INS.VIOL", new BuiltinRootCategory( "GROUP.INS.VIOL", //$NON-NLS-1$ //$NON-NLS-2$
      Messages.EXECUTION_CATEGORY_INSURE_VIOLATIONS_NAME, Messages.EXECUTION_CATEGORY_INSURE_VIOLATIONS_LABEL,
      Messages.EXECUTION_CATEGORY_INSURE_VIOLATIONS_NAME ) );
    aoResults.put( "GROUP.TC.ACN", //$NON-NLS-1$
      new BuiltinRootCategory( "GROUP.TC.ACN", Messages.EXECUTION_CATEGORY_TEST_CASE_ACTIONS_NAME, //$NON-NLS-1$
        Messages.EXECUTION_CATEGORY_TEST_CASE_ACTIONS_LABEL, Messages.EXECUTION_CATEGORY_TEST_CASE_ACTIONS_DESC ) );
  }

  @Override
  protected void addSubCategories( List<IExecutionCategory> aoResults,
    Map<String, IExecutionCategoryGroup> aoRoots ) {

    // Both unverified-outcome subcategories below share this one group instance. Each is given its
    // id, its parent group, a short label and a full label, in that order.
    final IExecutionCategoryGroup oUnverifiedOutcomes = aoRoots.get( "GROUP.UNVER.OUT" ); //$NON-NLS-1$
    aoResults.add( new BuiltinCategory( "UNVER.OUT", oUnverifiedOutcomes, //$NON-NLS-1$
      Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_SHORT_LABEL,
      Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_LABEL ) );
    aoResults.add( new BuiltinCategory( "UNVER.OUT.DIST", oUnverifiedOutcomes, //$NON-NLS-1$
      Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_DISTRIBUTION_SHORT_LABEL,
      Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_DISTRIBUTION_LABEL ) );

    // Three subcategories are attached to the insure violations group: runtime violations, compile
    // violations and leaks.
    final IExecutionCategoryGroup oInsureViolations = aoRoots.get( "GROUP.INS.VIOL" ); //$NON-NLS-1$
    aoResults.add( new BuiltinCategory( "INS.RNT.VIOL", oInsureViolations, //$NON-NLS-1$
      Messages.EXECUTION_SUBCATEGORY_INSURE_RUNTIME_VIOLATIONS_SHORT_LABEL,
      Messages.EXECUTION_SUBCATEGORY_INSURE_RUNTIME_VIOLATIONS_LABEL ) );
    aoResults.add( new BuiltinCategory( "INS.CMPL.VIOL", oInsureViolations, //$NON-NLS-1$
      Messages.EXECUTION_SUBCATEGORY_INSURE_COMPILE_VIOLATIONS_SHORT_LABEL,
      Messages.EXECUTION_SUBCATEGORY_INSURE_COMPILE_VIOLATIONS_LABEL ) );
    aoResults.add( new BuiltinCategory( "INS.LEAK", oInsureViolations, //$NON-NLS-1$
      Messages.EXECUTION_SUBCATEGORY_INSURE_LEAKS_SHORT_LABEL,
      Messages.EXECUTION_SUBCATEGORY_INSURE_LEAKS_LABEL ) );

    // This group has a single subcategory, whose id is the group key without its GROUP prefix.
    final IExecutionCategoryGroup oTestCaseActions = aoRoots.get( "GROUP.TC.ACN" ); //$NON-NLS-1$
    aoResults.add( new BuiltinCategory( "TC.ACN", oTestCaseActions, //$NON-NLS-1$
      Messages.EXECUTION_SUBCATEGORY_TEST_CASE_ACTIONS_SHORT_LABEL,
      Messages.EXECUTION_SUBCATEGORY_TEST_CASE_ACTIONS_LABEL ) );
  }
}
