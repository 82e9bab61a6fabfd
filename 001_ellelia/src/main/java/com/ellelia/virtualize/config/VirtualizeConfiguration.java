/*
 * Builds JMS configurations from URLs and wires them up. One path subscribes a listener to a topic
 * filtered by group id; the other publishes a registration message for that group. Both read the
 * JMS settings from a URL, install this object's class loader on the configuration, and return a
 * small handle for a later unsubscribe or acknowledgement. main runs both paths against a server
 * and acknowledges each configuration it receives.
 */
package com.ellelia.virtualize.config;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class VirtualizeConfiguration {
    private static final String NL_REGISTRATION = "/registration";

	public static final String NL_CONFIGURATION_PATH = "virtualize/config/v1/broker/jdbc";

	public static final String NL_GROUP_ID = "groupId";
	
	private final ClassLoader _context;

	public VirtualizeConfiguration() {
		this(VirtualizeConfiguration.class.getClassLoader());
	}
	
	public VirtualizeConfiguration(ClassLoader context) {
		_context = context;
	}
	
	private static String getBaseUrl(String url) {
	  if ( url != null ) {
	    if (!url.endsWith(NL_CONFIGURATION_PATH) ) {
  	    if (!url.endsWith("/")) {
  	      url += "/";
  	    }
  	    url += NL_CONFIGURATION_PATH;
	    }
	  }
	  return url;
	}
	
	public JMSSubscriber registerListener(String configUrl, String groupId, VirtualizeConfigurationListener listener, IConfigurationProvider logger) {
		return registerRESTListener(getBaseUrl(configUrl), groupId, listener, logger);
	}
	
	public JMSSubscriber registerRESTListener(String configUrl, String groupId, VirtualizeConfigurationListener listener, IConfigurationProvider logger) {
	  debug(logger, "Retreiving JMS Configuration.", "registerRESTListener", VirtualizeConfiguration.class);
      JMSConfiguration jmsConfiguration = JMSConfiguration.createFromUrl(configUrl);
      debug(logger, "JMSConfiguration for listener received.\n\t" + jmsConfiguration.toString(), "registerRESTListener", VirtualizeConfiguration.class);
      jmsConfiguration.setContext(_context);
      if (groupId != null)
        jmsConfiguration.setMessageSelector(NL_GROUP_ID + " = '" + groupId.replace("'", "''") + "'");
      debug(logger, "Using JMS Configuration to connect remote subscriber.", "registerRESTListener", VirtualizeConfiguration.class);
      jmsConfiguration.subscribe(listener, logger);
      return new JMSSubscriber(jmsConfiguration);
	}
  
  public JMSPublisher registerGroupId(String registrationUrl, String groupId, IConfigurationProvider logger) {
    // The registration URL is the base URL plus /registration, so a base that already ends in the
    // configuration path only gets the suffix.
    return registerRESTGroupId(getBaseUrl(registrationUrl) + NL_REGISTRATION, groupId, logger);
  }

  public JMSPublisher registerRESTGroupId(String registrationUrl, String groupId, IConfigurationProvider logger) {
    debug(logger, "Creating JMS Publisher.", "registerRESTGroupId", VirtualizeConfiguration.class);
    JMSConfiguration jms = JMSConfiguration.createFromUrl(registrationUrl);
    debug(logger, "JMSConfiguration for registering received.\n\t" + jms.toString(), "registerRESTGroupId", VirtualizeConfiguration.class);
    jms.setContext(_context);
    JMSPublisher publish = new JMSPublisher(jms);
    publish.registerWithVirtualize(groupId, logger);
    return publish;
  }
  
  /**
   * Without a logger, the message goes to standard output after a line naming this class.
   */
  private static void debug(IConfigurationProvider logger, Object msg, String method, Object obj) {
    if (logger == null) {
      System.out.println("null logger in " + VirtualizeConfiguration.class.getName());
      System.out.println(msg.toString());
      return;
    }
    logger.debug(msg, method, obj);
  }
	
	public static void main(String[] vars) throws Exception {
	    // The server URL and group id come from system properties, defaulting to a local server
	    // and the group test.
	    String base = System.getProperty("parasoft.virtualize.server.url", "http://localhost:9080");
	    String groupId = System.getProperty("parasoft.virtualize.group.id", "test");
	    final VirtualizeConfiguration virt = new VirtualizeConfiguration();
		
		// Subscribes before registering, so the configuration the server answers the registration
		// with is received; the listener acknowledges once the registration has returned its publisher.
		final JMSPublisher[] publisher = new JMSPublisher[1];
		final CountDownLatch registered = new CountDownLatch(1);
		
		VirtualizeConfigurationListener listener = new VirtualizeConfigurationListener() {
		    
            @Override
            public void configurationChanged(Map<String,String> configuration) {
                System.out.println(configuration);
                try {
                    // An interrupt while waiting returns without sending the acknowledgement.
                    registered.await();
                } catch (InterruptedException e) {
                    return;
                }
                publisher[0].acknowledge(configuration.get(NL_GROUP_ID), configuration.get("virtualizeMode"), configuration.get("logLevel"), configuration.get("logDestinationType"), configuration.get("logFilePath"), null);
            }
        };
		virt.registerListener(base, groupId, listener, null);
		publisher[0] = virt.registerGroupId(base, groupId, null);
		registered.countDown();
		
		
		// Busy loop that keeps main alive so the JMS delivery thread can go on calling the
		// listener.
		while(true) {
			Thread.yield();
		}
	}
}
