/*
 * Read-only launch configuration: string and list attributes are fetched by name with a
 * caller-supplied default, an editable working copy can be obtained, and two configurations can be
 * compared by contents.
 */
package com.ellelia.xtest.testassist.api.launching;

import java.util.List;

public interface ITestAssistLaunchConfiguration {

    public ITestAssistLaunchConfigurationWorkingCopy getWorkingCopy() throws LaunchConfigurationException;

    public String getAttribute( String attributeName, String defaultValue ) throws LaunchConfigurationException;

    public List<String> getAttribute( String attributeName, List<String> defaultValue ) throws LaunchConfigurationException;

    public boolean contentsEqual( ITestAssistLaunchConfiguration other );

}
