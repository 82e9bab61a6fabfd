/*
 * Builds report text for a method and a source location: a method signature chosen by the method's
 * language dialect, a file path made relative to a configured root and shared through a global
 * string pool, and a start line. Null locations give "unknown" or -1 instead of failing.
 */
package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.util.UJavaModelMethod;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UPrecondition
{
	public static String getSignature( IModelMethod beginingMethod )
	{
		String dialectId = beginingMethod.getLanguageDialect().getId();
		String signature;
		// Only the ids "cpp", "java" and "dotnet" get a real signature; any other dialect id
		// yields "unknown".
		switch( dialectId )
		{
			case "cpp":
				signature = beginingMethod.getSignature();
				break;
			case "java":
				signature = UJavaModelMethod.calculateIdentifier( beginingMethod, false );
				break;
			case "dotnet":
				signature = beginingMethod.getIdentifier();
				break;
			default:
				signature = "unknown";
				break;
		}
		return( signature );
	}

	public static String getFilePath( SourceLocation sourceLocation )
	{
		if( sourceLocation == null )
		{
			return( "unknown" );
		}
		File file = sourceLocation.getFile();
		return getFilePath( file );
	}

	/**
	 * Unlike the SourceLocation overload, this one does not check file for null.
	 */
	public static String getFilePath( File file )
	{
		String sFilePath = file.getAbsolutePath();

		String sRelativePathRoot = FAGlobalProperties.INSTANCE.getUtaRelativePathRootDir();

		// make the path relative to the configured root directory, if any
		if( sRelativePathRoot != null )
		{
			Path rootPath = Paths.get( sRelativePathRoot );
			Path absolutePath = Paths.get( sFilePath );
			// For example, root /work and file /work/src/A.java give src/A.java; a file outside
			// the root gets leading ".." segments.
			Path relativePath = rootPath.relativize( absolutePath );
			sFilePath = relativePath.toString();
		}

		// share the path string through the global string pool
		return GlobalObjectPools.INSTANCE.strings().get( sFilePath );
	}

	public static int getLine( SourceLocation sourceLocation )
	{
		if( sourceLocation == null )
		{
			return( -1 );
		}
		// Callers read -1 as "no location".
		return sourceLocation.getStartLine();
	}
}
