/*
 * ProxyDriverManager.initFactory selects this factory for "remote" or "jms"; each call returns a
 * new RemoteConfigurationProvider.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

public class RemoteConfigurationProviderFactory implements IConfigurationProviderFactory {

	public IConfigurationProvider createConfiguration() {
		return new RemoteConfigurationProvider();
	}

}
