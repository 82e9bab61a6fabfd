/*
 * Plugs coverage analysis into the analyzer framework: isEnabled decides from settings whether it
 * runs, and attachAnalyzer checks the license and, given a coverage service, hands scope, console
 * and context to a CoverageResultsIterable that yields the results. Identity and version data come
 * from the shared COVERAGE_ANALYZER_INFO constant.
 */
package com.ellelia.xtest.cpp.coverageanalyzer;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.cpp.coverageanalyzer.metrics.StaticDecisionCoverageProcessor;
import com.ellelia.xtest.cpp.coverageanalyzer.metrics.StaticLineCoverageProcessor;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.cpp.util.tool.VersionUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

public class DefaultCoverageAnalyzer implements IAnalyzerService, IParasoftLicensedService{
  
  private static final String _ENABLED_KEY = "cpptest.analyzer.coverage.enabled";
  
  /**
   * All three checks run even after one fails, so each failing reason is logged. The analyzer is
   * enabled only when the local setting is "true", the test configuration sets this key or
   * cpptest.coverage.enabled to "true", and at least one static coverage processor is on.
   */
  @Override
  public boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
    boolean bEnabled = true;
    
    // The comparison ignores case, so "TRUE" also passes, and a missing property fails the check.
    if(!"true".equalsIgnoreCase( context.getPreferences().getProperty( _ENABLED_KEY ))){
      Logger.getLogger().info("CoverageAnalyzer disabled in localsettings (" + _ENABLED_KEY + "=true to enable)");
      bEnabled = false;
    }
    
    if(!"true".equalsIgnoreCase( context.getTestConfiguration().getProperties().getProperty( _ENABLED_KEY )) && 
       !"true".equalsIgnoreCase( context.getTestConfiguration().getProperties().getProperty( "cpptest.coverage.enabled" ))){
      Logger.getLogger().info("CoverageAnalyzer disabled in test config (" + _ENABLED_KEY + "=true to enable)");
      bEnabled = false;
    }
    
    if(!StaticDecisionCoverageProcessor.isEnabled( context ) && !StaticLineCoverageProcessor.isEnabled( context )){
      Logger.getLogger().info("All coverage processors disabled in localsettings. Enable at least one processor to enable coverage.");
      bEnabled = false;
    }
    
    return bEnabled;
  }
  
  @Override
  public IAnalyzerInfo getAnalyzerInfo() {
    return COVERAGE_ANALYZER_INFO;
  }
  
  /**
   * Returns null, not an empty iterable, when the license check fails or no coverage service
   * factory is registered.
   */
  @Override
  public Iterable<IResult> attachAnalyzer( Iterable<ITestableInput>  scope, IResultsServiceContext context, IProgressMonitor progress ) {
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    if(!isLicenseEnabled(context)){
      console.writeln( Messages.getFormatted( Messages.NOT_LICENSED, getAnalyzerInfo().getName() ), MessageSeverity.HIGH );
      return null;
    }
    console.writeln( Messages.ATTACHING_COVERAGE_ANALYZER );
    ICoverageService.Factory covFactory = ServiceUtil.getService( ICoverageService.Factory.class );
    if(covFactory!=null){
      ICoverageService covService = covFactory.getService( context );
      return new CoverageResultsIterable( covService, scope, console, context );
    }
    return null;
  }
  
  /**
   * False when no license service can be obtained; otherwise the license service decides for the
   * "Coverage" feature.
   */
  public boolean isLicenseEnabled( IParasoftServiceContext context ){
    ILicenseService licenseService = ULicense.getLicenseService( context );
    if(licenseService==null){
      return false;
    }
    return licenseService.isEnabled( "Coverage", "c++test" ); 
  }
  
  /**
   * Fixed identity of the analyzer: the short name repeats the display name, the message is always
   * null and the version is read from the bundle that holds this class.
   */
  final static IAnalyzerInfo COVERAGE_ANALYZER_INFO = new IAnalyzerInfo() {
    @Override
    public String getId() {
      return "com.ellelia.xtest.cpp.analyzer.coverage";
    }
    @Override
    public String getName() {
      return Messages.ANALYZER_NAME;
    }
    @Override
    public String getMessage() {
      return null;
    }
    @Override
    public String getVersion() {
      return VersionUtil.getBundleVersion( DefaultCoverageAnalyzer.class );
    }
    @Override
    public String getShortName() {
      return getName();
    }
    @Override
    public String[] getAnalysisTypes() {
      // A new array is built on each call, so callers cannot change the shared value.
      return new String[]{ "execution" };
    }
  };

}
