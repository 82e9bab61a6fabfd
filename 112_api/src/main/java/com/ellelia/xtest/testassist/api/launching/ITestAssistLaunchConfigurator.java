/*
 * Service that supplies tracer runtime properties, prepares a working copy for a launch from test
 * launch settings, and decides from two configurations whether saving is needed.
 */
package com.ellelia.xtest.testassist.api.launching;

import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Properties;

public interface ITestAssistLaunchConfigurator extends IParasoftService {

    public Properties getTracerRuntimeSettings();

    public void setupUTALaunch( ITestAssistLaunchConfigurationWorkingCopy config,
                                ITestLaunchSettings launchSettings );

    public boolean needsSaving( ITestAssistLaunchConfiguration first, ITestAssistLaunchConfiguration second );

}
