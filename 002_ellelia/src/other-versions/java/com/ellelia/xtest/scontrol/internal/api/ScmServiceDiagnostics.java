/*
 * Builds text diagnostics for ScmService. getServiceSettings serializes the repository
 * descriptions from the preferences into Properties, and getDiagnosticInfo returns the
 * preferences' own text form. dumpPostRunDiagnostics assembles a report in a fixed order
 * (instances, invalid repositories, incomplete repositories, replaced credentials) and passes it
 * to ServiceDiagnosticCollector under the "SCM PROBLEMS" heading. Property listings go through
 * toString, which masks password values.
 */
package com.ellelia.xtest.scontrol.internal.api;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.preferences.RepositoryDescriptionWriter;
import com.ellelia.xtest.scontrol.preferences.SourceControlPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

final class ScmServiceDiagnostics
{
  private ScmServiceDiagnostics() {
  }

  static Properties getServiceSettings( ScmService service )
  {
    Properties result = new Properties();
    RepositoryDescriptionWriter.write( result, service.getPreferences() );
    return result;
  }

  static String getDiagnosticInfo( ScmService service )
  {
    StringBuilder sb = new StringBuilder();
    SourceControlPreferences prefs = service.getPreferences();
    prefs.getStore(); // result unused, called for its side effect
    sb.append( prefs.toString() );
    return sb.toString();
  }

  public static void dumpPostRunDiagnostics( ScmService scmService, List<ISourceControl> instances )
  {
    StringBuilder sb = new StringBuilder();
    SourceControlPreferences preferences = scmService.getPreferences();
    // Each helper appends its section and then a blank line; the replaced-credentials section is
    // the only one left out entirely when it has nothing to show.
    addInstancesInfo( sb, instances );
    addInvalidReposInfo( sb, preferences );
    addIncompleteReposInfo( sb, preferences );
    addReplacedCredentialsInfo( sb, preferences );
    sb.append( IStringConstants.LINE_SEPARATOR );
    ServiceDiagnosticCollector.appendMessage( "SCM PROBLEMS", sb.toString() );
  }

  private static void addIncompleteReposInfo( StringBuilder sb, SourceControlPreferences prefs )
  {
    Set<RepositoryDescription> repos = prefs.getIncompleteRepositories();
    sb.append( "Incomplete (partially recognized) repositories:" ).append( IStringConstants.LINE_SEPARATOR );
    if( !repos.isEmpty() ) {
      for( RepositoryDescription repo : repos ) {
        // Each incomplete repository is printed as its description line, followed by all of its
        // properties indented further.
        sb.append( "    " ).append( repo.toString() ).append( IStringConstants.LINE_SEPARATOR );
        Properties properties = repo.toProperties();
        sb.append( toString( properties ) );
      }
    } else {
      sb.append( "    (none)" ).append( IStringConstants.LINE_SEPARATOR );
    }
    sb.append( IStringConstants.LINE_SEPARATOR );
  }

  private static void addInvalidReposInfo( StringBuilder sb, SourceControlPreferences prefs )
  {
    List<Properties> repos = prefs.getInvalidRepositories();
    sb.append( "Invalid (missing required keys) repositories:" ).append( IStringConstants.LINE_SEPARATOR );
    if( !repos.isEmpty() ) {
      // Invalid repositories are available only as raw Properties, so each is printed as its
      // key=value lines with no heading line of its own.
      for( Properties properties : repos ) {
        sb.append( toString( properties ) );
      }
    } else {
      sb.append( "    (none)" ).append( IStringConstants.LINE_SEPARATOR );
    }
    sb.append( IStringConstants.LINE_SEPARATOR );
  }

  @SuppressWarnings( "unchecked" )
  private static void addReplacedCredentialsInfo( StringBuilder sb, SourceControlPreferences prefs )
  {
    IParasoftServiceContext context = prefs.getContext();
    // The replacement messages are read from data stored on the preferences' service context under
    // this key; the unchecked cast expects a collection of strings there.
    Collection<String> replacements = (Collection<String>)ServiceContextLocalData.getContextData( context,
                                                                                                  "scontrol.replaced.credentials.info" );
    // Unlike the other sections, this one prints nothing, not even a heading, when there are no
    // messages.
    if( replacements != null && !replacements.isEmpty() ) {
      sb.append( "Replaced credentials while recognizing repository from disk, because recognized repository still needed user input:" );
      sb.append( IStringConstants.LINE_SEPARATOR );
      for( String sMsg : replacements ) {
        sb.append( "    - " ).append( sMsg ).append( IStringConstants.LINE_SEPARATOR );
      }
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
  }

  private static void addInstancesInfo( StringBuilder sb, List<ISourceControl> instances )
  {
    sb.append( "Instances:" ).append( IStringConstants.LINE_SEPARATOR );
    // An empty list prints (none), and the loop below then adds nothing.
    if( instances.isEmpty() ) {
      sb.append( "    (none)" ).append( IStringConstants.LINE_SEPARATOR );
    }
    for( ISourceControl scontrol : instances ) {
      sb.append( "    - " ).append( scontrol.getClass().getName() );
      // Only AbstractSourceControl instances get the detailed lines; for any other implementation
      // just the class name is written.
      if( scontrol instanceof AbstractSourceControl ) {
        AbstractSourceControl sc = (AbstractSourceControl)scontrol;
        if( sc.isInvalid() ) {
          sb.append( " [INVALID]" );
        }
        sb.append( IStringConstants.LINE_SEPARATOR );
        Boolean connectionStatus = sc.getCheckConnectionStatus();
        // A null status means no connection check result is available, so the Connection line is
        // omitted; otherwise true prints OK and false prints FAILED.
        if( connectionStatus != null ) {
          sb.append( "      Connection: " );
          sb.append( connectionStatus.booleanValue() ? "OK" : "FAILED" );
          sb.append( IStringConstants.LINE_SEPARATOR );
        }
        sb.append( "      Repository: " ).append( scontrol.getRepositoryDescription().toString() );
        sb.append( IStringConstants.LINE_SEPARATOR );
        sb.append( "      Problems:" );
        sb.append( IStringConstants.LINE_SEPARATOR );
        // Each recorded exception contributes one line holding its message.
        List<SourceControlException> exceptions = sc.getExceptions();
        if( exceptions.isEmpty() ) {
          sb.append( "        (none)" ).append( IStringConstants.LINE_SEPARATOR );
        } else {
          for( SourceControlException exc : exceptions ) {
            sb.append( "        " ).append( exc.getMessage() ).append( IStringConstants.LINE_SEPARATOR );
          }
        }
      }
    }
    sb.append( IStringConstants.LINE_SEPARATOR );
  }

  private static String toString( Properties properties ) {
    StringBuilder sb = new StringBuilder();
    // propertyNames also includes keys inherited from the Properties defaults, and the order of
    // the keys is not sorted.
    Enumeration<?> propertyNames = properties.propertyNames();
    while( propertyNames.hasMoreElements() ) {
      String sKey = (String)propertyNames.nextElement();
      // Keys ending in "password" have their value passed through CryptUtil.anonymize, e.g.
      // repo.password is masked while repo.user is printed as is; the suffix test is
      // case-sensitive.
      String sValue = sKey.endsWith( "password" ) ? CryptUtil.anonymize( properties.getProperty( sKey ) )
        : properties.getProperty( sKey );
      sb.append( "       " ).append( sKey );
      sb.append( '=' );
      sb.append( sValue );
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }
}
