package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

/**
 * Creates the configuration provider that supplies mode and logging settings to the proxy.
 */
public interface IConfigurationProviderFactory {
   
   /**
    * Gets the provider.
    * 
    * @return Implementation of IConfigurationProvider.
    */
   public IConfigurationProvider createConfiguration();
}
