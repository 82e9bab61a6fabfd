/*
 * Flags read by launches: forced build, UTA, coverage, and forcing JUnit4.
 */
package com.ellelia.xtest.testassist.api.launching;

public interface ITestLaunchSettings {

    public boolean isForceBuildEnabled();

    public boolean isUTAEnabled();

    public boolean isCoverageEnabled();

    public boolean forceJUnit4();
}
