package com.ellelia.xtest.lic.client.internal.validator.network;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a list of messages that build connection log.
 */
public final class LicenseServerConnectionLog
{

  /**
   * Messages are kept in insertion order. getList returns this live list.
   */
  private final List<String> _messages;

  public LicenseServerConnectionLog()
  {
    super();
    _messages = new ArrayList<String>();
  }

  /**
   * Adds a new message to connection log.
   * 
   * @param message Message that will be added to connection log.
   */
  public void addLog( String message )
  {
    _messages.add( message );
  }

  /**
   * Returns connection log as list. Each element of list is connection log message.
   * 
   * @return connection log as list of strings.
   */
  public List<String> getList()
  {
    return _messages;
  }

  /**
   * Prints all connection log messages at debug level.
   */
  public void printLogs() {
    // Output is at debug level only, bracketed by start and end markers.
    Logger.getLogger().debug("Starting LS connection report:");
    for(String sMessage : _messages){
      Logger.getLogger().debug( sMessage );
    }
    Logger.getLogger().debug("LS connection report over");
  }
}
