/*
 * Records the last author of each scope result's file on the result's location owner, then
 * registers that location with its source-control attributes in the context's locations manager.
 * It runs only when the "scope.files.authors" preference parses as true and the parent's
 * authorship-service check passes. Only IScopeResult items are accepted, and the author is the
 * service's last author for the whole input, with the unknown author name as fallback.
 */
package com.ellelia.xtest.results.internal.authorship;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationSourceControlAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.locations.IAttributedLocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * Version control file authorship resolver post processor.
 * <p>
 * In order to activate this processor the <code>scope.files.authors</code> property must be
 * present and set to true.
 */
public class LocationsAuthorshipProcessor extends AuthorshipProcessor
{

  @Override
  public String getName()
  {
    return Messages.LOCATIONS_AUTHORSHIP_PROCESSOR_NAME;
  }

  /**
   * Returns <code>false</code> if file authors cannot be resolved or we do not want them.
   */
  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context )
  {
    // checkEnabled runs first, so a processor switched off by preference never reaches the parent
    // check and prints no service notice.
    if( !checkEnabled( context ) || !super.verifyProcessor( context ) ) {
      return false;
    }
    return true;
  }

  @Override
  protected boolean isPostProcessRequired( IResult result )
  {
    if( result instanceof IScopeResult ) {
      return true;
    }
    return false;
  }

  @Override
  protected List<IResult> process( List<IResult> source, IResultsServiceContext context )
  {
    for( IResult result : source ) {
      // The cast assumes every item in source is an IScopeResult; any other type would throw
      // ClassCastException.
      process( (IScopeResult)result, context );
    }
    return source;
  }

  private static void process( IScopeResult result, IResultsServiceContext context )
  {
    ILocationsManager locationsManager = LocationUtil.getLocationsManager( context );
    IAttributedLocationOwner locationOwner = ResultLocationUtil.adaptToLocationOwner( result );
    String sAuthor = computeAuthor( result, context );
    // The author is attached before the location attributes are checked, so it stays on the owner
    // even when the location is not registered.
    locationOwner.addAttribute( "auth", sAuthor ); //$NON-NLS-1$
    ILocationAttributes locAttrs = ResultLocationUtil.getLocationAttributes( locationOwner );
    if( locAttrs == null ) {
      Logger.getLogger().warn( "Cannot set author for IScopeResult. Location attributes are null." ); //$NON-NLS-1$
      return;
    }

    // Source-control attributes are taken from the manager for these location attributes and then
    // registered together with them.
    ILocationSourceControlAttributes scAttrs = locationsManager.getLocationSCAttrs( locAttrs );

    locationsManager.addLocation( locAttrs, scAttrs );
  }

  /**
   * Returns author of a specified result. If computation was not possible, returns
   * {@link AuthorsPreferencesUtil#getUnknownAuthorName()}.
   */
  private static String computeAuthor( IScopeResult result, IResultsServiceContext context )
  {
    IAuthorshipService authService = ServiceUtil.getService( IAuthorshipService.class, context );
    if( authService == null ) {
      Logger.getLogger().warn( "Cannot calculate file author. Authorship service not available." ); //$NON-NLS-1$
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }
    // A result with no resolvable file gets the unknown author name and a warning instead of a
    // service call.
    ITestableInput file = ResultLocationUtil.getTestableInput( result );
    if( file == null ) {
      Logger.getLogger().warn( "Cannot obtain testable input for specified result." ); //$NON-NLS-1$
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }

    String sAuthor = authService.lastAuthor( file );
    return UString.isNonEmptyTrimmed( sAuthor ) ? sAuthor : AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  private static boolean checkEnabled( IParasoftServiceContext context )
  {
    String sValue = context.getPreferences().getProperty( "scope.files.authors" ); //$NON-NLS-1$
    // Boolean.valueOf accepts "true" in any letter case; a missing property or any other value
    // leaves the processor disabled.
    if( sValue != null && Boolean.valueOf( sValue ) ) {
      return true;
    }
    return false;
  }

}
