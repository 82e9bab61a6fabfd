/*
 * Single-method contract through which the mojo asks the shared service for include and exclude
 * patterns; the lambda fallback in TIAExecutorService also implements it.
 */
package com.ellelia.jtest.tia.ci.maven.internal;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

interface ITIAExecutorService {
    Object[] callGetIncludesExcludes(String sCoverageFile, String sRootDir, String sTestFile,
									 MavenProject project, File jtestHome, File[] settingsList,
									 boolean runModifiedTests, boolean runFailedTests, boolean testExists) throws MojoExecutionException;
}
