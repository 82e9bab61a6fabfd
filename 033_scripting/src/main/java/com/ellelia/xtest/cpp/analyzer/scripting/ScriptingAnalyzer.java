package com.ellelia.xtest.cpp.analyzer.scripting;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.scripting.ScriptingException;
import com.ellelia.xtest.cpp.util.scripting.ScriptingUtil;
import com.ellelia.xtest.cpp.util.tool.VersionUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Analyzer implementation that provides an interface into the platform's Scripting facility.
 * Scripts are executed that apply their own analysis on the results passed the analyzer.
 */
public class ScriptingAnalyzer implements IAnalyzerService {
  /**
   * Property for enabling this analyzer in an engine test configuration.
   */
  public static final String ENABLED_KEY = "cpptest.analyzer.scripting.enabled"; //$NON-NLS-1$

  /**
   * Execute on input the instances of {@link ITestableInput}, using platform contextual information in given
   * {@code Context} and report progress using given {@code IProgressMonitor}.
   *
   * @return an instance of {@code Iterable<IResult>} containing found results, or null if no scripts
   *         are configured
   */
  public Iterable<IResult> attachAnalyzer( Iterable<ITestableInput> testables,
                                                  IResultsServiceContext context,
                                                  IProgressMonitor progress ) {
    // The console is fetched before the script check, so it is obtained even when nothing runs.
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    
    // Stays null when no "script.exec." properties exist, which is the documented null return.
    IterableUtil.IterableAggregator<IResult> results = null;
    
    IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Analyzers Profiler" ).getMeter( ScriptingAnalyzer.class, "ScriptingAnalyzer.attachAnalyzer" );
    meter.start();
    
    // Scripts come back ordered by property name, so "script.exec.10" runs before "script.exec.2"
    // under string ordering.
    Collection<String> scripts = getScriptsToExecute( context );
    if( scripts.size() > 0 ) {
      console.writeln( Messages.getFormatted(Messages.ScriptingAnalyzer_STARTING, new Object[] { context.getTestConfiguration().getName() }) );
      results = new IterableUtil.IterableAggregator<>();
      
      for( String sScript : scripts ) {
        console.writeln( Messages.getFormatted(Messages.ScriptingAnalyzer_EXECUTING_SCRIPT, new Object[] { sScript }) );
        
        try {
          // A fresh connector per script means each script sees the same context and testables but
          // not a shared connector instance.
          Object scriptResult = ScriptingUtil.runScript( 
              sScript, 
              new ScriptingConnector( context, testables ),
              context                
          );
          
          // A script returning null or a non-iterable value contributes no results and is not
          // treated as an error.
          if( scriptResult instanceof Iterable<?> ) {
            List<IResult> filteredResults = new ArrayList<>();
            for( Object resultEntry : (Iterable<?>)scriptResult ) {
              // Entries that are not IResult are dropped silently; only IResult objects reach the
              // aggregated results.
              if( resultEntry instanceof IResult ) {
                filteredResults.add( (IResult)resultEntry );
              }
            }

            Logger.getLogger().debug( "Scripting analyzer results: " + filteredResults.size() );
            results.addIterable( filteredResults );
          }
        }
        catch( ScriptingException e ) {
          Logger.getLogger().error( e );
          console.writeln( Messages.ScriptingAnalyzer_SCRIPT_ERROR );
          // The first failing script stops the loop, so later scripts do not run, while results
          // already added by earlier scripts are still returned.
          break;
        }
      }
    }
    
    // The meter is stopped here only on normal exit; an unchecked exception from a script skips
    // this call.
    meter.stop();
    return results;
  }

  /**
   * The analyzer is enabled only when the test configuration sets {@link #ENABLED_KEY} to "true".
   */
  public boolean  isEnabled( ITestConfigurationServiceContext tcContext, IConsole console ) {
    // Any value other than "true" in any letter case, including a missing property, disables the
    // analyzer.
    boolean bEnabled = true;
    String flag = tcContext.getTestConfiguration().getProperties().getProperty( ENABLED_KEY );
    if( !"true".equalsIgnoreCase( flag ) ) { //$NON-NLS-1$
      Logger.getLogger().info( "Scripting Analyzer disabled in test config (" + ENABLED_KEY + "=true to enable)" ); //$NON-NLS-1$ //$NON-NLS-2$
      bEnabled = false;
    }
    return bEnabled;
  }

  /**
   * Get test configuration properties for scripts to execute
   * 
   * @return the values of all "script.exec." properties, ordered by property name
   */
  private static Collection<String>  getScriptsToExecute( ITestConfigurationServiceContext context ) {
    // A TreeMap keyed by property name gives a stable execution order independent of Properties
    // hash ordering.
    Map<String, String> scriptsList = new TreeMap<>();
    
    Properties properties = context.getTestConfiguration().getProperties();
    for( Map.Entry<Object,Object> entry : properties.entrySet() ) {
      // The casts assume every key and value is a String; a non-String entry put into the
      // Properties would throw ClassCastException here.
      if( ((String)entry.getKey()).startsWith( "script.exec." ) ) { //$NON-NLS-1$
        scriptsList.put( (String)entry.getKey(), (String)entry.getValue() );
      }
    }
    
    // The returned values view is empty, not null, when no script properties are set.
    return scriptsList.values();    
  }

  public IAnalyzerInfo  getAnalyzerInfo() {
    return SCRIPTING_ANALYZER_INFO;
  }
  
  /** Static implementation of {@link IAnalyzerInfo} that represents the Scripting analyzer */
  public static final IAnalyzerInfo SCRIPTING_ANALYZER_INFO = 
    new IAnalyzerInfo() {
      
     // No message is provided for this analyzer.
     public String    getMessage() { return null; }
      
     /**
      * Get version of analyzer
      * @return Version of analyzer
      */
     public String    getVersion() {
       return VersionUtil.getBundleVersion( ScriptingAnalyzer.class );
    }
     
     public String getName() {
       return Messages.ScriptingAnalyzer_ANALYZER_NAME;
     }
     
     public String getId() {
       return "com.ellelia.xtest.cpp.analyzer.static.scripting"; //$NON-NLS-1$
     }
     
     public String getShortName() {
       // The short name is the same localized name.
       return getName();
     }

     public String[] getAnalysisTypes() {
       return new String[] {"static"}; //$NON-NLS-1$
     }
    };

}
