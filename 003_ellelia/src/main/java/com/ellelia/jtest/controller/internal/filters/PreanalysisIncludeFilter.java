/*
 * Applies include matching to the jtest.preanalysis.include patterns, logging files that fail to
 * match with the preanalysis exclusion message.
 */
package com.ellelia.jtest.controller.internal.filters;

public class PreanalysisIncludeFilter extends IncludeFilter {

	@Override
	protected String getFlagName() {
		return "jtest.preanalysis.include"; //$NON-NLS-1$
	}

	@Override
	protected String getMessageElement() {
		return Messages.PREANALYSIS_EXCLUDED_ELEMENT;
	}

}
