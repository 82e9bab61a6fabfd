/*
 * Static helpers that derive identifying values from methods and source locations: a signature
 * that depends on the language dialect, a file path made relative to a configured root, a start
 * line, and a check that an output target is configured.
 */
package com.ellelia.xtest.flowanalysis.precondition.utils;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.common.Logger;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.util.UJavaModelMethod;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UPrecondition {

	public static String getSignature(IModelMethod beginingMethod) {
		// Each dialect id takes its identifier from a different method. An id other than cpp, java
		// or dotnet returns the literal "unknown" instead of failing.
		switch (beginingMethod.getLanguageDialect().getId()) {
            case "cpp":
                 return beginingMethod.getSignature();
            case "java":
            	return UJavaModelMethod.calculateIdentifier(beginingMethod, false);
            case "dotnet":
            	return beginingMethod.getIdentifier();
            default:
                return "unknown";
        }
	}
	
	public static String getFilePath(SourceLocation sourceLocation) {
		// A null location gives "unknown" here and -1 in getLine, so callers get placeholder
		// values instead of a NullPointerException.
		if (sourceLocation == null) {
			return "unknown";
		}
		return getFilePath(sourceLocation.getFile());
	}

	public static String getFilePath(File file) {
		String sFilePath = file.getAbsolutePath();	
		String sRelativePathRoot = FAGlobalProperties.INSTANCE.getUtaRelativePathRootDir();
		// When a root is set, for example root /work and file /work/src/A.java, the result is
		// src/A.java. When no root is set, the absolute path is kept.
		if(sRelativePathRoot != null) {
			Path rootPath = Paths.get(sRelativePathRoot);
			Path absolutePath = Paths.get(sFilePath);
			Path relativePath = rootPath.relativize(absolutePath);
			sFilePath = relativePath.toString();
        }		

		return GlobalObjectPools.INSTANCE.strings().get(sFilePath);
	}

	public static int getLine(SourceLocation sourceLocation) {
		if (sourceLocation == null) {
			return -1;
		}
		return sourceLocation.getStartLine();
	}
	
	public static boolean outputIsDefined()
	{
		// An error is logged and false returned only when both the output file and the output
		// directory are unset. Either one set on its own is enough to return true.
		if
		(
			(FAGlobalProperties.INSTANCE.getUtaOutputFile() == null)
			&&
			(FAGlobalProperties.INSTANCE.getUtaOutputDir() == null)
		)
		{
            Logger.INSTANCE.error("Cannot write output json files. flowanalysis.uta.output.file and flowanalysis.uta.output.dir are set to null.");
            
            return false;
		}
		
		return true;
	}
}
