package com.ellelia.xtest.jdbc.virt.proxy.polling;

/**
 * The JDBC Controller description returned by the Virtualization Server when the agent registers:
 * the mode and the logging settings to apply.
 */
public class JdbcController {

    /**
     * Kept as the text the server sent; nothing here checks it against the known modes.
     */
    private String mode;
    /**
     * Null while the server sent no level, so the current level is kept.
     */
    private Integer logLevel;
    private String logDest;
    private String logFile;

    public String getMode() {
        return mode;
    }

    public void setMode( String mode ) {
        this.mode = mode;
    }

    public Integer getLogLevel() {
        return logLevel;
    }

    /**
     * Takes an int, so once the server has sent a level the field cannot go back to null.
     */
    public void setLogLevel( int logLevel ) {
        this.logLevel = logLevel;
    }

    public String getLogDest() {
        return logDest;
    }

    public void setLogDest( String logDest ) {
        this.logDest = logDest;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile( String logFile ) {
        this.logFile = logFile;
    }
}
