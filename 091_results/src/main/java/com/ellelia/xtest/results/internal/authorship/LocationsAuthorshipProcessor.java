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
import com.ellelia.xtest.results.locations.ILocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * IResult post-processor that puts {@code auth} attribute to each IScopeResult result.
 * This processor requires {@link com.ellelia.xtest.scope.api.authorship.IAuthorshipService} service to be available. Otherwise it
 * fails to verify itself.
 */
public class LocationsAuthorshipProcessor extends AuthorshipProcessor {

  //**************************************************************************
  //public section
  //**************************************************************************


  /**
   * @return Returns name of this processor.
   * @see com.ellelia.xtest.results.api.IResultPostProcessor#getName()
   */
  @Override
  public String getName(){
    return Messages.LOCATIONS_AUTHORSHIP_PROCESSOR_NAME;
  }


  /*
   * Overrides authorship verification.
   */
  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context ){
    // The preference is checked first, so when the feature is off the base check is skipped and no
    // missing-service notice is printed.
    if( checkEnabled( context ) && super.verifyProcessor( context ) ){
      return true;
    }
    return false;
  }


  /**
   * Returns true if result has to be post-processed. This implementation
   * returns true if a result is IScopeResult
   */
  @Override
  protected boolean isPostProcessRequired( IResult result ){
    if( result instanceof IScopeResult ){
      return true;
    }
    return false;
  }


  /**
   * Post-processes each scope result and sets the author attribute to the appropriate value.
   *
   *
   * @see com.ellelia.xtest.results.internal.AbstractResultPostProcessor#process(List, IResultsServiceContext  )
   */
  @Override
  protected List<IResult> process( List<IResult> source,  IResultsServiceContext context ){
    for( IResult result : source ){
      // The unchecked cast relies on the list holding only results for which isPostProcessRequired
      // returned true, that is IScopeResult.
      process( (IScopeResult)result, context );
    }
    return source;
  }


  /*
   * Adds auth attribute to Location attributes of the source IScopeResult.
   */
  private static void process( IScopeResult result, IResultsServiceContext context ){

    ILocationsManager locationsManager = LocationUtil.getLocationsManager( context );

    ILocationOwner locOwner = ResultLocationUtil.adaptToLocationOwner( result );
    if( locOwner == null ){
      Logger.getLogger().warn( "Cannot set author for IScopeResult. Location owner is null." ); //$NON-NLS-1$
      return;
    }

    // The author goes on the location owner; results without an owner are logged and skipped
    // without an author.
    String sAuthor = computeAuthor( result, context );

    locOwner.addAttribute( "auth", sAuthor); //$NON-NLS-1$

    ILocationAttributes locAttrs = ResultLocationUtil.getLocationAttributes( locOwner, context );
    if( locAttrs == null ){
      Logger.getLogger().warn( "Cannot set author for IScopeResult. Location attributes are null." ); //$NON-NLS-1$
      return;
    }

    // Registering the location with its source-control attributes makes the updated location known
    // to the locations manager; when attributes are missing this step is skipped after the author
    // has already been set.
    ILocationSourceControlAttributes scAttrs = locationsManager.getLocationSCAttrs( locAttrs);
    locationsManager.addLocation( locAttrs, scAttrs );
  }


  /**
   * Computes authorship for given IScopeResult.
   */
  private static String computeAuthor( IScopeResult result, IResultsServiceContext context ){

    // services
    IAuthorshipService authService = ServiceUtil.<IAuthorshipService>getService( IAuthorshipService.class, context );
    if( authService == null ){
      Logger.getLogger().warn( "Cannot calculate file author. Authorship service not available." ); //$NON-NLS-1$
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }

    ITestableInput file = ResultLocationUtil.getTestableInput( result );
    if( file == null ){
      Logger.getLogger().warn( "Cannot obtain testable input for specified result." ); //$NON-NLS-1$
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }

    // Scope results always use the last author of the whole file, with no line or range lookup.
    String sAuthor = authService.lastAuthor( file );
    return UString.isNonEmptyTrimmed( sAuthor )
           ? sAuthor
           : AuthorsPreferencesUtil.getUnknownAuthorName();
  }


  /*
   * Checks if authorship calculation should be enabled.
   */
  private static boolean checkEnabled( IParasoftServiceContext context ){

    // obtain property with key "scope.files.authors"
    String sValue = context
    //
    .getPreferences().getProperty( "scope.files.authors" ); //$NON-NLS-1$
    if( sValue != null ){
      // Any value other than "true", ignoring case, disables the feature; when the property is
      // absent the feature is also off.
      return Boolean.valueOf( sValue );
    }
    // use default value

    return false;
  }

}
