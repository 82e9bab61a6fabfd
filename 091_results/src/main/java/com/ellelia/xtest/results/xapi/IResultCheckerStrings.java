/*
 * Builds checker category and factory identifiers by string concatenation from one module id.
 * Every category id begins with that id plus a dot, and every factory id is its category id
 * followed by ".factory".
 */
package com.ellelia.xtest.results.xapi;

/**
 * Defines base checker's constants.
 */
public interface IResultCheckerStrings
{

	/**
	 * All fields here are compile-time constants, so callers compiled against them hold copies of
	 * the values and must be recompiled if a value changes.
	 */
	public static final String CHECKER_MODULE_ID = "com.ellelia.xtest.checkers.api"; //$NON-NLS-1$
	
	public static final String FACTORY_POSTFIX = ".factory"; //$NON-NLS-1$

	/**
	 * Adding the char '.' to a String concatenates it, giving "com.ellelia.xtest.checkers.api." as
	 * the shared prefix.
	 */
	public static final String MODULE_ID_DOT = CHECKER_MODULE_ID + '.';

	public static final String COMMON_CATEGORY = MODULE_ID_DOT +"common"; //$NON-NLS-1$
	
	public static final String EXECUTION_CATEGORY = MODULE_ID_DOT +"execution"; //$NON-NLS-1$
	/**
	 * For example, this resolves to "com.ellelia.xtest.checkers.api.execution.factory".
	 */
	public static final String EXECUTION_FACTORY = EXECUTION_CATEGORY + FACTORY_POSTFIX;

	public static final String REVIEW_CATEGORY = MODULE_ID_DOT +"review"; //$NON-NLS-1$
	public static final String REVIEW_FACTORY = REVIEW_CATEGORY + FACTORY_POSTFIX;

	public static final String GENERATION_CATEGORY = MODULE_ID_DOT +"generation"; //$NON-NLS-1$
	public static final String GENERATION_FACTORY = GENERATION_CATEGORY + FACTORY_POSTFIX;
	
	public static final String SETUP_PROBLEMS_CATEGORY = MODULE_ID_DOT +"problems"; //$NON-NLS-1$
	public static final String SETUP_PROBLEMS_FACTORY = SETUP_PROBLEMS_CATEGORY + FACTORY_POSTFIX;

	public static final String SCOPE_CATEGORY = MODULE_ID_DOT +"scope"; //$NON-NLS-1$
	public static final String SCOPE_FACTORY = SCOPE_CATEGORY + FACTORY_POSTFIX;

	public static final String STANDARDS_CATEGORY = MODULE_ID_DOT +"standards"; //$NON-NLS-1$
	public static final String STANDARDS_FACTORY = STANDARDS_CATEGORY + FACTORY_POSTFIX;
	
	/**
	 * Unlike most categories here, this one and COMMON_CATEGORY have no matching factory constant.
	 */
	public static final String GOALS_CATEGORY = MODULE_ID_DOT +"goals"; //$NON-NLS-1$
	
	public static final String METRICS_CATEGORY = MODULE_ID_DOT +"metrics"; //$NON-NLS-1$
	public static final String METRICS_FACTORY = METRICS_CATEGORY + FACTORY_POSTFIX;

	public static final String CODEREVIEW_CATEGORY = MODULE_ID_DOT +"codereview"; //$NON-NLS-1$
	public static final String CODEREVIEW_FACTORY = CODEREVIEW_CATEGORY + FACTORY_POSTFIX;
}
