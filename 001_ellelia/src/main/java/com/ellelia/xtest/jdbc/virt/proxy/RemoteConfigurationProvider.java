package com.ellelia.xtest.jdbc.virt.proxy;

/**
 * All values for local file settings are dropped here, so log level, file path, destination type
 * and mode set this way have no effect.
 */
public class RemoteConfigurationProvider extends AbstractRemoteConfigurationProvider {

	// =========================================================================
	//  Setters for local file properties.
	// =========================================================================
	 
	@Override
	public void setLogLevel(int logLevel) {
		// do nothing 
	}

	@Override
	public void setLogFilePath(String filePath) {
		// do nothing		
	}

	@Override
	public void setLogDestinationType(String destType) {
		// do nothing
	}
	
	@Override
	public void setVirtualizeMode(String mode) {
		// do nothing
	}
	
}
