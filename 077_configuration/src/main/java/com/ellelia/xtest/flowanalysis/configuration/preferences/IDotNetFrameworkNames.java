/*
 * Framework-family identifier strings, held as implicitly public static final constants.
 */
package com.ellelia.xtest.flowanalysis.configuration.preferences;

public interface IDotNetFrameworkNames {
    public static final String NET_FRAMEWORK = ".NETFramework";
    public static final String NET_CORE_APP = ".NETCoreApp";
    public static final String NET_STANDARD = ".NETStandard";
}
