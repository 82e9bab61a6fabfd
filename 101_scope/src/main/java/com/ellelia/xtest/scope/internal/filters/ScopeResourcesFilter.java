/*
 * Rejects inputs that a properties file in the project directory lists as excluded. Only the first
 * input of the batch is used to find that file, and its patterns are then applied to every input
 * in the batch by project-relative path. Patterns containing '*' or '?' become PatternMatcher
 * children, others become StartsWithMatcher prefixes, and an OrMatcher rejects a path that matches
 * any of them. A missing file, a non-project first input, a missing key, an empty pattern list or
 * a bad pattern each end processing without rejecting anything.
 */
package com.ellelia.xtest.scope.internal.filters;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.progress.NumbersCountFormatter;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.AbstractScopeGroupFilter;
import com.ellelia.xtest.scope.internal.matchers.IMatcher;
import com.ellelia.xtest.scope.internal.matchers.OrMatcher;
import com.ellelia.xtest.scope.internal.matchers.PatternMatcher;
import com.ellelia.xtest.scope.internal.matchers.StartsWithMatcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

public class ScopeResourcesFilter extends AbstractScopeGroupFilter {

  @Override
  public String getId() {
    return Messages.ResourcesFilterName;
  }

  @Override
  public boolean isEnabled( ITestConfigurationServiceContext context ) {
    // Always on: whether anything is excluded depends on the project file read during processing.
    return true;
  }

  @Override
  protected void process( List<IAttributedTestableInput> source, IResultsServiceContext context, IProgressMonitor parent ) {
    IProgressMonitor monitor = parent;
    monitor.setDisplayHints( ProgressDisplayHints.severity( MessageSeverity.LOW ) );
    monitor.setCountFormatter( new NumbersCountFormatter() );
    // endTask in the finally block closes the task on each of internalProcess's early returns.
    monitor.startTask( Messages.CHECKING_RESOURCES_TO_EXCLUDE, source.size() );

    try {
      internalProcess( source, monitor );
    }
    finally {
      monitor.endTask();
    }
  }

  private void internalProcess( List<IAttributedTestableInput> source, IProgressMonitor monitor ) {
    if( source.isEmpty() ) {
      return;
    }
    // The properties of the first input's project serve the whole batch; a non-project first input
    // yields empty properties.
    Properties props = getProjectParasoftProperties( source.get( 0 ) );
    if( props.isEmpty() ) {
      return;
    }
    String[] asPatterns = getExcludedPatterns( props );
    if( asPatterns.length == 0 ) {
      return;
    }

    IMatcher matcher = null;
    try {
      matcher = createMatcher( asPatterns );
    }
    catch( PatternSyntaxException e ) {
      Logger.getLogger().warn( e );
    }
    if( matcher == null ) {
      return;
    }
    for( IAttributedTestableInput input : source ) {
      // Non-project inputs get an empty path.
      String sPath = getProjRelPath( input );
      if( matcher.matches( sPath ) ) {
        setRejected( input );
      }
      monitor.currentDetail( input.getName() );
      monitor.tick();
    }
  }

  protected Properties getProjectParasoftProperties( ITestableInput input ) {
    Properties result = new Properties();

    if( !(input instanceof IProjectFileTestableInput) ) {
      return result;
    }
    IProjectFileTestableInput projectInput = (IProjectFileTestableInput)input;
    File projectDir = projectInput.getProjectLocation();

    File parasoftFile = new File( projectDir, PARASOFT_PROPERTIES );
    // A missing file leaves the result empty, which stops internalProcess.
    if( parasoftFile.isFile() ) {
      loadProperties( parasoftFile, result );
    }

    return result;
  }

  private static String getProjRelPath( ITestableInput input ) {
    if( !(input instanceof IProjectFileTestableInput) ) {
      return "";
    }
    String sPath = ((IProjectFileTestableInput)input).getProjectRelativePath();
    if( sPath == null ) {
      Logger.getLogger().warn( "Unexpected null project relative path in testable input" ); //$NON-NLS-1$
      return "";
    }
    // Backslashes become '/' so that paths compare against '/' patterns, e.g. src\gen\A.java
    // becomes src/gen/A.java.
    return sPath.replace( '\\', '/' );
  }

  private static void loadProperties( File file, Properties props ) {
    BufferedInputStream in = null;
    try {
      in = new BufferedInputStream( new FileInputStream( file ) );
      props.load( in );
    }
    catch( IOException e ) {
      // A read failure is only logged, and processing goes on with whatever the properties hold.
      Logger.getLogger().warn( e );
    }
    finally {
      UIO.close( in );
    }
  }

  private static String[] getExcludedPatterns( Properties props ) {
    // Keys are matched by suffix, so any prefix before EXCLUDED_FILES_KEY counts. If several keys
    // match, the first one met wins, and Properties gives no fixed iteration order.
    for( Object key : props.keySet() ) {
      String sKey = (String)key;
      if( sKey.endsWith( EXCLUDED_FILES_KEY ) ) {
        String sValue = props.getProperty( sKey );
        return PreferenceUtil.prefStringToArray( sValue );
      }
    }
    return new String[ 0 ];
  }

  private static IMatcher createMatcher( String[] asPatterns ) {
    OrMatcher matcher = new OrMatcher();
    for( String pattern : asPatterns ) {
      if( hasWildcards( pattern ) ) {
        if( pattern.endsWith( "/" ) || pattern.endsWith( "\\" ) ) {
          pattern += "**";
        }
        matcher.addChild( new PatternMatcher( pattern ) );
      }
      else {
        // Exclusion of a folder does not necessarily include using wildcards.
        matcher.addChild( new StartsWithMatcher( pattern ) );
      }
    }
    // Null when no pattern was added, which internalProcess treats as nothing to exclude.
    if( matcher.getChildCount() <= 0 ) {
      return null;
    }
    return matcher;
  }

  /**
   * Only '*' and '?' count as wildcards; any other pattern, such as one containing '[', is used as
   * a plain prefix.
   */
  private static boolean hasWildcards( String sExclusion ) {
    // Just simple heuristics.
    if( sExclusion.indexOf( '*' ) >= 0 || sExclusion.indexOf( '?' ) >= 0 ) {
      return true;
    }
    return false;
  }

  // Project settings file name and the key of its excluded files entry.
  private static final String PARASOFT_PROPERTIES = "." + ParasoftConstants.COMPANY_DIR_FILE_NAME.toLowerCase();

  /**
   * Matched as a key suffix in getExcludedPatterns, not as a whole key.
   */
  private static final String EXCLUDED_FILES_KEY = "com.ellelia.eclipse.excludedfiles";
}
