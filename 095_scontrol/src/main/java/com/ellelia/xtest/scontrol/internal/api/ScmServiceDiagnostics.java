/*
 * Builds the diagnostic output of the SCM service from its preferences and source control
 * instances. getServiceSettings writes the repository settings into Properties and masks password
 * values; getDiagnosticInfo returns the preferences' string form. dumpPostRunDiagnostics collects
 * one text block from sections for instances, invalid repositories, incomplete repositories and
 * replaced credentials, and hands it to the diagnostic collector under the "SCM PROBLEMS" title.
 * All methods are static and keep no state between calls.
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

/**
 * Diagnostic helpers used by {@link ScmService}.
 */
final class ScmServiceDiagnostics {

  private ScmServiceDiagnostics() {}

  /*
   * Implementation of IDiagnosableService method.
   */
  static Properties getServiceSettings( ScmService service ) {
    Properties result = new Properties();

    // Settings are written first and anonymized afterwards, so every property key ending in
    // "password" is masked before the result leaves this method.
    RepositoryDescriptionWriter.write( result, service.getPreferences() );

    anonymize( result );

    return result;
  }

  /*
   * Implementation of IDiagnosableService method.
   */
  static String getDiagnosticInfo( ScmService service ) {
    StringBuilder sb = new StringBuilder();
    SourceControlPreferences prefs = service.getPreferences();
    prefs.getStore();
    sb.append( prefs.toString() );
    return sb.toString();
  }

  /**
   * Sections are appended in a fixed order into one buffer, and the whole text is handed to the
   * collector in a single message at the end.
   */
  public static void dumpPostRunDiagnostics( ScmService scmService, List<ISourceControl> instances ) {

    StringBuilder sb = new StringBuilder();
    SourceControlPreferences preferences = scmService.getPreferences();

    // append 'Instances' and 'Problems' section
    addInstancesInfo( sb, instances );

    // append 'Invalid (missing required keys) repositories' section
    addInvalidReposInfo( sb, preferences );

    // append 'Incomplete (partially recognized) repositories' section
    addIncompleteReposInfo( sb, preferences );

    // append 'Replaced credentials' section
    addReplacedCredentialsInfo( sb, preferences );

    sb.append( IStringConstants.LINE_SEPARATOR );

    ServiceDiagnosticCollector.appendMessage( "SCM PROBLEMS", sb.toString() );
  }

  private static void addIncompleteReposInfo( StringBuilder sb, SourceControlPreferences prefs ) {
    // Each incomplete repository prints its description line followed by all its properties, with
    // passwords masked by toString.
    Set<RepositoryDescription> repos = prefs.getIncompleteRepositories();
    sb.append( "Incomplete (partially recognized) repositories:" ).append( IStringConstants.LINE_SEPARATOR );
    // An empty set still prints the section heading with "(none)", so readers can tell the section
    // was checked.
    if( !repos.isEmpty() ) {
      for( RepositoryDescription repo : repos ) {
        sb.append( "    " ).append( repo.toString() ).append( IStringConstants.LINE_SEPARATOR );
        Properties properties = repo.toProperties();
        sb.append( toString( properties ) );
      }
    }
    else {
      sb.append( "    (none)" ).append( IStringConstants.LINE_SEPARATOR );
    }
    sb.append( IStringConstants.LINE_SEPARATOR );
  }

  private static void addInvalidReposInfo( StringBuilder sb, SourceControlPreferences prefs ) {
    // Invalid repositories are only available as raw property sets, so only their properties are
    // printed, with no description line.
    List<Properties> repos = prefs.getInvalidRepositories();
    sb.append( "Invalid (missing required keys) repositories:" ).append( IStringConstants.LINE_SEPARATOR );
    if( !repos.isEmpty() ) {
      for( Properties properties : repos ) {
        sb.append( toString( properties ) );
      }
    }
    else {
      sb.append( "    (none)" ).append( IStringConstants.LINE_SEPARATOR );
    }
    sb.append( IStringConstants.LINE_SEPARATOR );
  }

  @SuppressWarnings("unchecked")
  private static void addReplacedCredentialsInfo( StringBuilder sb, SourceControlPreferences prefs ) {
    IParasoftServiceContext context = prefs.getContext();
    // The replacement messages are read from data stored on the service context under a fixed key;
    // the cast assumes whoever stored it used a collection of strings.
    Collection<String> replacements = (Collection<String>)ServiceContextLocalData.getContextData( context,
      "scontrol.replaced.credentials.info" );
    // Unlike the other sections, this one is left out entirely, heading included, when there are
    // no replacements.
    if( replacements != null && !replacements.isEmpty() ) {
      sb.append( "Replaced credentials while recognizing repository from disk, because recognized repository still needed user input:" );
      sb.append( IStringConstants.LINE_SEPARATOR );
      for( String sMsg : replacements ) {
        sb.append( "    - " ).append( sMsg ).append( IStringConstants.LINE_SEPARATOR );
      }
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
  }

  private static void addInstancesInfo( StringBuilder sb, List<ISourceControl> instances ) {
    sb.append( "Instances:" ).append( IStringConstants.LINE_SEPARATOR );
    if( instances.isEmpty() ) {
      sb.append( "    (none)" ).append( IStringConstants.LINE_SEPARATOR );
    }
    for( ISourceControl scontrol : instances ) {
      if( scontrol == null ) {
        sb.append( "    - " ).append( "<null instance>" );
        continue;
      }
      sb.append( "    - " ).append( scontrol.getClass().getName() );
      // Only AbstractSourceControl instances expose validity, connection status and recorded
      // exceptions, so other implementations list just their class name.
      if( scontrol instanceof AbstractSourceControl ) {
        AbstractSourceControl sc = (AbstractSourceControl)scontrol;
        if( sc.isInvalid() ) {
          sb.append( " [INVALID]" );
        }
        sb.append( IStringConstants.LINE_SEPARATOR );

        Boolean connectionStatus = sc.getCheckConnectionStatus();
        // A null status means the connection was not checked, so the line is left out rather than
        // shown as OK or FAILED.
        if( connectionStatus != null ) {
          sb.append( "      Connection: " ).append( connectionStatus ? "OK" : "FAILED" );
          sb.append( IStringConstants.LINE_SEPARATOR );
        }

        sb.append( "      Repository: " ).append( scontrol.getRepositoryDescription().toString() );
        sb.append( IStringConstants.LINE_SEPARATOR );
        sb.append( "      Problems:" ).append( IStringConstants.LINE_SEPARATOR );

        List<SourceControlException> exceptions = sc.getExceptions();
        if( exceptions.isEmpty() ) {
          sb.append( "        (none)" ).append( IStringConstants.LINE_SEPARATOR );
        }
        else {
          for( SourceControlException exc : exceptions ) {
            sb.append( "        " ).append( exc.getMessage() ).append( IStringConstants.LINE_SEPARATOR );
          }
        }
      }
    }
    sb.append( IStringConstants.LINE_SEPARATOR );
  }

  /**
   * Keys come from propertyNames, so defaults of the Properties object are listed too; a key
   * ending in "password", such as "repo.password", has its value passed through
   * CryptUtil.anonymize before printing.
   */
  private static String toString( Properties properties ) {
    StringBuilder sb = new StringBuilder();
    Enumeration<?> propertyNames = properties.propertyNames();
    while( propertyNames.hasMoreElements() ) {
      final String sKey = (String)propertyNames.nextElement();
      final String sValue = sKey.endsWith( "password" ) ? CryptUtil.anonymize( properties.getProperty( sKey ) )
        : properties.getProperty( sKey );
      sb.append( "       " ).append( sKey ).append( '=' ).append( sValue )
        .append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

  /**
   * Changes the given object in place, replacing only the values of keys ending in "password"; the
   * cast requires every key to be a String.
   */
  private static void anonymize( Properties target ) {
    Enumeration<Object> keys = target.keys();
    while( keys.hasMoreElements() ) {
      String key = (String)keys.nextElement();
      if( key.endsWith( "password" ) ) {
        String value = target.getProperty( key );
        target.setProperty( key, CryptUtil.anonymize( value ) );
      }
    }
  }
}
