/*
 * Identifies this controller to the result framework through a shared singleton. The id, name and
 * display name are fixed strings, while the version is read lazily from build constants and cached
 * in an instance field.
 */
package com.ellelia.jtest.controller.internal;

import com.ellelia.jtest.common.basic.constants.BuildConsts;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.logging.api.ParasoftLogger;
import com.ellelia.xtest.services.api.INamedControllerInfo;

import java.io.IOException;

/**
 * Describes Jtest Controller. Provides information used to identify returned results from given controller.
 */
public class JtestControllerInfo implements INamedControllerInfo {
	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( JtestControllerInfo.class );

	public static final INamedControllerInfo INSTANCE = new JtestControllerInfo();

	/**
	 * Returned by getVersion whenever reading the version from build constants has failed.
	 */
	private static final String _NOT_INITIALIZED = "10.0.0"; //$NON-NLS-1$

	public static final String JTEST_ANALYSER_NAME = "DTP Engine for Java"; //$NON-NLS-1$
	public static final String JTEST_DISPLAY_NAME = "Jtest"; //$NON-NLS-1$

	private String _sVersion = null;
	
	public String getMessage() {
		return "..."; //$NON-NLS-1$
	}

	@Override
	public String getId() {
		return "jtest"; //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return JTEST_ANALYSER_NAME;
	}
	
	@Override
	public String getDisplayName() {
		return JTEST_DISPLAY_NAME;
	}

	@Override
	public String getVersion() {
		// The version is cached only after a successful read. After a failure the field stays
		// null, so each later call tries the read again, logs the error again and returns the
		// fallback.
		if( null == _sVersion ) {
			try {
				_sVersion = BuildConsts.getVersion();
			}
			catch( IOException exc ) {
				_LOGGER.error( exc.getMessage() );
			}
		}
		return ((null == _sVersion) ? _NOT_INITIALIZED : _sVersion);
	}

	public String[] getAnalysisTypes() {
		return ParasoftConstants.STATIC_ANALYIS;
	}
}
