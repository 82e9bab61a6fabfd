/*
 * Turns desktop unit-testing log files into results for the result service, after a license check.
 * isEnabled decides whether the analyzer runs at all, from a local preference and a test
 * configuration property. attachAnalyzer walks the scope, reads each existing log of a desktop
 * scope element with DesktopUnitTestingLogReader, and then appends one statistics entry carrying
 * the elapsed read time. The shared static _ANALYZER_INFO supplies the id and message for that
 * entry and answers getAnalyzerInfo.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut.analyzer;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.analyzers.api.IAnalyzerStatisticsResult;
import com.ellelia.xtest.analyzers.api.IExecutionAnalyzerInfo;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.integration.desktop.ut.scope.DesktopUnitTestingScopeElement;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.cpp.util.tool.VersionUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class DesktopUnitTestingAnalyzer implements IAnalyzerService, IParasoftLicensedService {

  public static final String ENABLED_KEY = "cpptest.analyzer.desktop.ut.enabled";

  @Override
  public boolean isLicenseEnabled(IParasoftServiceContext context) {
    ILicenseService licenseService = ULicense.getLicenseService( context );
    // A missing license service counts as unlicensed instead of failing.
    if( licenseService == null ) {
      return false;
    }

    return licenseService.isEnabled( "Unit-Testing", "c++test" );
  }

  @Override
  public Iterable<IResult> attachAnalyzer( Iterable<ITestableInput> scope,
                                           IResultsServiceContext context,
                                           IProgressMonitor monitor ) {

    // When unlicensed, the console gets a HIGH severity line naming the analyzer and the method
    // returns null, not an empty list, so callers must handle null.
    if( !isLicenseEnabled(context) ) {
      IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
      console.writeln( Messages.getFormatted( Messages.DesktopAnalyzer_NOT_LICENSED,
                                              new Object[] { getAnalyzerInfo().getName() } ), MessageSeverity.HIGH );
      return null;
    }

    IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Analyzers Profiler" ).getMeter( DesktopUnitTestingAnalyzer.class, "DesktopAnalyzer.attachAnalyzer" );
    meter.start();

    com.ellelia.xtest.cpp.integration.desktop.ut.scope.Logger.getLogger().info( "Starting DesktopUnitTestingAnalyzer..." ); 
    
    Collection<IResult> results = new ArrayList<IResult>();    
    // This wall-clock time covers only the loop over the scope and is what the statistics entry
    // reports, separately from the profiler meter.
    long startTime = System.currentTimeMillis();
    for( ITestableInput input : scope ) {
      // Inputs of any other type are skipped without a message.
      if( input instanceof DesktopUnitTestingScopeElement ) {
        File inputFile = ((DesktopUnitTestingScopeElement) input).getFileLocation();
        // A log file that does not exist yields no results and no error.
        if( inputFile.exists() ) {
          DesktopUnitTestingLogReader logReader = new DesktopUnitTestingLogReader(inputFile);
          results.addAll( logReader.readResults( context ) );
        }
      }
    }
    // analysisTime is never reassigned, which lets the anonymous statistics result below capture
    // it.
    long analysisTime = System.currentTimeMillis() - startTime;

    com.ellelia.xtest.cpp.integration.desktop.ut.scope.Logger.getLogger().info( "DesktopUnitTestingAnalyzer finished [" + analysisTime + " ms]" );

    // Add analysis time:
    ((Collection) results).add( new IAnalyzerStatisticsResult() {
      @Override
      public String getMessage() {
        // Message and id come from the shared analyzer info, so this entry's message is null as
        // well.
        return _ANALYZER_INFO.getMessage();
      }

      @Override
      public long getTime() {
        return analysisTime;
      }

      @Override
      public String getId() {
        return _ANALYZER_INFO.getId();
      }

      @Override
      public String getAnalysisType() {
        // Matches the single type listed by getAnalysisTypes of the analyzer info.
        return "execution";
      }
    } );
    
    meter.stop();
    return results;
  }

  @Override
  public IAnalyzerInfo getAnalyzerInfo() {
    return _ANALYZER_INFO;
  }

  @Override
  public boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
    boolean bEnabled = true;
    // A missing property gives null, and equalsIgnoreCase(null) is false, so the analyzer stays
    // off unless the key is set to true in any letter case.
    if( !"true".equalsIgnoreCase( context.getPreferences().getProperty( ENABLED_KEY ) ) ) {
      com.ellelia.xtest.cpp.integration.desktop.ut.scope.Logger.getLogger().info( "DesktopUnitTestingAnalyzer disabled in localsettings (" + ENABLED_KEY + "=true to enable)" );
      bEnabled = false;
    }
    // Both checks always run, so both log lines can appear; the result is true only when both
    // properties are true.
    if( !"true".equalsIgnoreCase( context.getTestConfiguration().getProperties().getProperty( "cpptest.unittesting.enabled" ) ) ) {
      com.ellelia.xtest.cpp.integration.desktop.ut.scope.Logger.getLogger().info( "DesktopUnitTestingAnalyzer disabled in test config (" + ENABLED_KEY + "=true to enable)" );
      bEnabled = false;
    }
    return bEnabled;
  }

  /**
   * Holds no state and is shared by every analyzer instance.
   */
  private static final IExecutionAnalyzerInfo _ANALYZER_INFO = new IExecutionAnalyzerInfo() {
    @Override
    public String getMessage() {
      return null;
    }

    @Override
    public String getVersion() {
      // Looked up from the bundle containing this class on each call.
      return VersionUtil.getBundleVersion( DesktopUnitTestingAnalyzer.class );
    }

    @Override
    public String getName() {
      return Messages.DesktopAnalyzer_NAME;
    }

    @Override
    public String getId() {
      return IDesktopUnitTestingAnalyzerConstants.ANALYZER_ID;
    }

    @Override
    public String getShortName() {
      return getName();
    }

    @Override
    public String[] getAnalysisTypes() {
      return new String[] { "execution" };
    }

    @Override
    public String getExecutionType() {
      return "UT";
    }

  };

}
