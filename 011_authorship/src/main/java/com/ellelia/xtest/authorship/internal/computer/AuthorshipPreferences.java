package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a list of enabled computers and their methods to determine authorship.
 */
public class AuthorshipPreferences extends AbstractPreferences {
  /**
   * Filled on the first successful lookup and kept from then on; a missing service leaves it null,
   * so the lookup is retried on each later call.
   */
  private AuthorshipServiceComputers _computers = null;

  public AuthorshipPreferences( IParasoftServiceContext context ) {
    super( context, new AuthorshipLocalSettingsProvider( context ) );
  }

  /**
   * Returns the computers registered with the authorship service. If the authorship service
   * isn't registered this method will return null.
   */
  private synchronized AuthorshipServiceComputers getComputers() {
    // Synchronized so that concurrent callers fetch and store the computers only once.
    if( _computers == null ) {
      IAuthorshipService service = ServiceUtil.getService( IAuthorshipService.class, getContext() );
      if( service == null ) {
        Logger.getLogger().warn( "Authorship service not available" );
        return null;
      }
      //We need to use an internal service class to retrieve the registered computers.
      _computers = ((AuthorshipService)service).getComputers();
    }
    return _computers;
  }

  /**
   * Sets the preferences default values for each of the registered computers.
   * 
   * @param store
   *        The store that contains the keys for this set of preferences.
   */
  @Override
  protected void setDefaultPreferences( IParasoftPreferenceStore store ) {
    for( IAuthorshipComputer computer : getAllComputers() ) {
      String sKey = computer.getKey();
      // Each computer declares its own default, so a computer with no stored value is enabled or
      // not depending on isDefaultEnabled.
      store.setDefault( sKey, computer.isDefaultEnabled() );
    }
  }

  /**
   * Returns a list of all the known authorship computers.
   * 
   * @return Always non null.
   */
  private IAuthorshipComputer[] getAllComputers() {
    AuthorshipServiceComputers computers = getComputers();
    if( computers == null ) {
      // An empty array instead of null lets callers loop without checking, and it makes every
      // computer count as disabled.
      return new IAuthorshipComputer[ 0 ];
    }
    return computers.getAllComputers();
  }

  /**
   * Returns a list of enabled computers for scope.
   * 
   * @return List of enabled computers for scope. Always non null.
   */
  public IAuthorshipComputer[] getEnabledComputers() {
    List<IAuthorshipComputer> enabled = new ArrayList<IAuthorshipComputer>();
    for( IAuthorshipComputer computer : getAllComputers() ) {
      if( isComputerEnabled( computer ) ) {
        enabled.add( computer );
      }
    }
    // The order of getAllComputers is kept, which matters because AuthorshipService tries the
    // enabled computers in this order and stops at the first usable answer.
    return enabled.toArray( new IAuthorshipComputer[ enabled.size() ] );
  }

  /**
   * Enables or disables a computer for scope.
   */
  public void setComputerEnabled( IAuthorshipComputer computer, boolean bEnabled ) {
    // Writes under the same key that isComputerEnabled reads and setDefaultPreferences seeds.
    getStore().setValue( computer.getKey(), bEnabled );
  }

  /**
   * Returns true if the computer is enabled for scope.
   */
  public boolean isComputerEnabled( String sComputerKey ) {
    AuthorshipServiceComputers computers = getComputers();
    if( computers == null ) {
      // An unknown key, or no service at all, is reported as disabled instead of failing.
      return false;
    }
    IAuthorshipComputer computer = computers.getComputer( sComputerKey );
    if( computer == null ) {
      return false;
    }
    return isComputerEnabled( computer );
  }

  /**
   * Returns true if the computer is enabled for scope.
   */
  public boolean isComputerEnabled( IAuthorshipComputer computer ) {
    return getStore().getBoolean( computer.getKey() );
  }

  /**
   * Returns the location used to cache the author map.
   * @deprecated
   */
  @Deprecated
  public String getLocalAuthorMapLocation() {
    // The path comes out as the local storage dir for "com.ellelia.xtest.authorship", then
    // "team.util/authorMap.xml" below it.
    File configDir = FileUtil.getLocalStorageDir( getContext(), "com.ellelia.xtest.authorship" );
    configDir = new File( configDir, "team.util" );
    return new File( configDir, "authorMap.xml" ).toString();
  }

  static final String LOCAL_XMLMAP_MODE = "local";
  static final String SHARED_XMLMAP_MODE = "shared";

  public String getXmlPath() {
    return getStore().getString( "scope.xmlmap.file" );
  }

  public void setXmlPath( String sNewXmlPath ) {
    getStore().setValue( "scope.xmlmap.file", sNewXmlPath );
  }

  /**
   * Returns true if the XML file used to cache the author map is stored in the user directory.
   * Otherwise it is stored in an external directory.
   */
  public boolean isUseLocalXml() {
    // The mode and the path are stored under the keys declared in AuthorshipLocalSettingsProvider.
    String sMode = getStore().getString( "scope.mappings.location" );
    String sSharedPath = getStore().getString( "scope.xmlmap.file" );

    // use shared if there is a path setup, otherwise local
    if( UString.isEmpty( sSharedPath )
      || LOCAL_XMLMAP_MODE.equals( sMode ) ) {
      // Local is used whenever the shared path is empty, even if the mode says "shared"; with a
      // path set, only the mode "local" selects local. For example, mode "shared" with path ""
      // gives true.
      return true;
    }
    return false;
  }

  @Override
  public String getDisplayName() {
    return Messages.SCOPE_AND_AUTHORSHIP;
  }

  @Override
  public String getId() {
    return PREFERENCES_ID;
  }

  public static final String PREFERENCES_ID = "authorship.preferences.id"; //$NON-NLS-1$
}
