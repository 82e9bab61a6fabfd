package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides grouped preference data for scope and authorship.
 */
public class AuthorshipLocalSettingsProvider extends AbstractLocalSettingsProvider {
  /**
   * Constructor
   * 
   * @param context
   *        Xtest context for the current ui or engine configuration
   */
  public AuthorshipLocalSettingsProvider( IParasoftServiceContext context ) {
    super( context );
  }

  /**
   * Returns a list of keys needed for the scope and authorship preferences. The authorship computers
   * included are the ones registered with the authorship service.
   * 
   * @return Always non-null.
   */
  @Override
  protected List<LocalSettingsKey> createLocalSettingsKeys() {
    // If no authorship service is registered, the list is empty, so the two scope keys below are
    // left out as well.
    IAuthorshipService service = ServiceUtil.getService( IAuthorshipService.class, getContext() );
    if( service == null ) {
      return Collections.emptyList();
    }

    List<LocalSettingsKey> lsKeys = new ArrayList<LocalSettingsKey>();
    for( IAuthorshipComputer computer : service.getAuthorshipComputers() ) {
      String sKey = computer.getKey();
      // Each computer's key serves as both key and name of a boolean setting, and that key is what
      // AuthorshipPreferences reads to tell whether the computer is enabled.
      lsKeys.add( new LocalSettingsKey( sKey, sKey, ILocalSettingsTypes.KeyType.BOOLEAN ) );
    }

    // Read by AuthorshipPreferences.isUseLocalXml together with the xmlmap file key.
    lsKeys.add( new LocalSettingsKey( "scope.mappings.location",
                                      "scope.mappings.location",
                                      ILocalSettingsTypes.KeyType.NORMAL ) );
    lsKeys.add( new LocalSettingsKey( "scope.xmlmap.file",
                                      "scope.xmlmap.file",
                                      ILocalSettingsTypes.KeyType.NORMAL ) );
    
    return lsKeys;
  }
}
