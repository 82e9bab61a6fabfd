/*
 * Loads a provider's configurations only when the preferences enable it, the provider is enabled,
 * it is connected and a supported engine is chosen. The base loader runs isEnabled, isAvailable,
 * isConnected and isSupportedEngineChosen in that order. Because isEngineRequired returns true,
 * the connection and engine checks always run, and isParallelLoad makes the configurations load
 * concurrently. checkForChanges keeps the connection state seen on its last call.
 */
package com.ellelia.xtest.common.ui.configs;

import com.ellelia.xtest.common.configs.IDtpTestConfigurationDataProvider;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.util.InstalledToolsUtil;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;

/**
 * Dtp provider node.
 */
class DtpProviderNode extends ProviderNode {
  
  /**
   * Null until the first checkForChanges call, so that first call reports a change.
   */
  private Boolean _lastConnectionState = null;
  
  /**
   * Creates node for specified provider instance.
   *  
   * @param provider
   *          provider which should be represented by this node
   * @param input
   *          data input used by the navigator.
   */
  DtpProviderNode( ITestConfigurationDataProvider provider, ConfigTreeInput input ) {
    super( provider, input );
  }

  @Override
  boolean isEnabled() {
    // Missing preferences count as disabled, which the loader turns into the Disabled state.
    IDtpPreferences preferences = PreferencesServiceUtil.getPreferences( 
      IDtpPreferences.class, UIServiceContext.get() );
    if( preferences != null && preferences.isEnabled() ) {
      return true;
    }
    return false;
  }

  @Override
  boolean isAvailable() {
    // Availability is the provider's own enabled flag, separate from the preference checked above.
    return getProvider().isEnabled();
  }

  @Override
  protected boolean isParallelLoad() {
    return true;
  }

  @Override
  boolean isEngineRequired() {
    return true;
  }

  @Override
  boolean isConnected() {
    IDtpTestConfigurationDataProvider dtpProvider = getDtpProvider();
    if (dtpProvider == null) {
      return false;
    }
    return dtpProvider.isDtpConnected();
  }

  @Override
  public boolean checkForChanges() {
    Boolean lastConnectionState = _lastConnectionState;
    _lastConnectionState = isConnected();
    // Example: previous null and now true gives true; previous true and now true gives false;
    // previous true and now false gives true.
    if (_lastConnectionState.equals( lastConnectionState )) {
      return false;
    }
    return true;
  }
  
  @Override
  boolean isSupportedEngineChosen() {
    String sEngineIdentifier = InstalledToolsUtil.getEnabledEngineIdentifier();
    IDtpTestConfigurationDataProvider dtpProvider = getDtpProvider();
    if (dtpProvider == null) {
      return false;
    }
    return dtpProvider.isEngineSupported( sEngineIdentifier );
  }
  
  private IDtpTestConfigurationDataProvider getDtpProvider() {
    ITestConfigurationDataProvider provider = getProvider();
    // On a provider of another type this logs and returns null, and both callers turn that null
    // into false.
    if (! (provider instanceof IDtpTestConfigurationDataProvider)) {
      Logger.getLogger().error( "DtpProviderNode does not have instance of IDtpTestConfigurationDataProvider provider" );
      return null;
    }
    return (IDtpTestConfigurationDataProvider)provider;
  }
}
