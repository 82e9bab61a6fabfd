/*
 * Stand-in for the JMS side of the virtualization server, which the JDBC proxy driver's remote configuration provider
 * (001_ellelia, com.ellelia.virtualize.config) uses: an embedded ActiveMQ broker on the loopback address, the JMS
 * settings the driver reads over HTTP, and the server's end of the exchange:
 *   queue jdbc.registration   MapMessage {register: GROUP}: publishes the JDBC controller configured for the group
 *                             MapMessage {acknowledge: GROUP, virtualizeMode, logLevel, ...}: logged and kept
 *   topic jdbc.configuration  MapMessage {groupId, virtualizeMode, logLevel[, logDestinationType, logFilePath]} with the
 *                             string property groupId, which the driver's subscription selects on
 * Started by VirtualDatabaseServer with --jms-port.
 */
package com.ellelia.stubs.virtdb;

import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.json.JSONObject;

class JmsConfigurationBroker implements MessageListener {

    static final String CONFIGURATION = "jdbc.configuration";
    static final String REGISTRATION = "jdbc.registration";

    private final VirtualDatabaseServer server;
    private final BrokerService broker;
    private final Connection connection;
    private final Session session;
    private final MessageProducer configurations;
    private final int port;

    /** Starts the broker on the loopback address (port 0 picks a free port) and listens for registrations. */
    JmsConfigurationBroker(VirtualDatabaseServer server, int port) throws Exception {
        this.server = server;
        broker = new BrokerService();
        broker.setBrokerName("virtdb");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
        broker.waitUntilStarted();
        this.port = broker.getTransportConnectors().get(0).getConnectUri().getPort();
        connection = new ActiveMQConnectionFactory("vm://virtdb?create=false").createConnection();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        configurations = session.createProducer(session.createTopic(CONFIGURATION));
        session.createConsumer(session.createQueue(REGISTRATION)).setMessageListener(this);
        connection.start();
    }

    int getPort() {
        return port;
    }

    /**
     * The JMS settings as the driver's JSON configuration reader reads them: for the configuration topic, or for the
     * registration queue. The driver looks the registration destination up without declaring it, so it is named the
     * way ActiveMQ's naming context makes queues on demand.
     */
    JSONObject settings(boolean registration) {
        JSONObject jms = new JSONObject();
        jms.put("_uri", "tcp://localhost:" + getPort() + "?daemon=true");
        jms.put("_initialContext", ActiveMQInitialContextFactory.class.getName());
        jms.put("_connectionFactory", registration ? "QueueConnectionFactory" : "TopicConnectionFactory");
        jms.put("_destination", registration ? "dynamicQueues/" + REGISTRATION : CONFIGURATION);
        jms.put("_destType", registration ? "queue" : "topic");
        return new JSONObject().put(registration ? "registration" : "configuration", new JSONObject().put("connection", jms));
    }

    @Override
    public void onMessage(Message message) {
        try {
            if (!(message instanceof MapMessage)) {
                server.log("JMS: ignored a message that is no map: " + message);
                return;
            }
            MapMessage map = (MapMessage) message;
            if (map.getString("register") != null) {
                register(map.getString("register"));
            } else if (map.getString("acknowledge") != null) {
                JSONObject sent = new JSONObject();
                for (Enumeration<?> names = map.getMapNames(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    if (!"acknowledge".equals(name)) {
                        sent.put(name, map.getString(name));
                    }
                }
                server.acknowledged(map.getString("acknowledge"), sent);
            } else {
                server.log("JMS: ignored a message with neither register nor acknowledge: " + message);
            }
        } catch (JMSException e) {
            server.log("JMS: " + e);
        }
    }

    private void register(String groupId) throws JMSException {
        JSONObject controller = server.getController(groupId);
        if (controller == null) {
            server.log("controller " + groupId + " registered over JMS: no controller configured for it, nothing published");
            return;
        }
        MapMessage configuration = session.createMapMessage();
        configuration.setStringProperty("groupId", groupId);
        configuration.setString("groupId", groupId);
        String[][] names = { { "mode", "virtualizeMode" }, { "logLevel", "logLevel" }, { "logType", "logDestinationType" },
                             { "logFilePath", "logFilePath" } };
        for (String[] name : names) {
            if (controller.has(name[0])) {
                configuration.setString(name[1], String.valueOf(controller.get(name[0])));
            }
        }
        configurations.send(configuration);
        server.log("controller " + groupId + " registered over JMS, published " + controller);
    }

    void stop() throws Exception {
        connection.close();
        broker.stop();
        broker.waitUntilStopped();
    }
}
