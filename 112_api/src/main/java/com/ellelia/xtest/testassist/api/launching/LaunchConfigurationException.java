/*
 * Checked exception that only wraps another exception as its cause.
 */
package com.ellelia.xtest.testassist.api.launching;

public class LaunchConfigurationException extends Exception {

    public LaunchConfigurationException( Exception reason ) {
        super( reason );
    }

}
