/*
 * Applies exclude matching to the jtest.preanalysis.exclude patterns and logs each rejection with
 * the preanalysis message.
 */
package com.ellelia.jtest.controller.internal.filters;

public class PreanalysisExcludeFilter extends ExcludeFilter {
	
	@Override
	protected String getFlagName() {
		return "jtest.preanalysis.exclude"; //$NON-NLS-1$
	}
	
	@Override
	protected String getMessageElement() {
		return Messages.PREANALYSIS_EXCLUDED_ELEMENT;
	}


}
