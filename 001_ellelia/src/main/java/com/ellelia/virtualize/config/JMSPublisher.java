/*
 * Turns registration and acknowledgement data into string maps and sends each one through the
 * wrapped configuration's publish, which opens and closes its own connection per message.
 */
package com.ellelia.virtualize.config;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.util.HashMap;
import java.util.Map;

public class JMSPublisher {

  private final JMSConfiguration _jms;

  public JMSPublisher(JMSConfiguration jms) {
    _jms = jms;
  }
  
  public void registerWithVirtualize(String groupId, IConfigurationProvider logger) {
    if (logger != null) logger.debug("Publishing to JMS for groupId: " + groupId, "registerWithVirtualize", this);
    Map<String, String> message = new HashMap<String, String>();
    message.put("register", groupId);
    _jms.publish(message, logger);
  }
  
  /**
   * The mode and the log destination type are lower-cased, with null kept as null, so a value such
   * as Ab is sent as ab. The other values go out unchanged.
   */
  public void acknowledge(String groupId, String mode, String logLevel, String logDest, String logFile, IConfigurationProvider logger) {
    Map<String, String> message = new HashMap<String, String>();
    message.put("acknowledge", groupId);
    message.put("virtualizeMode", mode != null ? mode.toLowerCase() : null);
    message.put("logLevel", logLevel);
    message.put("logDestinationType", logDest != null ? logDest.toLowerCase() : null);
    message.put("logFilePath", logFile);
    _jms.publish(message, logger);
  }
}
