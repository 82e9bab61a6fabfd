/*
 * .NET target framework identifier strings, shared as interface constants.
 */
package com.ellelia.xtest.flowanalysis.api;

public interface IDotNetFrameworkNames
{
  String NET_FRAMEWORK = ".NETFramework";
  String NET_CORE_APP = ".NETCoreApp";
  String NET_STANDARD = ".NETStandard";
 
}
