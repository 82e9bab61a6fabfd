package com.ellelia.xtest.jdbc.virt.proxy;

/**
 * Property names and constant values shared by the JDBC proxy driver and its configuration
 * providers.
 */
public interface JDBCProxyDriverManagerConst {

	/**
	 * The property used to set the virtualization mode
	 */
	public static final String VIRTUALIZATION_MODE = "parasoft.virtualize.mode";

	/**
	 * Mode names map to the numeric codes below; the inactive name has no code of its own here.
	 */
	static final String MODE_NAME_RECORD = "record";
	static final int MODE_RECORD = 1;
	static final String MODE_NAME_VIRTUALIZE = "virtualize";
	static final int MODE_STUB = 2;
	static final String MODE_NAME_INACTIVE = "inactive";
	static final String MODE_NAME_PASSTHROUGH = "passthrough";
	static final int MODE_PASSTHROUGH = 3;
	static final String MODE_NAME_HYBRID = "hybrid";
	static final int MODE_HYBRID = 4;

	/**
	 * The default property used to log requests and response errors
	 */
	public static final String VIRTUALIZATION_LOG_DEFAULT = "parasoft.virtualize.log.default";

	/**
	 * Error log level string values can be one of:
	 * <ul>
	 * <li>off is 0</li>
	 * <li>error is 1</li>
	 * <li>debug is 2</li>
	 * <li>debug with stack traces is 3</li>
	 * <li>debug with traffic no traces is 4</li>
	 * <li>debug with traffic and traces is 5</li>
	 * </ul>
	 */
	public static final String VIRTUALIZATION_LOG_LEVEL = "parasoft.virtualize.log.level";
	/**
	 * Numeric log levels matching the list above; higher values add more output, up to
	 * LOG_LEVEL_MAX_VALUE.
	 */
	public static final int LOG_LEVEL_OFF = 0;
	public static final int LOG_LEVEL_ERROR = 1;
	public static final int LOG_LEVEL_DEBUG = 2;
	public static final int LOG_LEVEL_DEBUG_WITH_STACKTRACES = 3;
	public static final int LOG_LEVEL_DEBUG_WITH_TRAFFIC_NO_TRACES = 4;
	public static final int LOG_LEVEL_DEBUG_WITH_TRAFFIC_AND_TRACES = 5;
	/**
	 * Upper bound for log levels; keep equal to the highest level when adding one.
	 */
	public static final int LOG_LEVEL_MAX_VALUE = 5;

	/**
	 * Determines which provider will be used
	 * <ul>
	 * <li>no property set or unknown value is local</li>
	 * <li>remote value is PROVIDER_REMOTE</li>
	 * <li>property value is PROVIDER_PROPERTY</li>
	 * <li>jms value is PROVIDER_JMS</li>
	 * <li>poll value is PROVIDER_POLL</li>
	 * </ul>
	 */
	public static final String VIRTUALIZATION_CONFIGURATION_PROVIDER = "parasoft.virtualize.configuration.provider";
	/**
	 * Values accepted by VIRTUALIZATION_CONFIGURATION_PROVIDER.
	 */
	public static final String PROVIDER_REMOTE = "remote";
	public static final String PROVIDER_JMS = "jms";
	public static final String PROVIDER_LOCAL = "local";
	public static final String PROVIDER_PROPERTY = "property";
	public static final String PROVIDER_POLL = "poll";

	/**
	 * The string ID used to set a group ID Can be set if REMOTE provider selected
	 */
	public static final String VIRTUALIZATION_GROUP_ID = "parasoft.virtualize.group.id";

	/**
	 * Time period between polling for changes in Virtualize server configuration.
	 * Can be set if PROVIDER_POLL selected
	 */
	public static final String VIRTUALIZATION_POLL = "parasoft.virtualize.poll";

	/**
	 * The Virtualize Server URL setting. Can be set if REMOTE or PROVIDER_POLL provider selected
	 * 
	 * <p>
	 * e.g., http://localhost:9080
	 */
	public static final String VIRTUALIZATION_SERVER_URL = "parasoft.virtualize.server.url";

	/**
	 * The Virtualize Server Path used to override the default server path.
	 * Can be set if REMOTE or PROVIDER_POLL provider selected
	 *
	 * <p>
	 * e.g., /parasoft/soavirt
	 */
	public static final String VIRTUALIZATION_SERVER_PATH = "parasoft.virtualize.server.path";

	/**
	 * Log Destination property
	 * <ul>
	 * <li>stdout is VIRTUALIZATION_LOG_DESTINATION_STDOUT
	 * <li>stderr is VIRTUALIZATION_LOG_DESTINATION_STDERR
	 * <li>file is VIRTUALIZATION_LOG_DESTINATION_FILE
	 * <li>server is VIRTUALIZATION_LOG_DESTINATION_SERVER
	 * </ul>
	 */
	public final static String VIRTUALIZATION_LOG_DESTINATION = "parasoft.virtualize.log.destination";
	/**
	 * Values accepted by VIRTUALIZATION_LOG_DESTINATION.
	 */
	public final static String VIRTUALIZATION_LOG_DESTINATION_STDOUT = "stdout";
	public final static String VIRTUALIZATION_LOG_DESTINATION_STDERR = "stderr";
	public final static String VIRTUALIZATION_LOG_DESTINATION_FILE = "file";
	public final static String VIRTUALIZATION_LOG_DESTINATION_SERVER = "server";

	/**
	 * Parasoft Logging Location property
	 */
	public final static String VIRTUALIZATION_LOG_FILE_LOCATION = "parasoft.virtualize.log.file.location";

	/**
	 * Property to specify whether JDBC Driver connects directly or to the JDBC Proxy Driver
	 * Whatever the case is remains transparent to the user
	 */
	public static final String DRIVER_PROXIES_CONNECTIONS_DIRECTLY = "parasoft.virtualize.driver.proxy.direct";

	/**
	 * Property to specify whether to register the JDBCProxyDriver's Reference Driver with the DriverManager
	 * ie. DriverManager#registerDriver(referenceDriver);
	 */
	public static final String REGISTER_JDBCPROXYDRIVER_IN_DRIVERMANAGER = "parasoft.virtualize.driver.register.jdbcproxydriver.in.drivermanager";

	/**
	 * Property to specify the stored procedure prefix to append to the passed in stored procedure
	 */
	public static final String PROCEDURE_PREFIX = "parasoft.virtualize.driver.procedure.prefix";

	/**
	 * Marker string used to tag result set data.
	 */
	public static final String RESULT_SET = "@Parsoft@ResultSet";
}
