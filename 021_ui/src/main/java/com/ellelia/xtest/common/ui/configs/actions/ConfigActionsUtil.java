package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;

import java.util.Collection;

/**
 * Helper methods for configuration actions.
 */
final class ConfigActionsUtil {

  /**
   * Static helpers only; not instantiable.
   */
  private ConfigActionsUtil() {/**/}

  /**
   * Shows dialog with notification.
   * 
   * @param action - action that caused the message
   * @param sMsg - message
   */
  static void notifyFromAction( AbstractConfigTreeAction action, String sMsg ) {
    IXDialogsFactory factory = UUIApplication.get().getXDialogsFactory();
    IXMessageDialog dialog = factory.createMessageDialog();
    dialog.setTitle( action.getLabel() );
    dialog.setMessage( sMsg );
    dialog.open();
  }

  /**
   * Returns data provider for configuration URL.
   * 
   * @param sConfigUrl - URL
   * @param service - service to use, may be null
   * @return data provider or null
   */
  static ITestConfigurationDataProvider getProviderForUrl( String sConfigUrl,
                                                           ITestConfigurationsService service )
  {
    // A null service means no provider can be found, same as no match.
    if( service == null ) {
      return null;
    }
    Collection<ITestConfigurationDataProvider> providers = service.getDataProviders();
    for( ITestConfigurationDataProvider provider : providers ) {
      // The first provider in the service's order that accepts the URL wins.
      if( provider.accept( sConfigUrl ) ) {
        return provider;
      }
    }
    return null;
  }

  /**
   * Returns whether URL is free, i.e. there is no other configuration at given location.
   * 
   * @param candidate - url to check
   * @param service - service to use
   * @return true if URL is free to use
   */
  static boolean isFreeUrl( ConfigurationUrl candidate, ITestConfigurationsService2 service ) {
    // The second argument is passed as true for every lookup here, the same as in nextFreeUrl.
    if( service.getTestConfiguration( candidate.toExternalForm(), true ) == null ) {
      return true;
    }
    return false;
  }

  /**
   * Returns next free url with prefer to use unchanged <code>sNameBase</code>.
   * 
   * @param sAnalyzerId - analyzer id to use
   * @param sProtocol - protocol
   * @param sNameBase - proposed name base, next iteration will change it
   * @param service - service to use
   * @return free URL or null if none was found
   * @see #isFreeUrl(ConfigurationUrl, ITestConfigurationsService2)
   */
  static ConfigurationUrl nextFreeUrl( String sAnalyzerId,
                                       String sProtocol,
                                       String sNameBase,
                                       ITestConfigurationsService2 service )
  {
    // A trailing "(n)" or "()" suffix is stripped first so duplicating "Cfg (2)" yields "Cfg
    // (3)"-style names, not "Cfg (2) (1)".
    if( sNameBase.trim().matches( ".*\\(\\d*\\)$" ) ) {
      sNameBase = sNameBase.substring( 0, sNameBase.lastIndexOf( '(' ) );
    }
    // Trim after stripping removes the space left before "(".
    sNameBase = sNameBase.trim();
    ConfigurationUrl sCandidate = new ConfigurationUrl( sAnalyzerId, sProtocol, sNameBase );
    if( service.getTestConfiguration( sCandidate.toExternalForm(), true ) == null ) {
      return sCandidate;
    }
    // iterates to find free index, this may be inefficient
    for( int counter = 1; counter > 0; ++counter ) {
      // Example: base "Cfg" with "Cfg" and "Cfg (1)" taken gives "Cfg (2)".
      String sName = NLS.getFormatted( "{0} ({1})", sNameBase, counter ); //$NON-NLS-1$
      sCandidate = new ConfigurationUrl( sAnalyzerId, sProtocol, sName );
      if( service.getTestConfiguration( sCandidate.toExternalForm(), true ) == null ) {
        return sCandidate;
      }
    }
    return null;
  }
}
