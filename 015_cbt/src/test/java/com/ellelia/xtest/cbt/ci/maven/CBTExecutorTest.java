package com.ellelia.xtest.cbt.ci.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.maven.model.Build;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CBTExecutorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Without a licensed installation the goal stops at its license check, before any analysis. */
	@Test
	public void stopsAtLicenseCheck() throws Exception {
		File root = tmp.newFolder("project");
		MavenProject project = new MavenProject();
		project.getModel().setBuild(new Build());
		project.getBuild().setDirectory(new File(root, "target").getPath());
		try {
			// The empty install folder and null settings give no license; the coverage and report
			// files never exist, since the check comes first.
			CBTExecutor.getInstance().runCBT(new File(root, "coverage.xml").getPath(), root.getPath(),
					new File(root, "report.xml").getPath(), false, true, project, tmp.newFolder("install"), null);
			fail("analysis ran without a license");
		} catch (MojoExecutionException e) {
			assertEquals("Unable to license change based testing analysis.", e.getMessage());
		}
	}
}
