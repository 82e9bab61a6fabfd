/*
 * Launches JUnit for a model element, with or without explicit launch settings, lets listeners
 * observe runs, reports whether it is configured, and can stop a run. A launch may throw
 * LaunchConfigurationException or TestAssistException.
 */
package com.ellelia.xtest.testassist.api.launching;

import com.ellelia.xtest.testassist.api.TestAssistException;
import com.ellelia.xtest.testassist.api.model.IModelElement;

public interface ITestAssistJUnitLauncher {

    public void addListener( IJUnitRunListener listener );

    public void removeListener( IJUnitRunListener listener );

    public boolean isConfigured();

    public void launchJUnit( IModelElement element ) throws LaunchConfigurationException, TestAssistException;

    public void launchJUnit( IModelElement element, ITestLaunchSettings launchSettings ) throws LaunchConfigurationException, TestAssistException;

    public void stop();

}
