/*
 * Handle to a live subscription, whose unsubscribe releases the wrapped configuration's JMS and
 * JNDI resources.
 */
package com.ellelia.virtualize.config;

public class JMSSubscriber {

  private final JMSConfiguration _jms;

  public JMSSubscriber(JMSConfiguration jms) {
    _jms = jms;
  }
  
  public void unsubscribe() {
    _jms.unsubscribe();
  }
}
