package com.ellelia.xtest.cbt.ci.maven;

import com.ellelia.jtest.osgi.license.wrapper.client.ILicenseClient;
import com.ellelia.jtest.osgi.license.wrapper.client.LicenseClientFactory;
import com.ellelia.jtest.osgi.license.wrapper.client.ServiceAccessException;
import com.ellelia.jtest.osgi.license.wrapper.engine.EngineException;
import com.ellelia.jtest.osgi.license.wrapper.engine.IEngine;
import com.ellelia.jtest.osgi.license.wrapper.engine.JtestCBTEngineFactory;
import com.ellelia.jtest.osgi.license.wrapper.preferences.JtestPreferences;
import com.ellelia.xtest.cbt.ci.core.CBTContext;
import com.ellelia.xtest.cbt.ci.core.CBTController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.xml.sax.SAXException;

/**
 * Singleton running the change based testing analysis; it keeps the analysis
 * context and the license state between the executions of the goal.
 */
public class CBTExecutor {

	/**
	 * State of execution
	 */
	private CBTContext cbtContext;

	private CBTController cbtController;

	/**
	 * Set only after a successful license check. It is reset by clearContext, so the license is
	 * checked once per singleton lifetime.
	 */
	private boolean licenseChecked = false;
	
	private CBTExecutor() { // use getInstance()
	}

	/**
	 * Holder idiom: the JVM creates the instance lazily and thread-safely on the first getInstance
	 * call.
	 */
	private static class LazyHolder {
		static final CBTExecutor INSTANCE = new CBTExecutor();
	}

	public static CBTExecutor getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Creates a new change based testing context.
	 * @param coverageFile
	 * @param rootDir
	 * @param sTestFile
	 * @param runFailing
	 * @param runModified
	 * @return the new context
	 * @see AffectedTestsMojo#execute()
	 */
	private CBTContext createContext(String coverageFile, String rootDir, String sTestFile, boolean runFailing, boolean runModified) {
		CBTContext context = new CBTContext(coverageFile, rootDir, sTestFile, runFailing, runModified);
		return context;		
	}

	/**
	 * Drops the context, the controller and the license state, so the next runCBT starts from
	 * scratch and checks the license again.
	 */
	protected synchronized void clearContext() {
		cbtContext  = null;
		cbtController = null;
		licenseChecked = false;
	}

	/**
	 * Runs the CBT analysis.
	 * When there is no context yet, a new one is created; otherwise only its root is updated.
	 * @param coverageFile
	 * @param rootDir
	 * @param sTestFile
	 * @see AffectedTestsMojo#execute()
	 */
	protected synchronized CBTContext runCBT(String coverageFile,String rootDir, String sTestFile, boolean runFailingTests, boolean runModifiedTests, MavenProject project, File jtestHome, List<File> settingsFiles) throws MojoExecutionException {
		// Only rootDir from later calls takes effect; their coverage file, test file and run flags
		// are ignored while a context exists.
		if(cbtContext  == null) {
			cbtContext  = createContext(coverageFile, rootDir,sTestFile, runFailingTests, runModifiedTests); // creates new context
		} else { // sets only new root
			cbtContext .setFilePath(rootDir);
		}
		runAnalysis(cbtContext, project, jtestHome, settingsFiles);
		return cbtContext;
	}

	/**
	 * Checks the license once and runs the analysis on the given context.
	 * @param context
	 * @see AffectedTestsMojo#execute()
	 * @throws MojoExecutionException 
	 * @see #createContext(String, String, String, boolean, boolean)
	 */
	private void runAnalysis(CBTContext context, MavenProject project, File jtestHome, List<File> settingsFiles) throws MojoExecutionException {
		if(!licenseChecked) {
			// checking CBT license
			Collection<Path> settingsPaths=  new ArrayList<>();
			// Explicit settings files take precedence; the Jtest installation is searched only
			// when none are given.
			if(settingsFiles != null) {
				for(File sf: settingsFiles) {
					settingsPaths.add(sf.toPath());
				}
			}
			if(settingsPaths.isEmpty()) {
				settingsPaths.addAll(new JtestPreferences().resolveSettingsFiles(jtestHome.toPath()));
			}
			Path buildPath = Paths.get(project.getBuild().getDirectory());
			// The engine is closed as soon as the check finishes, whatever the result. It is not
			// kept for the analysis itself.
			try (IEngine cbtEngine = JtestCBTEngineFactory.createEngine(jtestHome.toPath(), buildPath)) {
				ILicenseClient licCli = LicenseClientFactory.createClient(cbtEngine, buildPath, settingsPaths);
				if (licCli.checkLicense()) {
					licenseChecked = true;
				} else {
					throw new MojoExecutionException("Not licensed for change based testing analysis.");
				}
			} catch (EngineException | ServiceAccessException | IOException e) {
				throw new MojoExecutionException("Unable to license change based testing analysis.", e);
			}
		}
		try{
			// The controller is created once and bound to the first context. clearContext is the
			// only thing that replaces it, and it replaces both together.
			if(this.cbtController == null) {
				this.cbtController = new CBTController(context);
			}
			this.cbtController.runAnalysis();
		}
		catch (ParserConfigurationException e){
			throw new MojoExecutionException("Change based testing analysis failed.", e);
		}
		catch (SAXException e){
			throw new MojoExecutionException("Change based testing analysis failed.", e);
		}
		catch (IOException e){
			String coverageFilePath = context.getCoverageFilePath();
			// The path is shown both as configured and as resolved against the working directory,
			// to make a wrong relative path easy to spot.
			throw new MojoExecutionException("Change based testing analysis failed.\n Coverage File : "+ Paths.get(coverageFilePath)
			+ "\n Absolute Path : "+ Paths.get(coverageFilePath).toAbsolutePath().toString(),e);
		}
	}
}
