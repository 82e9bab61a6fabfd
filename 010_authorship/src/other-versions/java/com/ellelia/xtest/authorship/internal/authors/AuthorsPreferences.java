/*
 * Gives access to the author list, the author mappings and the ignore-case flag from preferences.
 * It also answers name and email lookups through an AuthorsMapping built on this object. Public
 * queries pass getLocationMode() to private overloads that read either the local store or a store
 * obtained from a lazily created SharedMappingsStorage. Since the mode is always Local, they read
 * the local store. Diagnostic output lists the flag, every author and every mapping.
 */
package com.ellelia.xtest.authorship.internal.authors;

import com.ellelia.xtest.authorship.internal.authors.storage.SharedMappingsStorage;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.authors.AuthorInfo;
import com.ellelia.xtest.common.authors.AuthorMappingInfo;
import com.ellelia.xtest.common.authors.IAuthorsPreferences;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.util.Collection;
import java.util.Properties;

public class AuthorsPreferences extends AbstractPreferences implements IAuthorsPreferences, IDiagnosableService {

  public enum LocationMode {
    Local,
    Shared
  }

  /**
   * Created on the first lookup and then reused for the life of this object.
   */
  private AuthorsMapping _mapping = null;
  private SharedMappingsStorage _sharedStorage = null;
  /**
   * Null means the shared store has not been read yet; after the first read the value is cached.
   */
  private Boolean _sharedLocationIgnoreCase = null;

  public AuthorsPreferences( IParasoftServiceContext context ) {
    super( context, new AuthorsLocalSettingsProvider( context ) );
  }

  public String getDisplayName() {
    return Messages.AuthorsPreferences_Name;
  }

  public String getId() {
    return "authors.preferences.id";
  }

  /**
   * @see IAuthorsPreferences#isIgnoreCase
   */
  public boolean isIgnoreCase() {
    return isIgnoreCase( getLocationMode() );
  }

  /**
   * @see IAuthorsPreferences#getMappedAuthor
   */
  public String getMappedAuthor( String sAuthor ) {
    return getMappings().nameToName( sAuthor );
  }

  /**
   * @see IAuthorsPreferences#getEmail
   */
  public String getEmail( String sAuthor ) {
    return getMappings().nameToEmail( sAuthor );
  }

  /**
   * @see IAuthorsPreferences#addEmail
   */
  public void addEmail( String sAuthor, String sEmail ) {
    getMappings().addEmail( sAuthor, sEmail );
  }

  /**
   * @see IAuthorsPreferences#getAuthors
   */
  public Collection<AuthorInfo> getAuthors() {
    return getAuthors( getLocationMode() );
  }

  /**
   * @see IAuthorsPreferences#getAuthorMappings
   */
  public Collection<AuthorMappingInfo> getAuthorMappings() {
    return getAuthorMappings( getLocationMode() );
  }

  public Properties getServiceSettings( IParasoftServiceContext context ) {
    // No service settings are reported.
    return new Properties();
  }

  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
    // Output is a header line followed by one indented line for the flag, then one for each author
    // and one for each mapping.
    final StringBuilder sb = new StringBuilder();
    sb.append( "Authors preferences:" );
    sb.append( IStringConstants.LINE_SEPARATOR );
    sb.append( "    IgnoreCase: " ).append( isIgnoreCase() );
    sb.append( IStringConstants.LINE_SEPARATOR );
    for( AuthorInfo author : getAuthors() ) {
      sb.append( "    " ).append( author.toString() );
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    for( AuthorMappingInfo mapping : getAuthorMappings() ) {
      sb.append( "    " ).append( mapping.toString() );
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

  /**
   * Returns authors settings.
   */
  private Collection<AuthorInfo> getAuthors( LocationMode locationMode ) {
    IParasoftPreferenceStore store = null;
    // In shared mode the store is read through SharedMappingsStorage; otherwise the local
    // preference store is used.
    if( locationMode == LocationMode.Shared ) {
      SharedMappingsStorage storage = getSharedMappingsStorage();
      store = storage.readMappings();
    } else {
      store = getStore();
    }

    return AuthorsHelper.loadAuthors( store );
  }

  /**
   * Returns Authors Mapping object export from authors preferences.
   */
  private synchronized AuthorsMapping getMappings() {
    if( _mapping == null ) {
      _mapping = new AuthorsMapping( this );
    }

    return _mapping;
  }

  /**
   * Returns authors mappings settings.
   */
  private Collection<AuthorMappingInfo> getAuthorMappings( LocationMode locationMode ) {
    IParasoftPreferenceStore store = null;
    if( locationMode == LocationMode.Shared ) {
      SharedMappingsStorage storage = getSharedMappingsStorage();
      store = storage.readMappings();
    } else {
      store = getStore();
    }

    return AuthorsHelper.loadMappings( store );
  }

  private boolean isIgnoreCase( LocationMode locationMode ) {
    if( locationMode == LocationMode.Shared ) {
      // Only the shared flag is cached; in local mode the store is read on every call.
      if( _sharedLocationIgnoreCase == null ) {
        SharedMappingsStorage storage = getSharedMappingsStorage();
        IParasoftPreferenceStore store = storage.readMappings();
        _sharedLocationIgnoreCase = store.getBoolean( IAuthorsConsts.AUTHORS_IGNORE_CASE_KEY );
      }
      return _sharedLocationIgnoreCase;
    }

    IParasoftPreferenceStore store = getStore();
    return store.getBoolean( IAuthorsConsts.AUTHORS_IGNORE_CASE_KEY );
  }

  private static LocationMode getLocationMode() {
    // always use local mode
    return LocationMode.Local;
  }

  protected synchronized SharedMappingsStorage getSharedMappingsStorage() {
    // The shared path is read, resolved and trimmed only when the storage is first created, and
    // only a non-blank result replaces the storage's default path. Later changes to the key are
    // not seen.
    if( _sharedStorage == null ) {
      IParasoftServiceContext context = getContext();
      _sharedStorage = new SharedMappingsStorage( context );
      String sCustomPath = getStore().getString( IAuthorsConsts.AUTHORS_MAPPINGS_SHARED_PATH_KEY );
      sCustomPath = VariablesResolverUtil.performSubstitution( sCustomPath, context );
      if( UString.isNonEmptyTrimmed( sCustomPath ) ) {
        _sharedStorage.setSharePath( sCustomPath.trim() );
      }
    }
    return _sharedStorage;
  }
}
