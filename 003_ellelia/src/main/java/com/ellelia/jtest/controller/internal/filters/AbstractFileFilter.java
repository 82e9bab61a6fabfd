package com.ellelia.jtest.controller.internal.filters;

import com.ellelia.jtest.context.api.IBaseJvmFile;
import com.ellelia.jtest.context.api.IFile;
import com.ellelia.jtest.context.api.IResource;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * Base class for filters matching files by qualified name or by absolute path.
 */
abstract class AbstractFileFilter extends AbstractFilter<IFile> {

	/**
	 * Now, there are two matchers : <br/>
	 * 1- Matching the file qualified name <br/>
	 * 2- Matching the file absolute path name
	 * 
	 */
	private final IMatcher _qualifiedNameMatcher = StandardMatcher.getInstance();
	/**
	 * Separate matcher instance so "path:" patterns never mix with qualified name patterns.
	 */
	private final IMatcher _absolutePathMatcher = StandardMatcher.getInstance();

	/**
	 * Entries with the pattern file extension are expanded line by line; everything else is added
	 * as a single pattern.
	 */
	@Override
	protected void initPatterns( String[] asPatterns ) {
		for( String sPattern : asPatterns ) {
			if( Matchers.isFileWithPatterns( sPattern ) ) {
				addPatternsFromFile( new File( sPattern ) );
			}
			else {
				addPattern( sPattern );
			}
		}
	}

	/**
	 * Only scoped file types can match; qualified names are checked first and absolute paths
	 * second.
	 */
	@Override
	protected boolean matches( IFile objectToMatch ) {
		if( !IFile.SCOPE_FILES.contains( objectToMatch.getType() ) ) return false;

		/** Try to match the qualified name or the absolute path */
		if( matchesQualifiedName( objectToMatch ) || matchesAbsolutePath( objectToMatch ) ) return true;

		return false;
	}

	private void addAbsolutePathPattern( String sPattern ) {
		String sTrimmedPattern = trimmPrefix( sPattern );
		_absolutePathMatcher.addPattern( sTrimmedPattern );
	}

	/**
	 * Patterns with a "path:" prefix go to the absolute path matcher with the prefix removed. On
	 * Windows they are lowercased to match the lowercased paths compared in matchesAbsolutePath.
	 */
	private void addPattern( String sPattern ) {
		if( sPattern.startsWith( "path:" ) ) { //$NON-NLS-1$

			/**
			 * Convert to lower case, if it's window, to support case insensitivity
			 */
			if( SystemUtils.IS_OS_WINDOWS ) {
				sPattern = sPattern.toLowerCase();
			}
			addAbsolutePathPattern( sPattern );
		}
		else {
			_qualifiedNameMatcher.addPattern( sPattern );
		}
	}

	/**
	 * A missing or unreadable file adds nothing, because readLines returns an empty list.
	 */
	private void addPatternsFromFile( File file ) {

		List<String> loadPatternsFromFile = Matchers.readLines( file );
		for( String sPattern : loadPatternsFromFile ) {
			addPattern( sPattern );
		}

	}

	private boolean matchesAbsolutePath( IResource objectToMatch ) {
		// Backslashes become forward slashes so Windows paths compare against "/"-style patterns;
		// e.g. "C:\src\A.java" becomes "c:/src/a.java" on Windows.
		String sPath = objectToMatch.getResource().getPath().replace( "\\", "/" ); //$NON-NLS-1$ //$NON-NLS-2$
		if( SystemUtils.IS_OS_WINDOWS ) {
			sPath = sPath.toLowerCase();
		}
		return _absolutePathMatcher.matches( sPath );
	}

	private boolean matchesQualifiedName( IResource objectToMatch ) {
		// Only coverable types get qualified name matching; the cast on the next line relies on
		// this check.
		if( IFile.COVERABLE_FILES.contains( objectToMatch.getType() ) ) {
			return matchesQualifiedName( (IBaseJvmFile) objectToMatch );
		}

		return false;
	}

	private boolean matchesQualifiedName( IBaseJvmFile objectToMatch ) {
		// Dots become slashes so name patterns use the same form as paths; e.g. "com.x.A" becomes
		// "com/x/A".
		String sQualifiedName = objectToMatch.getQualifiedName().replace( '.', '/' );
		return _qualifiedNameMatcher.matches( sQualifiedName );
	}

	/**
	 * Callers must check the "path:" prefix first, or the leading characters of the pattern are
	 * cut off.
	 */
	private String trimmPrefix( String sPattern ) {
		return sPattern.substring( "path:".length() ); //$NON-NLS-1$
	}

	protected String getMessageElement() {
		return Messages.EXCLUDED_ELEMENT;
	}

}
