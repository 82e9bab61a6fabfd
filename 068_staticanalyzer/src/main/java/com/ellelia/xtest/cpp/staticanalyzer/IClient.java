package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract for one contributor of rules and settings to a CWC static analysis run; every method
 * takes a non-null test configuration service context.
 */
interface IClient
{
   /**
    * Returns information if at least one rule will be executed
    * 
    * @param context The test configuration service context, never <code>null</code>
    * @return <code>true</code> if at least one rule of the client will be executed 
    */
   boolean anyRulesEnabled( ITestConfigurationServiceContext context );

   /**
    * Returns set of enabled rules ignoring license information.
    * 
    * @param context The test configuration service context, never <code>null</code>
    * @return set of enabled rules with predefined IDs, never <code>null</code>
    */
   Set<String> getEnabledRulesIgnoringLicense( ITestConfigurationServiceContext context );

   /**
    * Returns list of command line arguments representing rule settings that should be set globally for CWC executable. 
    * 
    * @param context The test configuration service context, never <code>null</code>
    * @return list of command line arguments representing rule settings, never <code>null</code>
    */
   List<String> getGlobalConfig( ITestConfigurationServiceContext context );

   /**
    * Returns set of files used by given client in incremental analysis.
    * 
    * @param context The test configuration service context, never <code>null</code>
    * @return set of files, never <code>null</code>
    */
   Set<File> getFilesForCacheValidation( ITestConfigurationServiceContext context );

   /**
    * Returns the map from rule ID to the file containing time identifier for given rule. 
    * It contains only rules, that need time identifer.
    * 
    * @param context The test configuration service context, never <code>null</code>
    * @return map from rule ID to file containing time identifier, never <code>null</code>
    */
   Map<String,File> getRuleIdToTimeIdentifier( ITestConfigurationServiceContext context );

   /**
    * Returns true if mapping of legacy rule IDs is handled by given client.
    * 
    * @param context The test configuration service context, never <code>null</code>
    * @param sRuleId ID of rule
    * @return <code>true</code> if mapping of legacy rule IDs is handled by given client, <code>false</code> otherwise.
    */
   boolean isRuleMappingHandled( ITestConfigurationServiceContext context, String sRuleId );
}
