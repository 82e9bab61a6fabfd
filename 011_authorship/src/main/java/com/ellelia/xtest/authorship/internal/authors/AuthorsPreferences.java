/*
 * Serves the authors preferences from the preference store: the ignore-case flag, the author list
 * and the reassignment list. The lists are re-parsed by AuthorsHelper on each call. Name and email
 * lookups go through one AuthorsMapping built on first use from those same getters and kept for
 * the life of this object. Store changes made after that first lookup are not seen by
 * getMappedAuthor or getEmail, and addEmail changes only that in-memory mapping.
 */
package com.ellelia.xtest.authorship.internal.authors;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.authors.AuthorInfo;
import com.ellelia.xtest.common.authors.AuthorMappingInfo;
import com.ellelia.xtest.common.authors.IAuthorsPreferences;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.util.Collection;
import java.util.Properties;

/**
 * Authors preferences implementation.
 *
 */
public class AuthorsPreferences extends AbstractPreferences
                                implements IAuthorsPreferences, IDiagnosableService {

  private AuthorsMapping _mapping = null;

  public AuthorsPreferences( IParasoftServiceContext context ) {
    // The local settings provider declares which store keys this service owns.
    super( context, new AuthorsLocalSettingsProvider( context ) );
  }

  // Service interface methods

  /*
   * @see com.ellelia.xtest.services.api.IParasoftService#getDisplayName()
   */
  @Override
  public String getDisplayName() {
    return Messages.AuthorsPreferences_Name;
  }

  /*
   * @see com.ellelia.xtest.services.api.IParasoftService#getId()
   */
  @Override
  public String getId() {
    return "authors.preferences.id"; //$NON-NLS-1$
  }

  // IAuthorsPreferences implementation methods

  /*
   * @see com.ellelia.xtest.common.authors.IAuthorsPreferences#isIgnoreCase()
   */
  @Override
  public boolean isIgnoreCase() {
    return getStore().getBoolean( IAuthorsConsts.AUTHORS_IGNORE_CASE_KEY );
  }

  /*
   * @see com.ellelia.xtest.common.authors.IAuthorsPreferences#getMappedAuthor(java.lang.String)
   */
  @Override
  public String getMappedAuthor( String sAuthor ) {
    // With ignore case on and a mapping from "alpha" to "beta", the input "Alpha" is lowercased
    // and gives "beta". An unmapped "Gamma" comes back as "gamma"; with ignore case off it would
    // come back unchanged.
    return getMappings().nameToName( sAuthor );
  }

  /*
   * @see com.ellelia.xtest.common.authors.IAuthorsPreferences#getEmail(java.lang.String)
   */
  @Override
  public String getEmail( String sAuthor ) {
    return getMappings().nameToEmail( sAuthor );
  }

  /*
   * @see com.ellelia.xtest.common.authors.IAuthorsPreferences#addEmail(java.lang.String, java.lang.String)
   */
  @Override
  public void addEmail( String sAuthor, String sEmail ) {
    // An author who already has an email keeps it. Nothing is written to the store.
    getMappings().addEmail( sAuthor, sEmail );
  }

  /*
   * @see com.ellelia.xtest.common.authors.IAuthorsPreferences#getAuthors()
   */
  @Override
  public Collection<AuthorInfo> getAuthors() {
    // A new collection is parsed from the store on each call.
    return AuthorsHelper.loadAuthors( getStore() );
  }

  /*
   * @see com.ellelia.xtest.common.authors.IAuthorsPreferences#getAuthorMappings()
   */
  @Override
  public Collection<AuthorMappingInfo> getAuthorMappings() {
    return AuthorsHelper.loadMappings( getStore() );
  }

  // IDiagnosableService implementation methods

  /*
   * @see com.ellelia.xtest.services.api.diagnostics.IDiagnosableService#getServiceSettings(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    // This service reports no settings properties; its state appears only in getDiagnosticInfo.
    return new Properties();
  }

  /*
   * @see com.ellelia.xtest.services.api.diagnostics.IDiagnosableService#getDiagnosticInfo(com.ellelia.xtest.services.api.IParasoftServiceContext,
   *      com.ellelia.xtest.services.api.diagnostics.IDiagnosableService.VerbosityLevel)
   */
  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context,
                                   VerbosityLevel level )
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "Authors preferences:" ); //$NON-NLS-1$
    sb.append( IStringConstants.LINE_SEPARATOR );
    sb.append( "    IgnoreCase: " ).append( isIgnoreCase() ); //$NON-NLS-1$
    sb.append( IStringConstants.LINE_SEPARATOR );
    // Authors and mappings are read fresh from the store, so this output can differ from the
    // cached mapping used for lookups.
    for( AuthorInfo author : getAuthors() ) {
      sb.append( "    " ).append( author.toString() ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
    }

    for( AuthorMappingInfo mapping : getAuthorMappings() ) {
      sb.append( "    " ).append( mapping.toString() ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

  /**
   * Synchronized so that concurrent first calls build only one mapping. The mapping reads
   * isIgnoreCase, getAuthors and getAuthorMappings back from this object.
   */
  private synchronized AuthorsMapping getMappings() {
    if( _mapping == null ) {
      _mapping = new AuthorsMapping( this );
    }
    return _mapping;
  }
}
