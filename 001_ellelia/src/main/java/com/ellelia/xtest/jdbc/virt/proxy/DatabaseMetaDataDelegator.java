/*
 * Wraps a JDBC DatabaseMetaData in a dynamic proxy handler that routes each call by method name.
 * Catalog queries that return result sets, such as tables, columns, keys and procedures, come back
 * as ResultSet proxies whose creator runs the real query through the parent class's invoke.
 * getConnection comes back as a Connection proxy backed by a vendor-specific virtual connection.
 * Every other method goes to either a VirtDatabaseMetaData or the real object, depending on the
 * provider's virtualize mode. The provider given to the constructor is handed to every proxy this
 * handler creates.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyDatabaseMetaDataListener;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtDatabaseMetaData;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * {@link InvocationHandler} for proxying {@link DatabaseMetaData}.
 */
public class DatabaseMetaDataDelegator extends Delegator {
  /**
   * The one interface handed to the base class; Delegator forwards a non-Object method straight
   * through when its declaring class is assignable from an entry here.
   */
  private static final Class<?>[] _DATABASEMETADATA_INTERFACE = { DatabaseMetaData.class };
  //
  private static final String _GETBESTROWIDENTIFIER = "getBestRowIdentifier";
  /**
   * Names of the DatabaseMetaData methods that return a ResultSet; invoke matches on the name
   * alone, so every overload of a name is wrapped the same way.
   */
  private static final String _GETCATALOGS = "getCatalogs";
  private static final String _GETCOLUMNPRIVILEGES = "getColumnPrivileges";
  private static final String _GETCOLUMNS = "getColumns";
  private static final String _GETCROSSREFERENCE = "getCrossReference";
  private static final String _GETEXPORTEDKEYS = "getExportedKeys";
  private static final String _GETIMPORTEDKEYS = "getImportedKeys";
  private static final String _GETINDEXINFO = "getIndexInfo";
  private static final String _GETPRIMARYKEYS = "getPrimaryKeys";
  private static final String _GETPROCEDURECOLUMNS = "getProcedureColumns";
  private static final String _GETPROCEDURES = "getProcedures";
  private static final String _GETSCHEMAS = "getSchemas";
  private static final String _GETTABLEPRIVILEGES = "getTablePrivileges";
  private static final String _GETTABLES = "getTables";
  private static final String _GETTABLETYPES = "getTableTypes";
  private static final String _GETTYPEINFO = "getTypeInfo";
  private static final String _GETUDTS = "getUDTs";
  private static final String _GETVERSIONCOLUMNS = "getVersionColumns";
  //
  private static final String _GETCONNECTION = "getConnection";
  //
  private VirtDatabaseMetaData _virt;

  /**
   * @param creator
   * @param provider
   */
  public DatabaseMetaDataDelegator(IJDBCResourceCreator<DatabaseMetaData> creator, IConfigurationProvider provider) {
    super(_DATABASEMETADATA_INTERFACE, creator, provider);
    // Built from _provider, which the super call has just assigned, so this line must stay after
    // it.
    _virt = new VirtDatabaseMetaData(_provider);
    // Registered at construction, so every call that reaches invokeDelegated is reported to the
    // provider's proxy loggers.
    addProxyListener(new DefaultProxyDatabaseMetaDataListener(provider.getJDBCProxyLoggers()));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String methodname = method.getName();
    _provider.debug(null, methodname, this, args);

    // A match here skips the virtualize-mode check entirely: catalog result sets are always
    // wrapped, whatever the mode.
    if (methodname.equals(_GETBESTROWIDENTIFIER) || methodname.equals(_GETCATALOGS) ||
        methodname.equals(_GETCOLUMNPRIVILEGES) || methodname.equals(_GETCOLUMNS) ||
        methodname.equals(_GETCROSSREFERENCE) || methodname.equals(_GETEXPORTEDKEYS) ||
        methodname.equals(_GETIMPORTEDKEYS) || methodname.equals(_GETINDEXINFO) ||
        methodname.equals(_GETPRIMARYKEYS) || methodname.equals(_GETPROCEDURECOLUMNS) ||
        methodname.equals(_GETPROCEDURES) || methodname.equals(_GETSCHEMAS) ||
        methodname.equals(_GETTABLEPRIVILEGES) || methodname.equals(_GETTABLES) ||
        methodname.equals(_GETTABLETYPES) || methodname.equals(_GETTYPEINFO) ||
        methodname.equals(_GETUDTS) || methodname.equals(_GETVERSIONCOLUMNS)) {
      Class<?>[] proxyif = new Class<?>[] { ResultSet.class };
      // The creator runs the real metadata query through the parent's invoke when its resource is
      // created, so that call still passes through the listeners.
      return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
                                                proxyif,
                                                new ResultSetDelegator(getResultsCreator(proxy, method, args), //don't create underlying resource
                                                                       null,
                                                                       _provider));
    }
    else if (methodname.equals(_GETCONNECTION)) {
      Class<?>[] proxyif = new Class<?>[] { Connection.class };
      // A single creator is shared by the virtual connection and the ConnectionDelegator, so both
      // reach the same cached underlying Connection.
      IJDBCResourceCreator<Connection> creator = getConnectionCreator(proxy, method, args);
      IVirtConnection conVirt = _provider.getVendorSpecific().createVirtConnection(_provider);
      conVirt.setResourceCreator(creator);
      return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                                                 proxyif,
                                                 new ConnectionDelegator(creator,
                                                                         conVirt,
                                                                         _provider));
    }
    else {
      //all other methods
      Object returnValue = null;
      int virtualizeMode = _provider.getVirtualizeMode();
      // When the mode equals 2 the call goes to the virtual metadata object; invokeVirt turns a
      // failing call there into false, 0 or null according to the return type. Any other mode
      // forwards the call to the real DatabaseMetaData.
      if (virtualizeMode == 2) {
        returnValue = invokeVirt(_virt, method, args);
      }
      else {
        returnValue = super.invoke(proxy, method, args);
      }
      // Only this branch logs a return value; the two proxy branches above return without it.
      _provider.debug("Return=" + returnValue, methodname, this, args);
      return returnValue;
    }
  }

  /**
   * The returned creator fetches the real connection once, on the first get, and reuses it on
   * later calls.
   */
  private IJDBCResourceCreator<Connection> getConnectionCreator(final Object proxy, final Method method, final Object[] args) {
    return new IJDBCResourceCreator<Connection>() {
      private Connection _con;

      public Connection get(IConfigurationProvider provider) throws SQLException {
        if (_con == null) {
          try {
            // invokeNoLog calls the real getConnection without firing the
            // methodInvoked/methodFinished listeners.
            _con = (Connection) invokeNoLog(proxy, method, args);
          }
          catch (Throwable thr) {
            provider.debug("Error creating DatabaseMetaData resource.", thr);
            // Any Throwable is rethrown as an SQLException carrying the original as its cause, to
            // fit the creator's declared exception.
            SQLException sqle = new SQLException(thr.getMessage());
            sqle.initCause(thr);
            throw sqle;
          }
        }
        return _con;
      }

      public void close() throws SQLException {
        if (_con != null) {
          _con.close();
        }

      }
    };
  }

  private IJDBCResourceCreator<ResultSet> getResultsCreator(final Object proxy, final Method method, final Object[] args) {
    return new AbstractJDBCResourceCreator<ResultSet>() {
      @Override
      protected ResultSet createResource() throws Throwable {
        // The qualified super call is needed: a plain invoke would re-enter this override and wrap
        // the result in another ResultSet proxy instead of fetching the real one.
        return (ResultSet) DatabaseMetaDataDelegator.super.invoke(proxy, method, args);
      }

      public void close() throws SQLException {
        if (_resource != null) {
          _resource.close();
        }

      }
    };
  }

  /**
   * Hashing, equality and toString all keep the base class's identity-based behaviour.
   */
  @Override
  protected Integer proxyHashCode(Object proxy) {
    return super.proxyHashCode(proxy);
  }

  @Override
  protected Boolean proxyEquals(Object proxy, Object other) {
    return super.proxyEquals(proxy, other);
  }

  @Override
  protected String proxyToString(Object proxy) {
    return super.proxyToString(proxy);
  }
}
