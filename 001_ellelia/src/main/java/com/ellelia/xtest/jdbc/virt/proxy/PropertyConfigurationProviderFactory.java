/*
 * Returns a new PropertyConfigurationProvider on each call, sharing no state between the instances
 * it creates.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

public class PropertyConfigurationProviderFactory implements IConfigurationProviderFactory {

	@Override
	public IConfigurationProvider createConfiguration() {
		return new PropertyConfigurationProvider();
	}

}
