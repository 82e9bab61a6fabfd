package com.ellelia.xtest.cpp.integration.unittesting.analyzer;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.analyzers.api.IAnalyzerStatisticsResult;
import com.ellelia.xtest.analyzers.api.IExecutionAnalyzerInfo;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.integration.unittesting.IUnitTestingConstants;
import com.ellelia.xtest.cpp.integration.unittesting.scope.UnitTestingScopeElement;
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

/**
 * Analyzer that turns unit testing execution logs (.utlog) into test results and failures.
 */
public class UnitTestingAnalyzer implements IAnalyzerService, IParasoftLicensedService {

  /**
   * Preference key; isEnabled needs it to be "true" in any case, so a missing key disables the
   * analyzer.
   */
  public static final String ENABLED_KEY = "cpptest.analyzer.unittesting.enabled"; //$NON-NLS-1$

  @Override
  public boolean isLicenseEnabled( IParasoftServiceContext context ) {
    // Without a license service the analyzer counts as unlicensed.
    ILicenseService licenseService = ULicense.getLicenseService( context );
    if( licenseService == null ) {
      return false;
    }
    return licenseService.isEnabled( "Unit-Testing", "c++test" ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
    // Both checks run even after the first fails, so every source that disables the analyzer is
    // logged.
    boolean bEnabled = true;
    if( !"true".equalsIgnoreCase( context.getPreferences().getProperty( ENABLED_KEY ) ) ) { //$NON-NLS-1$
      Logger.getLogger().info( "UnitTestingAnalyzer disabled in localsettings (" + ENABLED_KEY + "=true to enable)" ); //$NON-NLS-1$ //$NON-NLS-2$
      bEnabled = false;
    }
    // The test configuration must also say "true"; a missing property disables the analyzer as
    // well.
    if( !"true".equalsIgnoreCase( context.getTestConfiguration().getProperties().getProperty( "cpptest.unittesting.enabled" ) ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      Logger.getLogger().info( "UnitTestingAnalyzer disabled in test config (cpptest.unittesting.enabled=true to enable)" ); //$NON-NLS-1$
      bEnabled = false;
    }
    return bEnabled;
  }

  @Override
  public Iterable<IResult> attachAnalyzer( Iterable<ITestableInput> scope, IResultsServiceContext context,
    IProgressMonitor monitor )
  {
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    if( !isLicenseEnabled( context ) ) {
      console.writeln( Messages.getFormatted( Messages.UnitTestingAnalyzer_NOT_LICENSED,
        new Object[] { getAnalyzerInfo().getName() } ), MessageSeverity.HIGH );
      // Unlicensed runs return null rather than an empty result list, and no log is read.
      return null;
    }
    Collection<IResult> results = new ArrayList<IResult>();
    long startTime = System.currentTimeMillis();
    for( ITestableInput input : scope ) {
      // Inputs from other scope computers are skipped.
      if( input instanceof UnitTestingScopeElement ) {
        File inputFile = ((UnitTestingScopeElement)input).getFileLocation();
        console.writeln( Messages.getFormatted( Messages.UnitTestingAnalyzer_READING, new Object[] { inputFile.getPath() } ) );
        results.addAll( new UnitTestingLogReader( inputFile ).readResults( context ) );
      }
    }
    // Time covers reading every log; the statistics result is appended last, after all log
    // results.
    final long analysisTime = System.currentTimeMillis() - startTime;
    Logger.getLogger().info( "UnitTestingAnalyzer finished [" + analysisTime + " ms]" ); //$NON-NLS-1$ //$NON-NLS-2$
    results.add( new IAnalyzerStatisticsResult() {

      @Override
      public String getMessage() {
        // Always null, since the analyzer info gives no message.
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
        return "execution"; //$NON-NLS-1$
      }
    } );
    return results;
  }

  @Override
  public IAnalyzerInfo getAnalyzerInfo() {
    return _ANALYZER_INFO;
  }

  /**
   * Shared by all instances; getVersion reads the bundle version on each call.
   */
  private static final IExecutionAnalyzerInfo _ANALYZER_INFO = new IExecutionAnalyzerInfo() {

    @Override
    public String getMessage() {
      return null;
    }

    @Override
    public String getVersion() {
      return VersionUtil.getBundleVersion( UnitTestingAnalyzer.class );
    }

    @Override
    public String getName() {
      return Messages.UnitTestingAnalyzer_NAME;
    }

    @Override
    public String getId() {
      return IUnitTestingConstants.ANALYZER_ID;
    }

    @Override
    public String getShortName() {
      return getName();
    }

    @Override
    public String[] getAnalysisTypes() {
      return new String[] { "execution" }; //$NON-NLS-1$
    }

    @Override
    public String getExecutionType() {
      return "UT"; //$NON-NLS-1$
    }
  };
}
