/*
 * Creates the AccuRev-side objects the framework asks for: a source control, a repository
 * recognizer and a helper, built from the given description and preferences, plus a blank
 * repository description. No state is kept, so each call returns a new instance.
 */
package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

/**
 * Factory for {@link ARSourceControl}.
 */
public class ARSourceControlFactory implements ISourceControlUIFactory {

	public ISourceControl createSourceControl( RepositoryDescription desc, 
											   IScmPreferences preferences ) {
		return new ARSourceControl(desc, preferences);
	}

	public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences preferences ) {
		return new ARRepositoryRecognizer(preferences);
	}
	
	public ISourceControlHelper createHelper() {
		return new ARHelper();
	}

	/**
	 * The blank description pairs properties holding one empty string with credentials holding two
	 * empty strings, giving callers an object to fill in.
	 */
	public RepositoryDescription createEmptyDescription() {
		return new RepositoryDescription( new ARRepositoryProperties(""),
										  new ARRepositoryCredentials("", "") );
	}
}
