package com.ellelia.jtest.tia.ci.maven.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.maven.model.Build;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TIAExecutorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Without an accepted EULA the goal stops at its license check, before any analysis. */
	@Test
	public void stopsAtLicenseCheck() throws Exception {
		File root = tmp.newFolder("project");
		MavenProject project = new MavenProject();
		// A new MavenProject has no Build, so one is set before getBuild is called below.
		project.getModel().setBuild(new Build());
		project.getBuild().setDirectory(new File(root, "target").getPath());
		try {
			TIAExecutor.getInstance().runCBT(new File(root, "coverage.xml").getPath(), root.getPath(),
					new File(root, "report.xml").getPath(), project, tmp.newFolder("install"), new File[0]);
			// Getting here means runCBT returned normally instead of throwing.
			fail("analysis ran without a license");
		} catch (MojoExecutionException e) {
			// The message is compared exactly, so rewording the license check message breaks this
			// test.
			assertEquals("EULA is not accepted.", e.getMessage());
		}
	}
}
