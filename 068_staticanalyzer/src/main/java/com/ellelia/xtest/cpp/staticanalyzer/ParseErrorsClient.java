/*
 * Turns two test-configuration flags, PARSER-WARNING and PARSER-REMARK, into command-line
 * arguments for the analyzer. getGlobalConfig calls getRulesInfo, which builds an EnabledRulesInfo
 * once from the license, the properties and the rule mapping, and caches it in the instance. For
 * each enabled kind it emits an enable-all option, followed by the +/- options parsed from the
 * matching "-config" property. anyRulesEnabled is true exactly when that list is non-empty. The
 * client reports no enabled rule IDs, no cache files and no time identifiers, and handles no rule
 * mapping.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.cpp.util.license.URuleLicense;
import com.ellelia.xtest.cpp.util.options.CppOption;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ParseErrorsClient implements IClient
{
   @Override
   public boolean anyRulesEnabled( ITestConfigurationServiceContext context )
   {
      // True only if at least one parser kind is enabled, because getGlobalConfig adds at least
      // the enable-all option for each enabled kind.
      return !getGlobalConfig( context ).isEmpty();
   }

   @Override
   public Set<String> getEnabledRulesIgnoringLicense( ITestConfigurationServiceContext context )
   {
      // Each call returns a new empty set.
      return new HashSet<String>();
   }

   @Override
   public Map<String,File> getRuleIdToTimeIdentifier( ITestConfigurationServiceContext context )
   {
      return new HashMap<String,File>();
   }

   @Override
   public List<String> getGlobalConfig( ITestConfigurationServiceContext context )
   {
      List<String> result = new ArrayList<String>();
      EnabledRulesInfo rulesInfo = getRulesInfo( context );
      // Properties are read only when a kind is enabled; otherwise the result stays an empty list.
      if( rulesInfo.parseWarningsEnabled || rulesInfo.parseRemarksEnabled ) {
         Properties tcProperties = context.getTestConfiguration().getProperties();

         if( rulesInfo.parseWarningsEnabled ) {
            // The enable-all entry is added before the per-ID entries parsed from
            // PARSER-WARNING-config, so each kind's block starts with it.
            result.add( IStaticAnalyzerConsts.OPT_REPORT_PARSER_WARNING_CFG.getPsrcFormat( new String[]{ _ENABLE_ALL } ) );
            addErrorIdConfig( IStaticAnalyzerConsts.OPT_REPORT_PARSER_WARNING_CFG, tcProperties.getProperty( "PARSER-WARNING-config" ), result  );
         }
         if( rulesInfo.parseRemarksEnabled ) {
            result.add( IStaticAnalyzerConsts.OPT_REPORT_PARSER_REMARK_CFG.getPsrcFormat( new String[]{ _ENABLE_ALL } ) );
            addErrorIdConfig( IStaticAnalyzerConsts.OPT_REPORT_PARSER_REMARK_CFG, tcProperties.getProperty( "PARSER-REMARK-config" ), result ); 
         }
      }
      return result;
   }

   @Override
   public Set<File> getFilesForCacheValidation( ITestConfigurationServiceContext context )
   {
      return new HashSet<File>();
   }

   @Override
   public boolean isRuleMappingHandled( ITestConfigurationServiceContext context, String sRuleId )
   {
      return false;
   }

   private EnabledRulesInfo getRulesInfo( ITestConfigurationServiceContext context )
   {
      // Computed on the first call and reused afterwards; a later call with another context still
      // gets the first result.
      if( _rulesInfo == null ) {
         _rulesInfo = createRulesInfo( context ); 
      }
      return _rulesInfo;
   }

   private static EnabledRulesInfo createRulesInfo( ITestConfigurationServiceContext context )
   {
      IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Analyzers Profiler" )
            .getMeter( CodeRulesClient.class, "ParseErrorsClient.createRulesInfo" );
      meter.start();
      EnabledRulesInfo rulesInfo = new EnabledRulesInfo();
      // Without the Coding-Standards license both flags stay false, so getGlobalConfig returns an
      // empty list.
      if( !isLicenseEnabled( context ) ) {
         return rulesInfo;
      }
      Properties tcProperties = context.getTestConfiguration().getProperties();
      // a rule mapped from another rule is treated as enabled
      Map<String,Set<String>> ruleMapping = RulesMappingUtil.prepareRuleMapping( context );
      rulesInfo.parseWarningsEnabled = checkIfEnabled( context, "PARSER-WARNING", tcProperties, ruleMapping );
      rulesInfo.parseRemarksEnabled = checkIfEnabled( context, "PARSER-REMARK", tcProperties, ruleMapping );
      meter.stop();
      return rulesInfo;
   }

   private static boolean checkIfEnabled( ITestConfigurationServiceContext context, String sRuleId, 
         Properties tcProperties, Map<String,Set<String>> ruleMapping )
   {
      // A rule counts as enabled when its property is "true" in any case and it is licensed, or
      // when its ID is a key of the mapping regardless of property and license;
      // PARSER-REMARK=false with a mapping entry still gives true.
      return ( "true".equalsIgnoreCase( tcProperties.getProperty( sRuleId ) ) && URuleLicense.isRuleLicensed( context, sRuleId ) )
            || ( ruleMapping != null && ruleMapping.containsKey( sRuleId ) );
   }

   private static boolean isLicenseEnabled( IParasoftServiceContext context )
   {
      ILicenseService licenseService = ULicense.getLicenseService( context );
      // A missing license service counts as not licensed.
      if( licenseService == null ) { 
         return false; 
      }
      return licenseService.isEnabled( "Coding-Standards", "c++test" );
   }

   private static void addErrorIdConfig( CppOption option, String config, List<String> result )
   {
      if( option == null || config == null || result == null ) {
         return;
      }
      // The config is a ';'-separated list of groups, each a '+' or '-' followed by
      // comma-separated IDs; " +1,2 ; -3" yields two options, with arguments "+1,2" (in set order)
      // and "-3".
      for( String opt : config.trim().split( ";" ) ) {
         opt = opt.trim();
         if( opt.isEmpty() ) {
            continue;
         }
         char firstLetter = opt.charAt( 0 );
         // A group without a leading sign is logged and skipped, and the remaining groups are
         // still processed.
         if( firstLetter != '+' && firstLetter != '-' ) {
            Logger.getLogger().warn( "Invalid option syntax in " + config + ": expected '+' or '-' in " + opt );
            continue;
         }
         Set<String> idSet = new HashSet<String>();
         for( String id : opt.substring( 1 ).trim().split( "," ) ) {
            id = id.trim();
            if( !id.isEmpty() ) {
               idSet.add( id );
            }
         }
         // A sign with no IDs, such as "+" or "-,", adds no option.
         if( idSet.isEmpty() ) {
            continue;
         }
         // Duplicate IDs in one group collapse in the set, and the joined order follows HashSet
         // iteration rather than input order.
         result.add( option.getPsrcFormat( new String[]{ firstLetter + UString.join( ",", idSet ) } ) );
      }
   }
   
   /**
    * Snapshot of which parser kinds are enabled; both start false, so the unlicensed early return
    * leaves everything off.
    */
   private static class EnabledRulesInfo
   {
      boolean parseWarningsEnabled;
      boolean parseRemarksEnabled;
      
      EnabledRulesInfo() {
         parseWarningsEnabled = false;
         parseRemarksEnabled = false;
      }
   }
   
   private EnabledRulesInfo _rulesInfo = null;
   /**
    * Argument for the enable-all option of each enabled kind.
    */
   private static final String _ENABLE_ALL = "+*";
}
