package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.jdbc.JDBCEvent;
import com.ellelia.virtualize.config.jdbc.JDBCProxyLogger;
import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;

/**
 * This class is a default implementation of listener interface
 * super override methods which you want to modify
 */
@SuppressWarnings({"serial", "nls"})
public abstract class ProxyListenerAdapter implements IProxyListener {

  // The collection is stored as passed, not copied; every logger in it receives every event.
  private final Collection< JDBCProxyLogger > _logger;

  public ProxyListenerAdapter( Collection< JDBCProxyLogger > logger ) {
     _logger = logger;
  }

  // Subclasses build the start event; its invocation key is returned to the caller so that it can
  // be passed back to methodFinished.
  abstract JDBCEvent generateJDBCEvent( Object obj, Method method,
                                        Object[] args, SQLQuery sqlQuery );
  /**
   * This method is invoked before calling ProxyMethod
   */
  @Override
  public String methodInvoked( Object obj, Method method, Object[] args,
                               SQLQuery sqlQuery ) {
    // A single event instance is shared by all loggers, and the key is taken from the event only
    // after every logger has run.
    JDBCEvent evt = generateJDBCEvent( obj, method, args, sqlQuery );
    for( JDBCProxyLogger logger : _logger ) {
       logger.log( evt );
    }
    return evt.getInvocationKey();
  }

  /**
   * This method is invoked after calling ProxyMethod
   */
  @Override
  public void methodFinished( Method m, Object invokedObject, Object[] args,
      Object methodResult, String methodInvocationKey, SQLQuery sqlQuery ) {
    // Classifies the result before the event is built, so each logger receives the type id already
    // resolved.
    final String resultObjectTypeId = getResultObjectTypeId( methodResult );
    final JDBCMethodFinishedEvent evt = new JDBCMethodFinishedEvent(
        m, invokedObject, args, methodResult, methodInvocationKey,
        resultObjectTypeId, sqlQuery);
    for( JDBCProxyLogger logger : _logger ) {
       logger.log( evt );
    }
  }

  /**
   * Is invoked when method toString() is invoked on object of type in proxy
   */
  @Override
  public void invokeToString() {
  }

  /**
   * Is invoked when method hashCode() is invoked on object of type in proxy
   */
  @Override
  public void invokeHashCode() {

  }

  /**
   * Is invoked when method equals() is invoked on object of type in proxy
   */
  @Override
  public void invokeEquals() {

  }

  // The order of checks matters. CallableStatement extends PreparedStatement, which extends
  // Statement, so the most specific type must be tested first or a callable statement would be
  // reported as a plain Statement. Null and unrecognised types yield "Unknown".
  protected String getResultObjectTypeId(final Object resultObject) {
    String typeId = "Unknown";
    if (resultObject != null) {
      if (resultObject instanceof DriverManager) {
        typeId = "DriverManager";
      } else if (resultObject instanceof Driver) {
        typeId = "Driver";
      } else if (resultObject instanceof DatabaseMetaData) {
        typeId = "DatabaseMetaData";
      } else if (resultObject instanceof Connection) {
        typeId = "Connection";
      } else if (resultObject instanceof CallableStatement) {
        typeId = "CallableStatement";
      } else if (resultObject instanceof PreparedStatement) {
        typeId = "PreparedStatement";
      } else if (resultObject instanceof Statement) {
        typeId = "Statement";
      } else if (resultObject instanceof ResultSet) {
        typeId = "ResultSet";
      } else if (resultObject instanceof SQLException) {
        typeId = "SQLException";
      }
    }
    return typeId;
  }
}
