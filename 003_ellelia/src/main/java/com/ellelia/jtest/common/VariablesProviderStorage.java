package com.ellelia.jtest.common;

import com.ellelia.jtest.common.variables.ConfigurationVariableProvider;
import com.ellelia.jtest.common.variables.JsonVariableProvider;
import com.ellelia.jtest.common.variables.WorkspaceVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * Storage for some internal {@link IDynamicVariableProvider IDynamicVariableProviders}. They need to provides their
 * variables after start of tool control. Setting data in this class allow provides resolve their passed variables.
 *  
 */
public class VariablesProviderStorage {
  
  /**
   * Sets path to Jtest data directory.
   * 
   */
  public static void setDataLocation(String sPath){
    // The provider is null when service lookup did not find exactly one instance; the path is then
    // silently dropped.
    if (_JSON_VARIABLE_PROVIDER!=null){
      _JSON_VARIABLE_PROVIDER.setDataLocation( sPath );
    }
  }
  
  /**
   * Sets path to tool installation directory.
   * 
   */
  public static void setInstallDir(String sPath){
    if (_CONFIGURATION_VARAIABLE_PROVIDER!=null){
      _CONFIGURATION_VARAIABLE_PROVIDER.setInstallDir( sPath );
    }
  }
  
  /**
   * Sets path to workspace directory.
   * 
   */
  public static void setWorkspaceDir(String sPath){
    if (_WORKSPACE_VARAIABLE_PROVIDER!=null){
      _WORKSPACE_VARAIABLE_PROVIDER.setWorkspaceDir( sPath );
    }
  }
  
  /**
   * Returns the provider only when exactly one service matches the component name; zero or several
   * matches give null and a debug message.
   */
  private static IDynamicVariableProvider getProviderService(String sComponentName){
    List<IDynamicVariableProvider> cProviders = ServiceUtil.getServices(IDynamicVariableProvider.class, ServiceUtil.createComponentNameFilter( sComponentName ));
    if (cProviders.size()==1){
      return cProviders.get( 0 );
    }
    Logger.getLogger().debug(sComponentName+" could not be found in exacly one instance, variables will not be resolved");
    return null;
  }
  
  /**
   * Providers are looked up once during class initialization; a provider registered later is never
   * picked up. The cast fails at class initialization if the matched service has another type.
   */
  private static final JsonVariableProvider _JSON_VARIABLE_PROVIDER = (JsonVariableProvider)getProviderService("com.ellelia.jtest.common.variables.JsonVariableProvider");
  private static final ConfigurationVariableProvider _CONFIGURATION_VARAIABLE_PROVIDER = (ConfigurationVariableProvider)getProviderService("com.ellelia.jtest.common.variables.ConfigurationVariableProvider");
  private static final WorkspaceVariableProvider _WORKSPACE_VARAIABLE_PROVIDER = (WorkspaceVariableProvider)getProviderService("com.ellelia.jtest.common.variables.WorkspaceVariableProvider");
  
}
