package com.ellelia.xtest.cbt.ci.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;

import org.apache.maven.model.Build;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AffectedTestsMojoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The goal, on the plug-in's own runtime class path, routes its logging into the Maven log and
	 * then stops at its license check.
	 */
	@Test
	public void goalStopsAtLicenseCheck() throws Exception {
		File root = tmp.newFolder("project");
		MavenProject project = new MavenProject();
		// The pom file sets the base directory that execute reads; without it getBasedir is null.
		project.setFile(new File(root, "pom.xml"));
		project.getModel().setBuild(new Build());
		project.getBuild().setDirectory(new File(root, "target").getPath());
		// Maven injects these private fields, so the test sets them by reflection; settingsFiles
		// stays null.
		AffectedTestsMojo mojo = new AffectedTestsMojo();
		set(mojo, "coverageFile", new File(root, "coverage.xml"));
		set(mojo, "testFile", new File(root, "report.xml"));
		set(mojo, "jtestHome", tmp.newFolder("install"));
		set(mojo, "project", project);
		try {
			mojo.execute();
			fail("analysis ran without a license");
		} catch (MojoExecutionException e) {
			// The license failure must surface as this exact message, not as a later analysis
			// error.
			assertEquals("Unable to license change based testing analysis.", e.getMessage());
		}
	}

	private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
