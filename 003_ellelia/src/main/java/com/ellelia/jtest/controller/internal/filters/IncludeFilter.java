/*
 * Keeps only files that match the jtest.include patterns; each file that fails to match is logged
 * and counted as excluded.
 */
package com.ellelia.jtest.controller.internal.filters;

import com.ellelia.jtest.context.api.IFile;

public class IncludeFilter extends AbstractFileFilter {
	
	@Override
	protected String getFlagName() {
		return "jtest.include"; //$NON-NLS-1$
	}
	
	@Override
	public boolean isScoped( IFile source ) {
		if(matches( source )) return true;

		excludeLog( getMessageElement() + source.getName() );
		return false;
	}
}
