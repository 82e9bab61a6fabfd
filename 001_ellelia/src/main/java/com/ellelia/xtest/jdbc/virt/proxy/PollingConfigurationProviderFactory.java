/*
 * Returns a new PollingConfigurationProvider on each call, sharing no state between the instances
 * it creates.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

public class PollingConfigurationProviderFactory implements IConfigurationProviderFactory {

	@Override
	public IConfigurationProvider createConfiguration() {
		return new PollingConfigurationProvider();
	}

}
