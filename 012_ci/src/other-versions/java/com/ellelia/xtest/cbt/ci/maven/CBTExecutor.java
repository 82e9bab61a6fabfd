/*
 * Process-wide singleton that holds one CBTContext, one CBTController and a license flag across
 * mojo executions. runCBT creates the context on the first call and on later calls only updates
 * its root path, then runs the analysis through runAnalysis. runAnalysis checks the license once,
 * creates the controller once, and wraps analysis failures in MojoExecutionException. clearContext
 * drops all three so the next call starts fresh; the synchronized methods serialize concurrent
 * module builds.
 */
package com.ellelia.xtest.cbt.ci.maven;

import com.ellelia.xtest.cbt.ci.core.CBTContext;
import com.ellelia.xtest.cbt.ci.core.CBTController;
import com.ellelia.xtest.cbt.license.Engine;
import com.ellelia.xtest.cbt.license.EngineException;
import com.ellelia.xtest.cbt.license.JtestEngineFactory;
import com.ellelia.xtest.cbt.license.osgi.LicenseClient;
import com.ellelia.xtest.cbt.license.osgi.LicenseClientFactory;
import com.ellelia.xtest.cbt.license.osgi.ServiceAccessException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.xml.sax.SAXException;

public class CBTExecutor {
	
	private CBTContext cbtContext;
	
	private CBTController cbtController;
	
	private boolean licenseChecked = false;
	
	private CBTExecutor() {
		
	}
	
	/**
	 * Holder-class idiom: the JVM creates INSTANCE when getInstance first touches LazyHolder, and
	 * class-initialization rules make that creation happen once across threads.
	 */
	private static class LazyHolder {
		static final CBTExecutor INSTANCE = new CBTExecutor();
	}
	
	public static CBTExecutor getInstance() {
		return LazyHolder.INSTANCE;
	}
	
	private CBTContext createContext(String sCoverageFile, String sRootDir, String sTestFile, boolean runFailingTests, boolean runModifiedTests) {
		return new CBTContext(sCoverageFile, sRootDir, sTestFile, runFailingTests, runModifiedTests);
	}
	
	/**
	 * After this, the next runCBT builds a new context and controller and repeats the license
	 * check.
	 */
	protected synchronized void clearContext() {
		cbtContext = null;
		cbtController = null;
		licenseChecked = false;
	}
	
	/**
	 * On every call after the first, the coverage file, test file and both flags passed in are
	 * ignored and the stored context is reused.
	 */
	protected synchronized CBTContext runCBT(String sCoverageFile, String sRootDir, String sTestFile, boolean runFailingTests, boolean runModifiedTests, MavenProject project, File jtestHome, List<File> settingsFiles) throws MojoExecutionException {
		if(cbtContext==null) {
			cbtContext = createContext(sCoverageFile, sRootDir, sTestFile, runFailingTests, runModifiedTests);
		} else {
			cbtContext.setFilePath(sRootDir);
		}
		runAnalysis(cbtContext, project, jtestHome, settingsFiles);
		return cbtContext;
	}
	
	private void runAnalysis(final CBTContext context, final MavenProject project, final File jtestHome, List<File> settingsFiles) throws MojoExecutionException {

        if(!licenseChecked) {
            // A null settings list gives an empty path array rather than an error.
            Path[] settingsPaths = new Path[settingsFiles == null ? 0 : settingsFiles.size()]; 
            for(int index = 0; index < settingsPaths.length; index++) {
                settingsPaths[index] = settingsFiles.get(index).toPath();
            }
            Path buildPath = Paths.get(project.getBuild().getDirectory());
            JtestEngineFactory engineFactory = new JtestEngineFactory();
            // try-with-resources closes the engine once the check ends, whether or not it
            // succeeds.
            try(Engine engine = engineFactory.createEngine(jtestHome.toPath(), buildPath)) {
                LicenseClientFactory licCliFactory = engine.getLicenseClientFactory();
                LicenseClient licCli = licCliFactory.createClient(buildPath, settingsPaths);
                // The MojoExecutionException thrown here leaves the try unchanged, since the catch
                // lists only engine, service-access and I/O exceptions; licenseChecked stays
                // false, so the next call checks again.
                if(!licCli.checkLicense()) {
                   throw new MojoExecutionException("Not licensed for change based testing analysis.");
                }
                licenseChecked = true;
            } catch (EngineException | ServiceAccessException | IOException e) {
                throw new MojoExecutionException("Unable to license change based testing analysis.", e);
            }
        }
        
		try {
			// The controller is bound to the context passed on its first creation; that is the
			// stored cbtContext until clearContext runs.
			if(cbtController==null) {
				cbtController = new CBTController(context);
			}
			cbtController.runAnalysis();
		} catch (ParserConfigurationException e) {
			throw new MojoExecutionException("Change based testing analysis failed.", e);
		} catch (SAXException e) {
			throw new MojoExecutionException("Change based testing analysis failed.", e);
		} catch (IOException e) {
			// report the coverage file path both as given and absolute
			String coverageFilePath = context.getCoverageFilePath();
			throw new MojoExecutionException("Change based testing analysis failed.\n"+
							" Coverage File : "+Paths.get(coverageFilePath)+"\n"+
							" Absolute Path : "+Paths.get(coverageFilePath).toAbsolutePath().toString(), e);
		}
	}
}
