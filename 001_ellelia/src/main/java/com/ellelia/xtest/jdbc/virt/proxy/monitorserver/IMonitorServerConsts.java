/*
 * Shared constants for a monitor server: default ports for its configuration and net-logger
 * sockets, the command-line flags and default file names it accepts, help and verbose switches,
 * two client-type names and an error-message prefix.
 */
package com.ellelia.xtest.jdbc.virt.proxy.monitorserver;

public interface IMonitorServerConsts {

    int       DEFAULT_CONFIG_MS_PORT                      = 18974;
    int       DEFAULT_NETLOGGER_MS_PORT                   = 19999;

    String    CONFIG_PORT_ARG                             = "-cp";
    String    NET_LOGGER_PORT_ARG                         = "-np";
    String    SERVER_LOG_FILE                             = "-f";
    String    PROXY_SETTINGS                              = "-ini";

    String    DEFAULT_SERVER_LOG_FILE                     = "monitorserver.log";
    String    DEFAULT_PROXY_SETTINGS_FILE                 = ".pdm.ini";
    
    String    HELP_1_ARG                                  = "-h";
    String    HELP_2_ARG                                  = "-help";
    /**
     * As an interface field this is implicitly static and final, so it stays false and cannot be
     * set at runtime; the same holds for B_VERBOSE.
     */
    boolean   B_SHOW_HELP                                 = false;
    String    VERBOSE_ARG                                 = "-v";
    boolean   B_VERBOSE                                   = false;

    String    DBC_MONITOR_CLIENT                          = "DBC_MONITOR_CLIENT";
    String    PROXY_DRIVER_CLIENT                         = "PROXY_DRIVER_CLIENT";
    
    String    CANNOT_OPEN_SOCKET_PORT                     = "Cannot open socket at port ";
    
    /**
     * Read once from the JVM's line.separator property when the interface is initialized.
     */
    String    LS                                          = System.getProperty( "line.separator" );
    
}
