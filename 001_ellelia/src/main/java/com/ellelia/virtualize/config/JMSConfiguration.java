/*
 * Holds the JNDI and JMS settings for one broker destination and uses them either to keep a topic
 * subscription open or to send one-off map messages. The settings come from a string map, given
 * directly or read from a URL, and the JNDI environment is built from them. Every JMS type is
 * reached by reflection through a configurable class loader, which serves as the thread context
 * loader while subscribe or publish runs. subscribe keeps its JNDI context, connection and session
 * in fields so that unsubscribe can release them later, while publish opens and closes its own
 * resources on each call.
 */
package com.ellelia.virtualize.config;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.json.VirtualizeJSONConfigurationReader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

public class JMSConfiguration {

	private String uri;
	private String destination;
	private String connectionFactory;
	private String initialContext;
	
	private String destType;
	
	private String messageSelector;
	
	private String username;
	private String password;
	
	private InitialContext jndi;
	private Object session;
	private Object conn;
	
	/**
	 * Loader used to resolve the JMS API types and to define the listener proxy. It defaults to
	 * the loader of this class, and setContext replaces it; the replacement must happen before
	 * subscribe or publish to take effect.
	 */
	private ClassLoader context;
	{
		context = getClass().getClassLoader();
	}
	
	/**
	 * Keys carry a leading underscore, and an absent key leaves its setting null. A null map
	 * yields a configuration whose uri is null, so subscribe and publish on it return at once.
	 */
	public static JMSConfiguration createFromMap(Map<String, String> map) {
		JMSConfiguration config = new JMSConfiguration();
		if (map != null) {
			config.setUri(map.get("_uri"));
			config.setDestination(map.get("_destination"));
			config.setConnectionFactory(map.get("_connectionFactory"));
			config.setInitialContext(map.get("_initialContext"));
			config.setDestType(map.get("_destType"));
			config.setMessageSelector(map.get("_messageSelector"));
			config.setUsername(map.get("_username"));
			config.setPassword(map.get("_password"));
		}
		return config;
	}
	
	public static JMSConfiguration createFromUrl(String url) {
		return createFromMap(VirtualizeJSONConfigurationReader.readConfiguration(url));
	}
	
	public String getUri() {
		return uri;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public String getDestination() {
		return destination;
	}
	
	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	public String	getMessageSelector() {
		return this.messageSelector;
	}
	
	public void setMessageSelector(String messageSelector) {
		this.messageSelector = messageSelector;
	}
	
	public String getConnectionFactory() {
		return connectionFactory;
	}
	
	public void setConnectionFactory(String connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	
	public String getInitialContext() {
		return initialContext;
	}
	
	public void setInitialContext(String initialContext) {
		this.initialContext = initialContext;
	}
	
	public String getDestType() {
		return destType;
	}
	
	public void setDestType(String destType) {
		this.destType = destType;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Lists only the connection settings, leaving out the selector and the credentials.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("JMS Configuration:").append("\n");
		builder.append("\turi: ").append(getUri()).append("\n");
		builder.append("\tinitialContext: ").append(getInitialContext()).append("\n");
		builder.append("\tconnectionFactory: ").append(getConnectionFactory()).append("\n");
		builder.append("\tdestination: ").append(getDestination()).append("\n");
		builder.append("\tdestType: ").append(getDestType()).append("\n");
		
		return builder.toString();
	}
	
	/**
	 * Builds the JNDI environment from the standard provider URL and initial context factory keys.
	 * The security principal and credentials are added only when the username has non-whitespace
	 * content, so a username of two spaces connects without credentials.
	 */
	private Properties getProperties() {
		Properties props = new Properties();
		props.setProperty("java.naming.provider.url", getUri());
		props.setProperty("java.naming.factory.initial", getInitialContext());
		if (username != null && username.trim().length() > 0) {
		  props.setProperty("java.naming.security.principal", username);
	      props.setProperty("java.naming.security.credentials", password);
		}
		return props;
	}
	
	public void subscribe(VirtualizeConfigurationListener listener) {
	  subscribe(listener, null);
	}
	
	/**
	 * Any failure, from the JNDI lookup to starting the connection, is caught and then logged or
	 * printed rather than thrown, so the caller gets no signal. The fields may then hold only the
	 * objects created before the failure, and unsubscribe still releases those.
	 */
	public void subscribe(VirtualizeConfigurationListener listener, IConfigurationProvider logger) {
	  if (uri == null) return;
	  
	  ClassLoader original = Thread.currentThread().getContextClassLoader();
	  try {
        // JMS types are resolved reflectively through the configured class loader
        Thread.currentThread().setContextClassLoader(context);
        
        
        Properties props = getProperties();
        // Adds an environment entry topic.<destination> whose value is the destination name before
        // the context is built, so it is part of the environment that the later lookup of the
        // destination sees.
        props.setProperty("topic." + getDestination(), getDestination());

        if (logger != null ) logger.debug("Creating JMS InitialContext", "subscribe", this);
        jndi = new InitialContext(props);

        Object connectionFactory = jndi.lookup(getConnectionFactory());

        if (logger != null ) logger.debug("Creating Topic Connection.", "subscribe", this);
        Method createTopicConnection = connectionFactory.getClass().getMethod(
            "createTopicConnection");
        conn = createTopicConnection.invoke(connectionFactory);

        if (logger != null ) logger.debug("Creating Topic Session.", "subscribe", this);
        Class<?> sessionClass = context.loadClass("javax.jms.Session");
        Field autoAcknowledge = sessionClass.getField("AUTO_ACKNOWLEDGE");
        Method createTopicSession = conn.getClass().getMethod("createTopicSession", boolean.class,
            int.class);
        // The session is non-transacted and acknowledges automatically. The AUTO_ACKNOWLEDGE value
        // is read from the Session class visible to the configured loader, not from a compile-time
        // constant.
        session = createTopicSession.invoke(conn, false, autoAcknowledge.getInt(null));

        if (logger != null ) logger.debug("Creating Topic Subscriber.", "subscribe", this);
        Class<?> topicClass = context.loadClass("javax.jms.Topic");
        Object subscriber;
        Object topic = jndi.lookup(getDestination());
        // With a selector, the three-argument form is used with noLocal false, so only messages
        // matching it, such as groupId = 'test', reach the listener. Without a selector, every
        // message on the topic is delivered.
        if (messageSelector != null) {
          Method createSubscriber = session.getClass().getMethod("createSubscriber", topicClass,
              String.class, boolean.class);
          subscriber = createSubscriber.invoke(session, topic, messageSelector, false);
        } else {
          Method createSubscriber = session.getClass().getMethod("createSubscriber", topicClass);
          subscriber = createSubscriber.invoke(session, topic);
        }

        if (logger != null ) logger.debug("Topic session created.", "subscribe", this);

        Class<?> listenerClass = context.loadClass("javax.jms.MessageListener");
        Method setMessageListener = subscriber.getClass().getMethod("setMessageListener",
            listenerClass);

        // The proxy implements MessageListener with the given listener as its invocation handler,
        // so each onMessage call lands in the listener's invoke method.
        Object proxy = Proxy.newProxyInstance(context, new Class[] { listenerClass }, listener);

        setMessageListener.invoke(subscriber, proxy);

        if (logger != null ) logger.debug("Starting topic connection.", "subscribe", this);
        // The connection starts only after the listener is attached, so a consumer is already in
        // place when delivery begins.
        Method start = conn.getClass().getMethod("start");
        start.invoke(conn);
        if (logger != null ) logger.debug("Topic Subscriber created and starting connection.", "subscribe", this);
      } catch (final Throwable t) {
        if (logger != null ) logger.error(t.getMessage(), t);
        else {
          System.out.println("com.ellelia.virtualize.config.JMSConfiguration.subscribe() ERROR: " + t.getMessage());
          t.printStackTrace();
        }
      } finally {
        Thread.currentThread().setContextClassLoader(original);
      }
    }
	
	/**
	 * Closes the session, stops and closes the connection, then closes the JNDI context, in that
	 * order. Each step swallows its own failure, so a field left null by a failed or absent
	 * subscribe is passed over.
	 */
	public void unsubscribe(){
	  close(session);
	  stop(conn);
	  close(conn);
	  close(jndi);
	}
	
	/**
	 * Every resource here is a local variable that shadows the field of the same name, so a
	 * publish never disturbs an open subscription and nothing outlives the call.
	 */
	public void publish(Map<String,String> message, IConfigurationProvider logger) {
	  if (uri == null) return;
	  
	  InitialContext jndi = null;
	  
	  Properties props = getProperties();
      
      Object conn = null;
      Object session = null;
      Object producer = null;
      ClassLoader original = Thread.currentThread().getContextClassLoader();
      try {
          Thread.currentThread().setContextClassLoader(context);
	      jndi = new InitialContext(props);
	      
	      if (logger != null ) logger.debug("ConnectionFactory creating connection.", "publish", this);
	      Object connFact = jndi.lookup(getConnectionFactory());
	      Method createConnection = connFact.getClass().getMethod("createConnection");
	      conn = createConnection.invoke(connFact);

	      if (logger != null ) logger.debug("Starting publisher connection.", "publish", this);
	      Method start = conn.getClass().getMethod("start");
	      start.invoke(conn);

	      if (logger != null ) logger.debug("Creating publisher session.", "publish", this);
	      Method createSession = conn.getClass().getMethod("createSession", boolean.class, int.class);
	      Class<?> sessionClass = context.loadClass("javax.jms.Session");
	      Field autoAcknowledge = sessionClass.getField("AUTO_ACKNOWLEDGE");
	      session = createSession.invoke(conn, false, autoAcknowledge.getInt(null));

	      if (logger != null ) logger.debug("Creating message to be sent.", "publish", this);
	      Method createMapMessage = session.getClass().getMethod("createMapMessage");
	      Object mapMessage = createMapMessage.invoke(session);

	      Method setString = mapMessage.getClass().getMethod("setString", String.class, String.class);
	      // Each entry becomes a string property of the map message. A null message map throws
	      // here, inside the try, and is handled like any other failure.
	      for (Map.Entry<String, String> entry : message.entrySet()) {
	        setString.invoke(mapMessage, entry.getKey(), entry.getValue());
	      }
	      
	      if (logger != null ) logger.debug("Creating message destination.", "publish", this);
	      Class<?> destClass = context.loadClass("javax.jms.Destination");
	      Object dest = jndi.lookup(getDestination());

	      if (logger != null ) logger.debug("Creating session producer.", "publish", this);
	      Method createProducer = session.getClass().getMethod("createProducer", destClass);
	      producer = createProducer.invoke(session, dest);

	      if (logger != null ) logger.debug("Sending message.", "publish", this);
	      Class<?> messageClass = context.loadClass("javax.jms.Message");
	      Method send = producer.getClass().getMethod("send", messageClass);
	      send.invoke(producer, mapMessage);
	      if (logger != null ) logger.debug("Published message: " + message.toString(), "publish", this);
	  } catch (final Throwable t) {
		if (logger != null ) logger.error(t.getMessage(), t);
        else {
          System.out.println("com.ellelia.virtualize.config.JMSConfiguration.publish() ERROR: " + t.getMessage());
          t.printStackTrace();
        }
	  } finally {
	      // The caller's loader is restored first. Cleanup then runs in reverse order of creation,
	      // checking for null because a failure can occur before any given resource exists.
	      Thread.currentThread().setContextClassLoader(original);
	      if (producer != null) close(producer);
	      if (session != null) close(session);
	      if (conn != null) {
	        stop(conn);
	        close(conn);
	      }
	      if (jndi != null) close(jndi);
    }
	}
	
	/**
	 * Calls a public no-argument close method on whatever object it is given and ignores any
	 * exception, including a missing method or a null argument.
	 */
	private void close(Object obj) {
	  try { 
	    Method method = obj.getClass().getMethod("close");
	    method.invoke(obj);
	  } catch (Exception e) {
	    // ignore this
	  }
	}

    private void stop(Object obj) {
      try { 
        Method method = obj.getClass().getMethod("stop");
        method.invoke(obj);
      } catch (Exception e) {
        // ignore this
      }
    }

	
	public void setContext(ClassLoader context) {
	  this.context = context;
	}
}
