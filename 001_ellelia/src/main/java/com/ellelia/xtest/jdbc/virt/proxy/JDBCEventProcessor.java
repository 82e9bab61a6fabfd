package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.JDBCEvent;
import com.ellelia.virtualize.config.jdbc.JDBCProxyLogger;
import com.ellelia.virtualize.config.proxy.Base64;
import com.ellelia.virtualize.config.proxy.ResultSetData;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.driver.XStreamUtil;
import com.ellelia.xtest.jdbc.virt.proxy.event.JDBCCallableStatementEvent;
import com.ellelia.xtest.jdbc.virt.proxy.event.JDBCEventAdapter;
import com.ellelia.xtest.jdbc.virt.proxy.event.JDBCMethodFinishedEvent;
import com.ellelia.xtest.jdbc.virt.proxy.server.VirtualizationServerConnector;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtArray;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtParameterMetaData;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtPreparedStatement;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtResultSetMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Processes the JDBC low level calls occurring between the JDBC driver
 * and the actual JDBC driver configured for xTest. Looks for the right
 * method call, records them in the corresponding {@link
 * ResultSetData}, then submits the data to the virtualization server.
 */
public class JDBCEventProcessor implements JDBCProxyLogger
{  

  /**
   * ResultSet and ResultSetMetaData tied to their hash code (using
   * System.identityCode). Removed when all data is read and
   * submitted. One entry may be the ResultSetMetaData and one may be
   * the actual ResultSet data.
   */
  private Map<Integer, ResultSetData> _resultSets =
    new HashMap<Integer, ResultSetData>();

  /**
   * ResultSet tied to their hash code, like the _resultSets
   * hash. Used only for callable statements. Removed when the
   * callable data is submitted.
   */
  private Map<Integer, ResultSetData> _callableSets =
    new HashMap<Integer, ResultSetData>();
  
  /**
   * Information about the out parameters registered for each
   * callable. Added when registerOutParameter() is called, removed
   * when the last out parameter is read.
   */
  private Map<Integer, CallableOutParameters> _outParameters =
    new HashMap<Integer, CallableOutParameters>();
  
  protected IConfigurationProvider _provider;

  /**
   * Create a new instance with the assigned provider.
   */
  public JDBCEventProcessor(IConfigurationProvider provider)
  {
    _provider = provider;
  }

  /** 
   * Indicate if it is ready to process events. 
   */
  public boolean isReadyToLog()
  {
    return true;
  }
  
  /**
   * Retrieve the ResultSet for the id. If none was found, create one
   * and set it into the _resultSets map.
   */
  private ResultSetData getResultSetData(final int hash, final SQLQuery sql)
  {
    ResultSetData data = _resultSets.get(hash);
    if(data == null){
      //create one
      data = new ResultSetData(sql, _provider);
      _resultSets.put(hash, data);
    }
    return data;
  }
  
  /**
   * <p>Called when a method
   * returns SQL Array instances. Each element of the array is recorded
   * as a row of a separate ResultSetData instance, which is submitted
   * to the virtualization server. The methodResult is ignored if it is null.<p>
   *
   * @param methodResult must be an instance of Array.
   */
  private void recordSQLArray(final SQLQuery sql, final Object methodResult,
    final Object postFix, final String method, final Object invoked)
    throws SQLException
  {
    if (methodResult == null)
      return;
    
    final Array sqlArray = (Array)methodResult;
    final Object[] array = (Object[])sqlArray.getArray();
    if (array == null) {
      return;
    } else {
      final ResultSetData resultSet =
        new ResultSetData(new SQLQuery(sql, postFix), _provider);

      for (final Object obj : array) {
        resultSet.setValue(1, obj);
        resultSet.rowFinished();
      }
      VirtualizationServerConnector.submitResultSetData(resultSet);
    }
  }
  
  /**
   * Like {@link #recordSQLArray(SQLQuery, Object, Object, String,
   * Object)} but invoked for SQLData instances only. The methodResult
   * must not be null and assumed to be an instance of
   * SQLData. SQLData objects are supposed to be representation of
   * SQL entities such as struct.
   */
  private void recordSQLData(final SQLQuery sql, final Object methodResult, 
    final Object postFix, final String method, final Object invoked)
    throws SQLException
  {
    final String xml = XStreamUtil.getXml(methodResult, _provider);
    final ResultSetData result =
      new ResultSetData(new SQLQuery(sql, postFix), _provider);
    result.setValue(1, xml);
    result.rowFinished();
    VirtualizationServerConnector.submitResultSetData(result);
  }
  
  /**
   * Called when a getter returns a nested ResultSet (a ResultSet
   * column value or a callable statement out parameter). Creates a new
   * ResultSetData instance and puts it onto the _resultSets map.
   */
  private void getNestedResultSet(final SQLQuery sql,
    final Object methodResult, final Object postFix, String method,
    Object invoked)
  {
    //Possibly, we want to look at the calls of the statement to get
    //the meta data of the nested result set and test if this is the
    //same instance given back from a prior call to ResultSet.getObject()
    final int resultSetHash = System.identityHashCode(methodResult);
    ResultSetData data = _resultSets.get(resultSetHash);
    if(data != null){
      return;
    }
    _provider.debug("out parameter creating data.", method, invoked,
      postFix);
    data = new ResultSetData(new SQLQuery(sql, postFix), _provider);
    _resultSets.put(resultSetHash, data);
  }
  
  /**
   * Handle the <code>JDBCMethodFinishedEvent</code> and
   * <code>JDBCEventAdapter</code> events. <code>JDBCEventAdapter</code> events are
   * forwarded to {@link #processBeforeInvokeEvent}.
   *
   */
  public void log(JDBCEvent evt)
  {
    try {
      //we only process the "Virtualize" event...
      if (_provider.getVirtualizeMode() != 1)
      {
        return;
      }
      if(evt instanceof JDBCMethodFinishedEvent){
        final JDBCMethodFinishedEvent e = (JDBCMethodFinishedEvent)evt;
        final Object[] args = e.getArgs();
        final SQLQuery sql = e.getSql();
        final String method = e.getMethod().getName();
        final Object methodResult = e.getMethodResult();
        final String ret = methodResult == null? null :
          methodResult.getClass().getName() + ": " + methodResult.toString();
        final String msg = sql == null? ret :
          ((ret == null? "": ret + ";") + " Query: " + sql);
        _provider.debug(msg, method, e.getInvokedObject(), args);

        if ("getGeneratedKeys".equals(method) && methodResult != null &&
          methodResult instanceof ResultSet)
        {
          //track the generated keys ResultSet so its rows get recorded.
          ResultSetData data = new ResultSetData
            (new SQLQuery(sql, "getGeneratedKeys"), _provider);
          _resultSets.put(e.getMethodResultIdentity(), data);
        } else if(("getUpdateCount".equals(method) ||
            "executeUpdate".equals(method)) && sql != null &&
          isUpdateCount(methodResult, sql.getQuery()))
        {
          submitUpdateCount(e.getInvokedObject(),
            e.getInvokedObjecttIdentity(), method, methodResult, sql);
        } else if(e.getInvokedObject() instanceof ResultSet){
          final int resultSetHash = e.getInvokedObjecttIdentity();
          
          ResultSetData data = getResultSetData(resultSetHash, sql);
          
          if(args != null && sql != null && isGetValueMethod(method, args.length)
              ){
            Object val = serializeObject(methodResult);
            
            if(methodResult instanceof ResultSet){
              //a nested result set stored in a column
              getNestedResultSet(sql, methodResult, "row=" + data.getRow() +
                "&column=" + args[0], method, e.getInvokedObject());
              
              //override a nested result set with a special default value
              val = "@Parsoft@ResultSet";
            }
            
            int columnIndex = 0;
            if(args.length == 1 && args[0] instanceof Integer ){
              columnIndex = ((Integer)args[0]).intValue();
              data.setValue(columnIndex, val);
            } else if(args[0] instanceof String){
              data.setValue((String)args[0], val);
              columnIndex = data.getColumnIndex((String)args[0]);
            }
            recordResultSetMetaData(sql, (ResultSet)e.getInvokedObject(),
                data, methodResult, columnIndex);
          }
          if(method.equals("wasNull")){
            _provider.debug("Processing event ResultSet wasNull=" +
              methodResult);
            if(methodResult instanceof Boolean && ((Boolean)methodResult).booleanValue() == true){
              data.wasNull();
            }
          } else if(method.equals("next")){
            data.rowFinished();
          } else if(method.equals("close")){
            _provider.debug("post close submitting data to the " +
              "virtualization server. Query: " + sql, method,
              e.getInvokedObject(), args);
            _resultSets.remove(new Integer(resultSetHash));
            if(data.getMetaDataIdentity() != -1){
              final ResultSetData metadata =
                _resultSets.remove(new Integer(data.getMetaDataIdentity()));
              if(metadata == null){
                _provider.debug("no corresponding ResultSetMetaData was " +
                  "found for requested identity: " +
                  data.getMetaDataIdentity() +
                  "; no metadata to submit. Most likely, close() was " +
                  "invoked more than once and the data has already been " +
                  "submitted.", method, e.getInvokedObject(), args);
              } else if(metadata.getSql() == null) {
                //this is most likely a Connection.getMetaData().getSomethingResultSet() ResultSet.
                _provider.debug("ResultSetMetaData will not be submitted " +
                  "to the virtualization server. No query is available. " +
                  "Most likely this is a database meta data ResultSet",
                  method, e.getInvokedObject(), args);
              } else {
                _provider.debug("post close submitting ResultSetMetaData " +
                  "to the virtualization server. Query: " +
                  metadata.getSql(), method, e.getInvokedObject(), args);
                VirtualizationServerConnector.submitResultSetData(metadata);
              }
            }
            data.rowFinished();
            if(!data.isCallableSubmit()){
              if(data.getSql() == null){
                _provider.debug("post close " +
                  "ResultSet data will not be submitted to the " +
                  "virtualization server. No query is available to " +
                  "associate with this ResultSet instance.", method,
                  e.getInvokedObject(), args);
              } else {
                VirtualizationServerConnector.submitResultSetData(data);
              }
            } else {
              _provider.debug("post close " +
                "ResultSet data will be submitted when the " +
                "CallableStatement that created it is closed.",
                method, e.getInvokedObject(), args);
            }
          } else if(method.equals("getMetaData")){

            if(sql == null){
              _provider.error("invoking ResultSet.getResultSetMetaData"+
                "() with no query", null);
            } else {
              //this is the only way we have to associate a
              //ResultSetMetaData instance with a specific
              //ResultSet. Since we open up the meta data in anticipation
              //that it will be used. This way the server doesn't have
              //to wait until the ResultSet be submitted to look for the
              //ResultSetMetaData.
              SQLQuery metaSql =
                new SQLQuery(sql, _provider, -1);
              ResultSetData metadata = new VirtResultSetMetaData(metaSql, _provider);
              final int hashCode = sql.getQuery().hashCode();
              data.setMetaDataIdentity(hashCode);

              if(!(_resultSets.containsKey(new Integer(hashCode)))){
                _resultSets.put(new Integer(hashCode), metadata);
              }
            }
          }
        } else if(e.getInvokedObject() instanceof CallableStatement){
          _provider.debug("processing callable finished event.", method,
            e.getInvokedObject(), args);
          final Integer callableHash = new Integer(e.getInvokedObjecttIdentity());
          if(this.isGetValueMethod(method, (args == null? 0:args.length))){
            
            if(methodResult instanceof ResultSet){
              //may need to create reflexively created nested metadata.
              getNestedResultSet(sql, methodResult, "out=" + args[0],
                method, e.getInvokedObject());
            } else if(methodResult instanceof SQLData){
              recordSQLData(sql, methodResult, "out=" + args[0], method,
                e.getInvokedObject());
            } else if(methodResult instanceof Array){
              recordSQLArray(sql, methodResult, "out=" + args[0], method,
                e.getInvokedObject());
            } else {
              ResultSetData data = _callableSets.get(callableHash);
              if(data == null){
                _provider.debug("callable creating data.", method,
                  e.getInvokedObject(), args);
                data = new ResultSetData(sql, _provider);
                data.setCallableSubmit(hasOutParameters(callableHash));
                _callableSets.put(callableHash, data);
              }
              //set with a prefix so it doesn't conflict with other
              //out parameters which might have the same name as
              //normal row column values.
              data.setOutParameter("out:" + args[0], serializeObject(methodResult));
            }
            outParameter(e.getInvokedObject(), callableHash, e.getClass().getName(), method, sql, args, "getObject Out");
            
          } else if(methodResult != null && methodResult instanceof ResultSet){
            //create a _resultSet instance
            _provider.debug("callable creating data.", method,
                e.getInvokedObject(), args);
              
            final int resultSetHash = e.getMethodResultIdentity();
            ResultSetData data = _resultSets.get(resultSetHash);
            if(data == null){
              //check if data has already been created through a direct
              //callable.
              data = _callableSets.get(callableHash);
              if (data == null) {
                //Not created at this point, create it.
                _provider.debug("callable creating data.", method,
                  e.getInvokedObject(), args);
                data = new ResultSetData(sql, _provider);
                data.setCallableSubmit(hasOutParameters(callableHash));
                _resultSets.put(resultSetHash, data);
                _callableSets.put(callableHash, data);
              } else {
                //callable is already there. Add a reference, so the
                //result set can be written.
                _resultSets.put(resultSetHash, data);
              }
            }
          } else if(method.startsWith("set") && sql != null){
            _provider.debug("Checking for PreparedStatement parameter " +
              "\"set\" methods" + " - Query: " + sql, method,
              e.getInvokedObject(), args);
            if(args == null || args.length <= 1){
              //not a method we need to check
            } else {
              
              _provider.debug("A Parameter \"set\" method found - Query: " +
                sql, method, e.getInvokedObject(), args);
              //we know that we have at least two args. So, check the first one.
              if(args[0] instanceof Integer){
                int loc = ((Integer)args[0]).intValue();
                sql.setParameterValue(loc, VirtPreparedStatement.serializeInParamValue(args[1], _provider));
              } else if(args[0] instanceof String){
                sql.setParameterValue((String)args[0], VirtPreparedStatement.serializeInParamValue(args[1], _provider));
              }
            }
          } else if("registerOutParameter".equals(method)){
            //register an out parameter for a callable statement.
            
            CallableOutParameters out = _outParameters.get(callableHash);
            if(out == null){
              //out parameter information not set up, create one.
              out = new CallableOutParameters();
              _outParameters.put(callableHash, out);
            }
            out.registerOutParameter();
          } else if(method.equals("getParameterMetaData")) {
            handleGetParameterMetaData(sql, methodResult);
          }
        } else if(e.getInvokedObject() instanceof PreparedStatement){
          if(method.startsWith("set") && sql != null){
            
            _provider.debug("Checking for PreparedStatement parameter " +
              "\"set\" methods" + " - Query: " + sql, method,
              e.getInvokedObject(), args);
            
            if (args == null || args.length <= 1
                || !(args[0] instanceof Integer)) {
              //not a method we need to check
            } else {
              _provider.debug("A Parameter \"set\" method found - Query: " +
                sql, method, e.getInvokedObject(), args);
              int loc = ((Integer)args[0]).intValue();
              sql.setParameterValue(loc, VirtPreparedStatement.serializeInParamValue(args[1], _provider));
            }
          } else if(method.equals("getParameterMetaData")) {
            handleGetParameterMetaData(sql, methodResult);
          }
        } else if(e.getInvokedObject() instanceof ResultSetMetaData){
            
            final VirtResultSetMetaData writeTo;
            final ResultSetData md =
              _resultSets.get(new Integer(sql.getQuery().hashCode()));
            if (md instanceof VirtResultSetMetaData) {
              writeTo = (VirtResultSetMetaData)md;
            } else {
              writeTo = null;
              _provider.error
                ("invoking a method on ResultSetMetaData but the instance of " +
                 "the meta data was not found: " + sql, null);
            }
            if(writeTo != null){
              if(method.equals("getCatalogName")){
                writeTo.setCatalogName(((Integer)args[0]).intValue(),
                  (String)methodResult);
              } else if(method.equals("getColumnClassName")){
                writeTo.setColumnClassName(((Integer)args[0]).intValue(),
                  (String)methodResult);
              } else if(method.equals("getColumnCount")){
                if(methodResult instanceof Integer){
                  writeTo.setColumnCount(((Integer)methodResult).intValue());
                } else {
                  _provider.error("invoking ResultSetMetaData." +
                    method + "() but got null unexpected return: " +
                    methodResult, null);
                }
              } else if(method.equals("getColumnDisplaySize")){
                if(methodResult instanceof Integer){
                  writeTo.setColumnDisplaySize(((Integer)args[0]).
                    intValue(), ((Integer)methodResult).intValue());
                } else {
                  _provider.error("invoking ResultSetMetaData." +
                    method + "() but got null unexpected return: " +
                    methodResult, null);
                }
              } else if(method.equals("getColumnLabel")){
                int index = ((Integer)args[0]).intValue();
                writeTo.setColumnLabel(index, (String)methodResult);
              } else if(method.equals("getColumnName")){
                int index = ((Integer)args[0]).intValue();
                writeTo.setColumnName(index, (String)methodResult);
              } else if(method.equals("getColumnType")){
                if(methodResult instanceof Integer){
                  writeTo.setColumnType(((Integer)args[0]).intValue(), ((Integer)methodResult).intValue());
                } else {
                  _provider.error("invoking ResultSetMetaData." +
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("getColumnTypeName")){
                writeTo.setColumnTypeName(((Integer)args[0]).intValue(), (String)methodResult);
              } else if(method.equals("getPrecision")){
                if(methodResult instanceof Integer){
                  writeTo.setPrecision(((Integer)args[0]).intValue(),
                    ((Integer)methodResult).intValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("getScale")){
                if(methodResult instanceof Integer){
                  writeTo.setScale(((Integer)args[0]).intValue(),
                    ((Integer)methodResult).intValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("getSchemaName")){
                writeTo.setSchemaName(((Integer)args[0]).intValue(), (String)methodResult);
              } else if(method.equals("getTableName")){
                writeTo.setTableName(((Integer)args[0]).intValue(), (String)methodResult);
              } else if(method.equals("isAutoIncrement")){
                if(methodResult instanceof Boolean){
                  writeTo.setAutoIncrement(((Integer)args[0]).intValue(), ((Boolean)methodResult).booleanValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("isCaseSensitive")){
                if(methodResult instanceof Boolean){
                  writeTo.setCaseSensitive(((Integer)args[0]).intValue(), ((Boolean)methodResult).booleanValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("isCurrency")){
                if(methodResult instanceof Boolean){
                  writeTo.setCurrency(((Integer)args[0]).intValue(), ((Boolean)methodResult).booleanValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("isDefinitelyWritable")){
                if(methodResult instanceof Boolean){
                  writeTo.setDefinitelyWritable(((Integer)args[0]).intValue(), ((Boolean)methodResult).booleanValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("isNullable")){
                if(methodResult instanceof Integer){
                  writeTo.setNullable(((Integer)args[0]).intValue(), ((Integer)methodResult).intValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("isReadOnly")){
                if(methodResult instanceof Boolean){
                  writeTo.setReadOnly(((Integer)args[0]).intValue(), ((Boolean)methodResult).booleanValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("isSearchable")){
                if(methodResult instanceof Boolean){
                  writeTo.setSearchable(((Integer)args[0]).intValue(), ((Boolean)methodResult).booleanValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("isSigned")){
                if(methodResult instanceof Boolean){
                  writeTo.setSigned(((Integer)args[0]).intValue(), ((Boolean)methodResult).booleanValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else if(method.equals("isWritable")){
                if(methodResult instanceof Boolean){
                  writeTo.setWritable(((Integer)args[0]).intValue(), ((Boolean)methodResult).booleanValue());
                } else {
                  _provider.error("invoking ResultSetMetaData."+
                    method + "() but got null unexpected return: "+
                    methodResult, null);
                }
              } else {
                _provider.debug("An unknown ResultSetMetaData " +
                  "method was invoked: " + method);
              }
            }
          }
      } else if(evt instanceof JDBCEventAdapter){
        
        processBeforeInvokeEvent((JDBCEventAdapter)evt);
      }
    } catch (Throwable t) {
      _provider.error("Exception during JDBCEventProcessor " +
        "logging.", t);
    }
  }

  /**
   * Loads information about the columns into the data. Used for
   * grid columns to have a default column mapping. The methodResult
   * should not be null and assumed to be an instance of SQLData.
   */
  private void recordResultSetMetaData(SQLQuery sql, ResultSet resultSet,
    ResultSetData data, Object methodResult, int columnIndex) throws SQLException
  {
    if(sql == null){
      _provider.error("invoking ResultSet.getResultSetMetaData()" +
        " with no query", null);
      return;
    }
    if(!(methodResult instanceof SQLData)){
      return;
    }
    
    //the query is returning process meta data....
    SQLQuery metaSql = new SQLQuery(sql, _provider, -1);
    final VirtResultSetMetaData virtData;
    final int hashCode = sql.getQuery().hashCode();
    ResultSetData resultSetData = _resultSets.get(hashCode);
    
    if (resultSetData instanceof VirtResultSetMetaData) {
      virtData = (VirtResultSetMetaData)resultSetData;
    } else if (resultSetData != null) {
      _provider.error
        ("Found result data that was not result set meta data.", null);
      return;
    } else {
      virtData = new VirtResultSetMetaData(metaSql, _provider);
      _resultSets.put(new Integer(hashCode), virtData);
      //make sure the meta data is associated with the data.
      data.setMetaDataIdentity(hashCode);
    }
    
    if (virtData.hasReadColumn(columnIndex)) {
      return;
    }
    
    ResultSetMetaData metadata = resultSet.getMetaData();
    virtData.setColumnName(columnIndex, metadata.getColumnName(columnIndex));
    virtData.setColumnType(columnIndex, metadata.getColumnType(columnIndex));
    virtData.setColumnName(columnIndex, metadata.getColumnName(columnIndex));
    virtData.setColumnClassName(columnIndex, metadata.getColumnClassName(columnIndex));
    virtData.setReadColumn(columnIndex, true);
  }

  /**
   * Handle the <code>JDBCEventAdapter</code> events. These
   * events are occurring before methods are invoked. It is used to
   * submit the callable results only after a Callable.close() method
   * is invoked.
   */
  private void processBeforeInvokeEvent(JDBCEventAdapter e) {
    final String method = e.getMethod() == null? null: e.getMethod().getName();
    final SQLQuery sql = e.getSqlQuery();
    final Object[] args = e.getArgs();

    _provider.debug("processing before invoke for: " + e.getClass().getName() +
        " Query: " + sql,  method, e.getInvokedObject(), args);
    if(method == null){//initialization or flush operations.
      return;
    }
    
    if(e instanceof JDBCCallableStatementEvent){
      if("close".equals(method)){
        
        submitCallable(e.getInvokedObject(),
          new Integer(e.getInvokedObjecttIdentity()),
          e.getClass().getName(), method, sql, args,
          "processBeforeInvokeEvent");
      }
    }
  }

  /**
   * Submit the update count results to the server.
   */
  private void submitUpdateCount(final Object invoked, final Integer identityHash, final String method, final Object methodResult, final SQLQuery sql){
    final ResultSetData data = new ResultSetData(sql, _provider);
    data.setValue(method, methodResult);
    if(invoked instanceof CallableStatement){
      
      CallableOutParameters out = _outParameters.get(identityHash);
      if(out == null || out.getOutParameters() <= 0){
        //not an error condition. The out parameters may have been
        //gotten through an alternate method than registering out
        //parameters.
      } else {
        //submitted once the out parameters are read or the callable is closed
        
        data.setCallableSubmit(true);
        _callableSets.put(identityHash, data);
        return;
      }
    }
    data.rowFinished();
    VirtualizationServerConnector.submitResultSetData(data);
  }
  
  /**
   * Submit the data collected for the assigned callable, along with
   * its ResultSetMetaData, if any.
   */
  private void submitCallable(final Object invoked, Integer identityHash,
    final String name, final String method, final SQLQuery sql,
    Object[] args, final String debug)
  {
    _provider.debug(debug + ": looking for event data for: " + name +
      " Query: " + sql, method, invoked, args);
    final ResultSetData data = _callableSets.remove(identityHash);
    if(data == null){
      _provider.debug("no event data found for: " + name +
        " Query: " + sql, method, invoked, args);
      return;
    }
    
    _provider.debug("submitting event data for: " + name +
      " to the virtualization server. Query: " + sql,
      method, invoked, args);
    data.rowFinished();
    if(data.getSql() == null){
      _provider.debug("event data will not be submitted to the " +
        "virtualization server. No query is available to " +
        "associate with this callable instance.",
        method, invoked, args);
    } else {
      VirtualizationServerConnector.submitResultSetData(data);
      final ResultSetData metadata =
        _resultSets.remove(new Integer(data.getMetaDataIdentity()));
      if(metadata == null){
        _provider.debug("submitCallable: no corresponding " +
          "ResultSetMetaData was found for requested identity: " +
          data.getMetaDataIdentity() + "; no metadata to submit." +
          " Most likely, close() was invoked more than once and " +
          "the data has already been submitted.", method,
          invoked, args);
      } else if(metadata.getSql() == null) {
        //this is most likely a Connection.getMetaData().getSomethingResultSet() ResultSet.
        _provider.debug("submitCallable: ResultSetMetaData will not be " +
          "submitted to the virtualization server. No query is " +
          "available. Most likely this is a database meta data " +
          "ResultSet", method, invoked, args);
      } else {
        _provider.debug("submitCallable submitting ResultSetMetaData " +
          "to the virtualization server. Query: " +
          metadata.getSql(), method, invoked, args);
        VirtualizationServerConnector.submitResultSetData(metadata);
      }
    }
  }

  /**
   * Return true if the identified callable has out parameters
   * assigned.
   */
  private boolean hasOutParameters(Integer callableHash)
  {
    final CallableOutParameters out = _outParameters.get(callableHash);
    if(out == null){
      return false;
    }
    if(out.getOutParameters() > 0){
      return true;
    }
    
    return false;
  }
    
  /**
   * Call to register an out parameter getting read. Submit the
   * callable data when all parameters that are expected are read.
   */
  private void outParameter(final Object invoked, final Integer
    callableHash, String name, final String method, final SQLQuery sql,
    Object[] args, final String debug)
  {
    final CallableOutParameters out = _outParameters.get(callableHash);

    if(out == null){
      //unexpected? registerOutParameter not invoked first?
      
      return;
    }
    out.registerReadParameters();
    if(!out.lastOutParameter()){
      return;
    }
    
    //this is the last one. Submit the data after removing the out parameter data.
    _outParameters.remove(callableHash);
    
    submitCallable(invoked, callableHash, name, method, sql, args, debug);
  }
  
  /**
   * Return true for getter methods that take arguments.
   */
  private boolean isGetValueMethod(final String name, final int argCount)
  {
    if(argCount == 0){
      return false;
    }
    return name.startsWith("get");
  }
  
  public void flush()
  {
    //write all the data that hasn't been written.
    for (final ResultSetData resultSetData : _resultSets.values()) {
      _provider.info("ResultSet.close() never called. Submitting " +
        "data for: " + resultSetData.getSql());
      VirtualizationServerConnector.submitResultSetData(resultSetData);
    }
    _resultSets.clear();
    _outParameters.clear();
    for (final ResultSetData resultSetData : _callableSets.values()) {
      _provider.debug("submitting orphaned data on mode change for: " +
        resultSetData.getSql());
      VirtualizationServerConnector.submitResultSetData(resultSetData);
    }
    _callableSets.clear();
  }
  
  private boolean isUpdateCount(final Object methodResult,
    final String sql)
  {
    if(methodResult == null || !(methodResult instanceof Integer) || ((Integer)methodResult).intValue() <= -1 ){
      return false;
    }
    if(!isUpdateCountSql(sql)){
      return false;
    }
    return true;
  }
  
  private boolean isUpdateCountSql(String sql)
  {
    if(sql == null){
      return false;
    }
    sql = (sql.toLowerCase()).trim();
    if(sql.startsWith("begin")){
      sql = sql.substring("begin".length()).trim();
    }
  
    if(sql.startsWith("update") || sql.startsWith("insert") || sql.startsWith("delete")){
      return true;
    }
    return false;
  }

  /** 
   * Convert objects to a string for storage. Does Blob to XML
   * conversion.
   */
  private Object serializeObject(Object object) throws SQLException {
    if (object instanceof Blob)
      return serializeBlob((Blob) object);

    if (object instanceof Array) {
      final Array arr = (Array) object;
      final VirtArray record = new VirtArray((Object[]) arr.getArray(),
                                             arr.getBaseTypeName(),
                                             arr.getBaseType());
      return XStreamUtil.getXml(record, _provider);
    }
    
    if (object instanceof SQLData) {
      return XStreamUtil.getXml(object, _provider);
    }
    
    return object;
  }

  /**
   * Serialize a blob: as XML if it holds a serialized Java object of
   * the java.lang, java.util, java.math, java.time or java.sql
   * packages, otherwise as its bytes, and as its toString() value if
   * neither can be read.
   */
  private Object serializeBlob(Blob blob)
	{
    _provider.debug("Serializing blob: " + blob);

    if(blob == null){
      return null;
    }
		
		InputStream binaryStream = null;
		ObjectInputStream oip = null;
		try {
      _provider.debug("Attempting Object serialization of Blob");
      binaryStream = blob.getBinaryStream();
			oip = new ObjectInputStream(binaryStream);
      oip.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.math.*;java.time.*;java.sql.*;!*"));
      final Object obj = oip.readObject();
      _provider.debug("Blob read in using ObjectInputStream.");
		
			if(obj == null){
        _provider.debug("No object was read from Blob", "serializeBlob", this);
        return null;
      } else {
        _provider.debug("Blob Object serialized using xstream.");
        return XStreamUtil.getXml(obj, _provider);
      }
      
		} catch (SQLException e) {
      _provider.error("Error converting blob to serialized format. " + e.getMessage(), e);
		} catch (IOException e) {
      _provider.debug("Blob wasn't readable using ObjectIntputStream. " + e.getMessage(), "serializeBlob", this);
    } catch (ClassNotFoundException e) {
      _provider.debug("ClassNotFoundException serializing blob: " + e.getMessage());
		} finally {
			if(binaryStream != null){
				try {
					binaryStream.close();
				} catch (IOException e) {
				}
			}
			if(oip != null){
				try {
					oip.close();
				} catch (IOException e) {
				}
			}
			
		}
		_provider.debug("Serializing blob as byte[], Object serialization was unavailable.");
		try {
      binaryStream = blob.getBinaryStream();
			return Base64.getByteArray(binaryStream, false, _provider);
		} catch (SQLException e) {
      _provider.error("Error reading bytes from blob. " + e.getMessage(), e);
		} finally {
			if(binaryStream != null){
				try {
					binaryStream.close();
				} catch (IOException e) {
				}
			}
		}
		_provider.debug("Couldn't read byte[] from Blob, using default string.");
    return blob.toString();
	}

  /**
   * Called when the ProxyContext is closed.
   */
  public void close() {
  }
  
  /**
   * Record the parameter meta data returned by getParameterMetaData()
   * and submit it to the virtualization server.
   */
  private void handleGetParameterMetaData(final SQLQuery sql,
    final Object methodResult) throws SQLException
  {
    if (sql == null) {
      _provider.error
        ("invoking PreparedStatement" + ".getResultSetMetaData() " +
         "with no query", null);
    } else {
      if (methodResult instanceof ParameterMetaData) {
        final ParameterMetaData actualMetaData =
          (ParameterMetaData)methodResult;
        //the query is returning process meta data....
        final SQLQuery metaSql =
          new SQLQuery(sql, _provider, -2);
        final VirtParameterMetaData metadata =
          new VirtParameterMetaData(metaSql, _provider);
        
        final int parameterCount = actualMetaData.getParameterCount();
        metadata.setParameterCount(parameterCount);
        for(int i = 1; i <= parameterCount; i++){
          metadata.setParameterClassName(i, actualMetaData.getParameterClassName(i));
          metadata.setParameterMode(i, actualMetaData.getParameterMode(i));
          metadata.setParameterType(i, actualMetaData.getParameterType(i));
          metadata.setParameterTypeName(i, actualMetaData.getParameterTypeName(i));
          metadata.setPrecision(i, actualMetaData.getPrecision(i));
          metadata.setScale(i, actualMetaData.getScale(i));
          metadata.setNullable(i, actualMetaData.isNullable(i));
          metadata.setSigned(i, actualMetaData.isSigned(i));
        }
          
        VirtualizationServerConnector.submitResultSetData(metadata);
      } else {
        _provider.error("PreparedStatement.getResultSetMetaData() " +
          "returns wrong class", null);
      }
    }
  }
}
