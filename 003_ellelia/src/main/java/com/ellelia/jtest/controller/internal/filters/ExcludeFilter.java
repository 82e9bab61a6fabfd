/*
 * Rejects files that match the jtest.exclude patterns, logging and counting each rejection, and
 * keeps every other file in scope.
 */
package com.ellelia.jtest.controller.internal.filters;

import com.ellelia.jtest.context.api.IFile;

public class ExcludeFilter extends AbstractFileFilter {
	
	@Override
	protected String getFlagName() {
		return "jtest.exclude"; //$NON-NLS-1$
	}
	
	@Override
	public boolean isScoped( IFile source ) {
		if( matches( source )) {
			excludeLog( getMessageElement() + source.getName() );
			return false;
		}		 
		return true;
	
	}

	@Override
	protected String getMessageElement() {
		return Messages.EXCLUDED_ELEMENT;
	}
}
