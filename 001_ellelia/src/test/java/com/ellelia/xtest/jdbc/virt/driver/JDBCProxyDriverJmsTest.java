package com.ellelia.xtest.jdbc.virt.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.stubs.virtdb.VirtualDatabaseServer;
import com.ellelia.xtest.jdbc.virt.proxy.server.HttpSender;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The remote (JMS) configuration provider, chosen as an application chooses it, with the system property
 * parasoft.virtualize.configuration.provider=jms (surefire runs each test class in a JVM of its own): the stand-in
 * server pushes the group's mode through its embedded broker and receives the driver's acknowledgement.
 */
public class JDBCProxyDriverJmsTest {

  static {
    // Set in a static initializer so the property is in place before any test here opens a
    // connection; surefire gives this class its own JVM, so the setting does not reach the other
    // test classes.
    System.setProperty("parasoft.virtualize.configuration.provider", "jms");
  }

  @Test
  public void remoteProviderTakesTheModeFromTheBroker() throws Exception {
    VirtualDatabaseServer server = new VirtualDatabaseServer(0, System.out);
    server.startJms(0);
    server.start();
    try {
      String query = "select sku from proxy_test_stock where qty < 6";
      String answer = HttpSender.sendAndReceive(server.getUrl() + "/servlet/VirtualDatabase/recorder?type=record",
                                                JDBCProxyDriverTest.DB_URL + "\r\n" + query + "\r\nsku\r\n\"A-1\"\r\n", "text/plain");
      assertEquals("OK", answer.trim());
      server.setController("jms-test-group", "virtualize", 1);
      // No virtualizemode in the URL, so the mode comes only from the controller set for the group
      // above.
      String url = JDBCProxyDriver.URL_PREFIX + "virtualizegroupid=jms-test-group&virtualizeserverurl=" + server.getUrl() + ":@" + JDBCProxyDriverTest.DB_URL;
      try (Connection con = DriverManager.getConnection(url, JDBCProxyDriverTest.DB_USER, "not-the-password");
           Statement st = con.createStatement();
           ResultSet rs = st.executeQuery(query)) {
        assertTrue(rs.next());
        assertEquals("A-1", rs.getString(1));
      }
      JSONObject acknowledged = null;
      // The acknowledgement comes back through the broker on its own schedule, so it is polled up
      // to 100 times at 100 ms, about 10 seconds in all.
      for (int i = 0; i < 100 && acknowledged == null; i++) {
        Thread.sleep(100);
        acknowledged = server.getAcknowledged("jms-test-group");
      }
      assertNotNull("the driver did not acknowledge", acknowledged);
      assertEquals("virtualize", acknowledged.getString("virtualizeMode"));
    }
    finally {
      server.stop();
    }
  }
}
