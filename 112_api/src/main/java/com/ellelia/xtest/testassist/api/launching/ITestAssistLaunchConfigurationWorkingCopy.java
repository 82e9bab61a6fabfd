/*
 * Editable form of a launch configuration that sets or removes attributes of string, list, boolean
 * or map type and picks a preferred launch delegate for a set of modes. doSave returns a
 * configuration and may throw LaunchConfigurationException.
 */
package com.ellelia.xtest.testassist.api.launching;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ITestAssistLaunchConfigurationWorkingCopy extends ITestAssistLaunchConfiguration {

    public ITestAssistLaunchConfiguration doSave() throws LaunchConfigurationException;

    public void setPreferredLaunchDelegate( Set<String> modes, String delegateId );

    public void setAttribute( String attributeName, String attributeValue );

    public void setAttribute( String attributeName, List<String> attributeValue );

    public void setAttribute( String attributeName, boolean attributeValue );

    public void setAttribute( String attributeName, Map<String, String> attributeValue );

    public void removeAttribute( String attributeName );
}
