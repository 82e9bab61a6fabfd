package com.ellelia.xtest.jdbc.virt.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellelia.stubs.virtdb.VirtualDatabaseServer;
import com.ellelia.xtest.jdbc.virt.proxy.Version;
import com.ellelia.xtest.jdbc.virt.proxy.server.HttpSender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proxy driver's jobs, used as an application uses it: through DriverManager with a proxy URL
 * in front of a real PostgreSQL database, and with the stand-in virtualization server.
 * The database comes from the system properties jdbcproxy.test.db.url/.user/.password or the
 * environment variables JDBCPROXY_TEST_DB_URL/_USER/_PASSWORD (default
 * jdbc:postgresql://localhost:5432/jdbcdemo, user and password jdbcdemo).
 */
public class JDBCProxyDriverTest {

  static final String DB_URL = setting("jdbcproxy.test.db.url", "jdbc:postgresql://localhost:5432/jdbcdemo");
  static final String DB_USER = setting("jdbcproxy.test.db.user", "jdbcdemo");
  private static final String DB_PASSWORD = setting("jdbcproxy.test.db.password", "jdbcdemo");

  private static VirtualDatabaseServer server;

  private static String setting(String property, String defaultValue) {
    String value = System.getProperty(property);
    if (value == null) {
      value = System.getenv(property.toUpperCase().replace('.', '_'));
    }
    return value != null ? value : defaultValue;
  }

  @BeforeClass
  public static void setUp() throws Exception {
    try (Connection con = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD); Statement st = con.createStatement()) {
      st.execute("create table if not exists proxy_test_item (id int primary key, name varchar(40), price numeric(8,2))");
      st.execute("delete from proxy_test_item");
      st.execute("insert into proxy_test_item values (1, 'Apple', 1.50), (2, 'Bread', 3.25), (3, 'Cheese', 4.50)");
    }
    server = new VirtualDatabaseServer(0, System.out);
    server.start();
  }

  @AfterClass
  public static void tearDown() {
    if (server != null) {
      server.stop();
    }
  }

  private static String proxyUrl(String settings) {
    return JDBCProxyDriver.URL_PREFIX + settings + ":@" + DB_URL;
  }

  /** Gives the stand-in server a recording, the way the driver's recorder sends one. */
  private static void giveServer(String query, String columnsAndRows) throws Exception {
    String answer = HttpSender.sendAndReceive(server.getUrl() + "/servlet/VirtualDatabase/recorder?type=record",
                                              DB_URL + "\r\n" + query + "\r\n" + columnsAndRows, "text/plain");
    assertEquals("OK", answer.trim());
  }

  @Test
  public void passThroughReturnsTheDatabaseRows() throws Exception {
    try (Connection con = DriverManager.getConnection(proxyUrl("virtualizemode=passthrough"), DB_USER, DB_PASSWORD);
         Statement st = con.createStatement()) {
      assertTrue(Proxy.isProxyClass(con.getClass()));
      try (ResultSet rs = st.executeQuery("select name from proxy_test_item order by id")) {
        StringBuilder names = new StringBuilder();
        while (rs.next()) {
          names.append(rs.getString(1)).append(' ');
        }
        assertEquals("Apple Bread Cheese ", names.toString());
      }
      try (ResultSet rs = st.executeQuery("select count(*), sum(price) from proxy_test_item")) {
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertEquals("9.25", rs.getBigDecimal(2).toPlainString());
      }
    }
  }

  @Test
  public void passThroughGivesNoResultSetAfterAnUpdate() throws Exception {
    try (Connection con = DriverManager.getConnection(proxyUrl("virtualizemode=passthrough"), DB_USER, DB_PASSWORD);
         Statement st = con.createStatement()) {
      assertFalse(st.execute("update proxy_test_item set price = price where id = 1"));
      assertNull(st.getResultSet());
    }
  }

  @Test
  public void recordSendsTheTrafficToTheServer() throws Exception {
    String query = "select id, name from proxy_test_item where id = 2";
    try (Connection con = DriverManager.getConnection(proxyUrl("virtualizemode=record&virtualizeserverurl=" + server.getUrl()), DB_USER, DB_PASSWORD);
         Statement st = con.createStatement();
         ResultSet rs = st.executeQuery(query)) {
      assertTrue(rs.next());
      assertEquals("Bread", rs.getString("name"));
      assertEquals(2, rs.getInt("id"));
      assertFalse(rs.next());
    }
    String recorded = server.getRecording(DB_URL, query);
    assertNotNull("nothing recorded for " + query + " in " + server.getRecordings().keySet(), recorded);
    assertEquals("id,name\r\n\"2\",\"Bread\"\r\n", recorded);
  }

  @Test
  public void recordKeepsAQuestionMarkInAParameterValue() throws Exception {
    try (Connection con = DriverManager.getConnection(proxyUrl("virtualizemode=record&virtualizeserverurl=" + server.getUrl()), DB_USER, DB_PASSWORD);
         PreparedStatement ps = con.prepareStatement("select name from proxy_test_item where name <> ? and id = ?")) {
      ps.setString(1, "Who?");
      ps.setInt(2, 3);
      try (ResultSet rs = ps.executeQuery()) {
        assertTrue(rs.next());
        assertEquals("Cheese", rs.getString(1));
      }
    }
    String query = "select name from proxy_test_item where name <> 'Who?' and id = '3'";
    assertNotNull("nothing recorded for " + query + " in " + server.getRecordings().keySet(), server.getRecording(DB_URL, query));
  }

  @Test
  public void recordReadsOnlyClassLibraryObjectsOfABlob() throws Exception {
    String query = "select data from proxy_test_blob order by id";
    try (Connection con = DriverManager.getConnection(proxyUrl("virtualizemode=record&virtualizeserverurl=" + server.getUrl()), DB_USER, DB_PASSWORD)) {
      con.setAutoCommit(false);
      try (Statement st = con.createStatement()) {
        st.execute("create table if not exists proxy_test_blob (id int primary key, data oid)");
        st.execute("delete from proxy_test_blob");
      }
      try (PreparedStatement ps = con.prepareStatement("insert into proxy_test_blob values (?, lo_from_bytea(0, ?))")) {
        ps.setInt(1, 1);
        ps.setBytes(2, serialize(new ArrayList<String>(Arrays.asList("Apple"))));
        ps.execute();
        ps.setInt(1, 2);
        ps.setBytes(2, serialize(new Label("Bread")));
        ps.execute();
      }
      try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
        assertTrue(rs.next());
        rs.getBlob(1);
        assertTrue(rs.next());
        rs.getBlob(1);
      }
      con.rollback();
    }
    String recorded = server.getRecording(DB_URL, query);
    assertNotNull("nothing recorded for " + query + " in " + server.getRecordings().keySet(), recorded);
    assertTrue(recorded, recorded.contains("<string>Apple</string>"));
    assertFalse(recorded, recorded.contains("Bread"));
  }

  private static byte[] serialize(Object object) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    return bytes.toByteArray();
  }

  /** An application's own class, stored serialized in a blob. */
  private record Label(String text) implements Serializable {
  }

  @Test
  public void virtualizeAnswersFromTheServerData() throws Exception {
    String query = "select sku, qty, note from proxy_test_stock order by sku";
    giveServer(query, "sku,qty,note\r\n\"A-1\",\"5\",\"\"\r\n\"B-2\",\"7\",\"late\"\r\n");
    // neither the table nor this password exists in the database: the answer comes from the server
    try (Connection con = DriverManager.getConnection(proxyUrl("virtualizemode=virtualize&virtualizeserverurl=" + server.getUrl()), DB_USER, "not-the-password");
         Statement st = con.createStatement();
         ResultSet rs = st.executeQuery(query)) {
      assertTrue(rs.next());
      assertEquals("A-1", rs.getString("sku"));
      assertEquals(5, rs.getInt("qty"));
      // an empty value is answered as empty, not as null
      assertEquals("", rs.getString("note"));
      assertTrue(rs.next());
      assertEquals("B-2", rs.getString(1));
      assertEquals(7, rs.getInt(2));
      assertFalse(rs.next());
    }
  }

  @Test
  public void pollingProviderTakesTheModeFromTheServer() throws Exception {
    String query = "select sku from proxy_test_stock where qty > 6";
    giveServer(query, "sku\r\n\"B-2\"\r\n");
    server.setController("proxy-test-group", "virtualize", 1);
    try (Connection con = DriverManager.getConnection(proxyUrl("virtualizegroupid=proxy-test-group&virtualizeserverurl=" + server.getUrl()), DB_USER, DB_PASSWORD);
         Statement st = con.createStatement();
         ResultSet rs = st.executeQuery(query)) {
      assertTrue(rs.next());
      assertEquals("B-2", rs.getString(1));
    }
    assertEquals("VIRTUALIZE", server.getAcknowledged("proxy-test-group").getString("mode"));
  }

  @Test
  public void virtualizeWithoutTheServerThrowsSQLException() throws Exception {
    try (Connection con = DriverManager.getConnection(proxyUrl("virtualizemode=virtualize&virtualizeserverurl=http://localhost:1"), DB_USER, "not-the-password");
         PreparedStatement ps = con.prepareStatement("select name from proxy_test_item where id = ?")) {
      ps.setInt(1, 1);
      ps.executeQuery();
      fail("a query was answered without the server");
    }
    catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to obtain result set data"));
    }
  }

  @Test
  public void malformedProxyUrlIsRejected() {
    try {
      DriverManager.getConnection(JDBCProxyDriver.URL_PREFIX + "virtualizemode=record", DB_USER, DB_PASSWORD);
      fail("a proxy URL without a database URL was accepted");
    }
    catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Wrong URL"));
    }
  }

  @Test
  public void versionComesFromTheBuild() {
    assertTrue(Version.getVersion(), Version.getVersion().matches("\\d+\\.\\d+\\S* \\(\\S+\\)"));
  }
}
