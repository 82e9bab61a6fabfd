/*
 * Runs the test impact analysis for the service, one call at a time, through a single instance per
 * loaded class. runCBT records the report paths and hands off to runAnalysis. runAnalysis checks
 * the license once, then runs a TIAController that it builds on first use and keeps. clearContext
 * drops both the controller and the license flag, so the next call repeats both steps.
 */
package com.ellelia.jtest.tia.ci.maven.internal;

import com.ellelia.jtest.tiacmd.controller.TIAController;
import com.ellelia.jtest.tiacmd.dto.IProcessedDTO;
import com.ellelia.jtest.tiacmd.license.ILicenseClient;
import com.ellelia.jtest.tiacmd.license.JtestPreferencesUtil;
import com.ellelia.jtest.tiacmd.license.LicenseClientFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.xml.sax.SAXException;

class TIAExecutor {

	private TIAController _TIAController;
	private boolean _bLicenseChecked = false;

	private String _sCoverageFile = null;
	private String _sRootDir = null;
	private String _sTestFile = null;

	private TIAExecutor() {
	}

	/**
	 * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
	 * initialization makes that thread-safe without explicit locking.
	 */
	private static class LazyHolder {
		static final TIAExecutor INSTANCE = new TIAExecutor();
	}

	static TIAExecutor getInstance() {
		return LazyHolder.INSTANCE;
	}

	protected synchronized void clearContext() {
		this._TIAController = null;
		this._bLicenseChecked = false;
	}

	protected synchronized IProcessedDTO runCBT(String sCoverageFile, String sRootDir, String sTestFile,
												MavenProject project, File jtestHome, File[] settingsFiles) throws MojoExecutionException {
		// The stored paths are read only when a controller is built, so once one exists they have
		// no effect until clearContext runs.
		_sCoverageFile = sCoverageFile;
		_sRootDir = sRootDir;
		_sTestFile = sTestFile;
		return runAnalysis(project, jtestHome, settingsFiles);
	}

	private IProcessedDTO runAnalysis(MavenProject project, File jtestHome, File[] settingsFiles) throws MojoExecutionException {
		// Settings passed in come first, followed by those found under jtestHome. The EULA must be
		// accepted and test impact analysis enabled; otherwise the build stops and the flag stays
		// false, so the check repeats on the next call.
		if (!_bLicenseChecked) {
			Collection<Path> settingsPaths = new ArrayList<Path>();
			for (File settingsFile: settingsFiles) {
				settingsPaths.add(settingsFile.toPath());
			}
			settingsPaths.addAll(JtestPreferencesUtil.resolveSettingsFiles(jtestHome.toPath()));
			
			Path buildPath = Paths.get(project.getBuild().getDirectory());
			try {
				ILicenseClient licenseClient = LicenseClientFactory.createClient(jtestHome.toPath(), buildPath, settingsPaths);
				if(!licenseClient.isEulaAccepted()) {
					throw new MojoExecutionException("EULA is not accepted.");
				}
				_bLicenseChecked = licenseClient.isCBTEnabled();
				if(!_bLicenseChecked) {
					throw new MojoExecutionException("Not licensed for test impact analysis.");
				}
			} catch (IOException exc) {
				throw new MojoExecutionException("Unable to license test impact analysis.", exc);
			}
		}

		IProcessedDTO resultDTO = null;
		try {
			if(this._TIAController == null) {
				this._TIAController = new TIAController(_sRootDir, _sCoverageFile, _sTestFile);
			}

			resultDTO = this._TIAController.runAnalysis();

			return resultDTO;

		}catch(ParserConfigurationException e){
			throw new MojoExecutionException("Test impact analysis failed.", e);
		}catch(SAXException e){
			throw new MojoExecutionException("Test impact analysis failed.", e);
		}catch(FileNotFoundException e){
			throw new MojoExecutionException("Test impact analysis failed. No such file or directory!", e);
		}catch(IOException e){
			throw new MojoExecutionException("Test impact analysis failed.", e);
		}
	}
}
