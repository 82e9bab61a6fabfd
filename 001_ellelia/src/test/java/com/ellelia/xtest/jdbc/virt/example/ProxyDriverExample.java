package com.ellelia.xtest.jdbc.virt.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A small application that plays the host's part for the proxy driver: it opens a connection with
 * DriverManager (which finds the driver through META-INF/services/java.sql.Driver) and runs the
 * statements it is given, printing the rows of each query.
 * 
 * Usage: ProxyDriverExample URL USER PASSWORD SQL...
 * e.g. URL = jdbc:parasoft:proxydriver:virtualizemode=record&virtualizeserverurl=http://localhost:9080:@jdbc:postgresql://localhost:5432/jdbcdemo
 */
public class ProxyDriverExample {

  public static void main(String[] args) {
    // Exit code 2 means wrong usage, 1 means an SQL error.
    if (args.length < 4) {
      System.err.println("Usage: ProxyDriverExample URL USER PASSWORD SQL...");
      System.exit(2);
    }
    try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2])) {
      // Every statement runs on the one connection, in argument order. The first one that throws
      // ends the run, and the rest are not executed.
      for (int i = 3; i < args.length; i++) {
        run(connection, args[i]);
      }
    }
    catch (SQLException e) {
      System.err.println("Error: " + e.getMessage());
      System.exit(1);
    }
  }

  private static void run(Connection connection, String sql) throws SQLException {
    System.out.println("> " + sql);
    try (Statement statement = connection.createStatement()) {
      // false means there is no result set, only an update count.
      if (!statement.execute(sql)) {
        System.out.println("(" + statement.getUpdateCount() + " row(s) changed)");
        return;
      }
      try (ResultSet rs = statement.getResultSet()) {
        ResultSetMetaData metaData = rs.getMetaData();
        int columns = metaData.getColumnCount();
        StringBuilder line = new StringBuilder();
        for (int c = 1; c <= columns; c++) {
          // Labels rather than names, so column aliases are shown.
          line.append(c > 1 ? " | " : "").append(metaData.getColumnLabel(c));
        }
        System.out.println(line);
        int rows = 0;
        while (rs.next()) {
          line.setLength(0);
          for (int c = 1; c <= columns; c++) {
            // An SQL NULL prints as "null", because StringBuilder appends a null String that way.
            line.append(c > 1 ? " | " : "").append(rs.getString(c));
          }
          System.out.println(line);
          rows++;
        }
        System.out.println("(" + rows + " row(s))");
      }
    }
  }
}
