/*
 * Getter and setter pairs for a data source's mode, log destination type, log file path, log
 * level, server URL, server path and group id, plus access to its configuration provider.
 */
package com.ellelia.virtualize.config.jdbc;

public interface IParasoftDataSource {

	public IConfigurationProvider getProvider();

	public void setVirtualizeMode(String mode);

	public String getVirtualizeMode();

	public void setLogDestinationType(String logDestinationType);

	public String getLogDestinationType();

	public void setLogFilePath(String logfilepath);

	public String getLogFilePath();

	public void setLogLevel(int loglevel);

	public int getLogLevel();

	public void setVirtualizeServerUrl(String virtualizeServerUrl);

	public String getVirtualizeServerUrl();

	public void setVirtualizeServerPath(String virtualizeServerPath);

	public String getVirtualizeServerPath();

	public void setVirtualizeGroupId(String virtualizeGroupId);

	public String getVirtualizeGroupId();

	/**
	 * This value has no setter here, so implementations must supply it themselves.
	 */
	public String getOriginalUrl();

}
