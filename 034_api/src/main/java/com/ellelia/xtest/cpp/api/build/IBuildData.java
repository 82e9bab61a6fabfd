package com.ellelia.xtest.cpp.api.build;

import java.io.File;

/**
 * Data necessary to perform and analyze the build of a single resource.
 */
public interface IBuildData {
    /**
     * Returns the full build command (compiler command) for the resource.
     */
    String[] getBuildCommand();
    
    /**
     * Returns the path of the folder in which the build is performed.
     */
    File getWorkingDir();
    
    /**
     * Returns the environment that should be used when building the resource and when performing
     * all-inclusive analysis.
     */
    String[] getEnvironment();
    
    /**
     * Returns the ID of the compiler.
     */
    String getCompilerID();
}
