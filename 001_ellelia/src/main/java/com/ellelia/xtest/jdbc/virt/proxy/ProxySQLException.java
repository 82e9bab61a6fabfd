package com.ellelia.xtest.jdbc.virt.proxy;

import java.sql.SQLException;

/**
 * SQLException raised by the JDBC proxy.
 */
public class ProxySQLException extends SQLException {
  
  /**
   * Carries only a message, with no SQL state or vendor code.
   */
  public ProxySQLException(String msg) {
    super( msg );
  }

}
