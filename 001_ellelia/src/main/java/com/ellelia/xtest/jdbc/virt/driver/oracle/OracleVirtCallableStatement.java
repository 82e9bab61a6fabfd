/*
 * Adapts the superclass's virtual callable statement to Oracle's OracleCallableStatement
 * interface, so code written against the Oracle driver API can run against it. A few methods do
 * real work. The ARRAY and STRUCT setters and the two-argument registerReturnParameter forward to
 * the inherited setObject and registerOutParameter. getARRAY and getSTRUCT rebuild or cast the
 * value that the inherited getObject returns. Every remaining method writes a debug entry through
 * the shared _provider, with a label, the method name, this statement and its arguments, and then
 * returns null, 0, false or nothing without changing the statement's bindings.
 */
package com.ellelia.xtest.jdbc.virt.driver.oracle;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtCallableStatement;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleDataFactory;
import oracle.jdbc.OracleParameterMetaData;
import oracle.jdbc.OracleResultSetCache;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BFILE;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * <p>Virtual callable statement exposing the Oracle callable statement API; most Oracle-only methods only log that they are unimplemented</p>
 */
@SuppressWarnings({"serial","deprecation","rawtypes","unchecked","unused"})
public class OracleVirtCallableStatement extends VirtCallableStatement implements OracleCallableStatement {
  // Hands the connection, the parsed query, the three standard JDBC result-set settings (type,
  // concurrency, holdability) and the configuration provider to the superclass. Nothing
  // Oracle-specific is stored here, so every later call works on superclass state through
  // setObject, getObject, registerOutParameter, _outParamTypeName, _conn and _provider.
  public OracleVirtCallableStatement(IVirtConnection conn, SQLQuery sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, IConfigurationProvider provider) {
    super(conn, sql, resultSetType, resultSetConcurrency, resultSetHoldability, provider);
  }

  // An Oracle ARRAY is a java.sql.Array, so setObject can hold it like any other bound object. The
  // debug call passes null as its first argument, which is the marker every forwarding method here
  // uses in place of the "UNIMPLEMENTED Method" label.
  public void setArray(int parameterIndex, ARRAY x) throws SQLException {
    _provider.debug(null, "setArray(int parameterIndex, ARRAY array)", this, parameterIndex, x);
    setObject(parameterIndex, x);
  }

  // Takes the same route as setArray(int, ARRAY). A value bound through either method is stored
  // the same way, so later reads cannot tell which one was used.
  public void setARRAY(int parameterIndex, ARRAY x) throws SQLException {
    _provider.debug(null, "setARRAY(int parameterIndex, ARRAY array)", this, parameterIndex, x);
    setObject(parameterIndex, x);
  }

  // Stores the STRUCT unchanged through setObject, which lets getSTRUCT cast it straight back when
  // the same index is read as an out value.
  public void setSTRUCT(int parameterIndex, STRUCT x) throws SQLException {
    _provider.debug(null, "setSTRUCT(int parameterName, STRUCT struct)", this, parameterIndex, x);
    setObject(parameterIndex, x);
  }

  // Rebuilds an Oracle ARRAY from whatever the superclass returns for this index, using the SQL
  // type name recorded for that out parameter. A new descriptor and a new ARRAY are created on
  // every call, so two calls return distinct objects.
  public ARRAY getARRAY(int parameterIndex) throws SQLException {
    _provider.debug(null, "getARRAY(int parameterIndex)", this, parameterIndex);
    Object x = getObject(parameterIndex);
    // Returning null before the type-name lookup means a null out value never needs a recorded
    // type name or a descriptor lookup against the connection.
    if (x == null) {
      return null;
    }
    // The type name is looked up by parameter index in the superclass's _outParamTypeName. The
    // descriptor below is resolved by that name against _conn, so the name must match a collection
    // type known to the connection.
    String typeName = _outParamTypeName.get(parameterIndex);
    ArrayDescriptor desc = ArrayDescriptor.createDescriptor(typeName, _conn);
    // The stored value must be a java.sql.Array, or the cast throws ClassCastException. Example:
    // if index 2 holds an Array whose getArray() yields {1, 2, 3} and the recorded name is
    // NUM_LIST, the result is a new ARRAY of three elements typed by the NUM_LIST descriptor.
    return new ARRAY(desc, _conn, ((Array)x).getArray());
  }

  // The by-name form accepts any java.sql.Array, not only Oracle's ARRAY, and passes it to
  // setObject(String, Object) unchanged.
  public void setArray(String parameterName, Array x) throws SQLException {
    _provider.debug(null, "setArray(String parameterName, ARRAY array)", this, parameterName, x);
    setObject(parameterName, x);
  }

  // Unlike getARRAY, nothing is rebuilt here. A null value passes through the cast as null, and
  // any stored object that is not a STRUCT, such as a plain java.sql.Struct, throws
  // ClassCastException.
  public STRUCT getSTRUCT(int parameterIndex) throws SQLException {
    _provider.debug(null, "getSTRUCT(int parameterIndex)", this, parameterIndex);
    return (STRUCT)getObject(parameterIndex);
  }

  // The by-name counterpart of setSTRUCT(int, STRUCT). It binds through setObject(String, Object),
  // whereas setSTRUCTAtName only logs.
  public void setSTRUCT(String parameterName, STRUCT x) throws SQLException {
    _provider.debug(null, "setSTRUCT(String parameterName, STRUCT struct)", this, parameterName, x);
    setObject(parameterName, x);
  }

  // Always returns null after logging, so callers that ask for Oracle parameter metadata must
  // handle a null result.
  public OracleParameterMetaData OracleGetParameterMetaData() throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "OracleGetParameterMetaData", this);
    return null;
  }

  // The three integers are only logged. No type definition is recorded, so later getters behave
  // exactly as if this had never been called.
  public void defineParameterType(int arg0, int arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "defineParameterType", this, arg0, arg1, arg2);
  }

  // Same as defineParameterType. The length in bytes is logged and otherwise ignored.
  public void defineParameterTypeBytes(int arg0, int arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "defineParameterTypeBytes(int arg0, int arg1, int arg2)", this, arg0, arg1, arg2);
  }

  // Same as defineParameterType. The length in characters is logged and otherwise ignored.
  public void defineParameterTypeChars(int arg0, int arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "defineParameterTypeChars(int arg0, int arg1, int arg2)", this, arg0, arg1, arg2);
  }

  // Returns 0 whatever was passed to setExecuteBatch, because that setter also only logs.
  public int getExecuteBatch() {
    _provider.debug("UNIMPLEMENTED Method", "getExecuteBatch", this);
    return 0;
  }

  // Returns null even after registerReturnParameter(int, int). That method registers an ordinary
  // out parameter, so its value is reached through getObject and the other getters, not through a
  // returned result set.
  public ResultSet getReturnResultSet() throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getReturnResultSet", this);
    return null;
  }

  // Maps a DML-returning parameter onto a plain out parameter at the same index. For example,
  // registerReturnParameter(3, Types.VARCHAR) behaves exactly like registerOutParameter(3,
  // Types.VARCHAR).
  public void registerReturnParameter(int parameterIndex, int externalType) throws SQLException {
    _provider.debug(null, "registerReturnParameter(int parameterIndex, int externalType)", this, parameterIndex, externalType);
    registerOutParameter(parameterIndex, externalType);
  }

  // Unlike the two-argument overload, this one does not call registerOutParameter, so the index
  // stays unregistered with the superclass.
  public void registerReturnParameter(int arg0, int arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "registerReturnParameter(int arg0, int arg1, int arg2)", this, arg0, arg1, arg2);
  }

  // The type-name overload is also only logged, so no entry is added for arg0 and getARRAY cannot
  // find a type name through this path.
  public void registerReturnParameter(int arg0, int arg1, String arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "registerReturnParameter(int arg0, int arg1, String arg2)", this, arg0, arg1, arg2);
  }

  // Binds by name through setObject(String, Object), the same route as setArray(String, Array) and
  // setSTRUCT(String, STRUCT).
  public void setARRAYAtName(String parameterName, ARRAY value) throws SQLException {
    _provider.debug(null, "setARRAYAtName(String arg0, ARRAY arg1)", this, parameterName, value);
    setObject(parameterName, value);
  }

  // Takes a java.sql.Array and only logs it. setArray(String, Array) is the by-name setter that
  // actually binds such a value.
  public void setArrayAtName(String arg0, Array arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setArrayAtName", this, arg0, arg1);
  }

  // The stream is passed only to the log call. Reading and closing it stay with the caller.
  public void setAsciiStreamAtName(String arg0, InputStream arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setAsciiStreamAtName", this, arg0, arg1, arg2);
  }

  // BFILE setters, by index and by name, in both spellings, only log. No locator is bound for the
  // parameter.
  public void setBFILE(int arg0, BFILE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBFILE", this, arg0, arg1);
  }

  public void setBFILEAtName(String arg0, BFILE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBFILEAtName", this, arg0, arg1);
  }

  // The Oracle BLOB and java.sql.Blob setters below, by index and by name, only log. No binding
  // reaches setObject.
  public void setBLOB(int arg0, BLOB arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBLOB", this, arg0, arg1);
  }

  public void setBLOBAtName(String arg0, BLOB arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBLOBAtName", this, arg0, arg1);
  }

  public void setBfile(int arg0, BFILE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBfile", this, arg0, arg1);
  }

  public void setBfileAtName(String arg0, BFILE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBfileAtName", this, arg0, arg1);
  }

  // Unlike setARRAYAtName, none of the scalar ...AtName setters in this class forward to
  // setObject(String, Object). Each one logs its name and value and leaves the parameter as it
  // was.
  public void setBigDecimalAtName(String arg0, BigDecimal arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBigDecimalAtName", this, arg0, arg1);
  }

  // Both the primitive double and the BINARY_DOUBLE overloads only log, for index and name binding
  // alike.
  public void setBinaryDouble(int arg0, double arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryDouble", this, arg0, arg1);
  }

  public void setBinaryDouble(int arg0, BINARY_DOUBLE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryDouble", this, arg0, arg1);
  }

  public void setBinaryDoubleAtName(String arg0, double arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryDoubleAtName", this, arg0, arg1);
  }

  public void setBinaryDoubleAtName(String arg0, BINARY_DOUBLE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryDoubleAtName", this, arg0, arg1);
  }

  // Both the primitive float and the BINARY_FLOAT overloads only log, for index and name binding
  // alike.
  public void setBinaryFloat(int arg0, float arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryFloat", this, arg0, arg1);
  }

  public void setBinaryFloat(int arg0, BINARY_FLOAT arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryFloat", this, arg0, arg1);
  }

  public void setBinaryFloatAtName(String arg0, float arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryFloatAtName", this, arg0, arg1);
  }

  public void setBinaryFloatAtName(String arg0, BINARY_FLOAT arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryFloatAtName", this, arg0, arg1);
  }

  // The binary stream and its length are only logged. Ownership of the stream stays with the
  // caller.
  public void setBinaryStreamAtName(String arg0, InputStream arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryStreamAtName", this, arg0, arg1, arg2);
  }

  public void setBlobAtName(String arg0, Blob arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBlobAtName", this, arg0, arg1);
  }

  public void setBooleanAtName(String arg0, boolean arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBooleanAtName", this, arg0, arg1);
  }

  public void setByteAtName(String arg0, byte arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setByteAtName", this, arg0, arg1);
  }

  public void setBytesAtName(String arg0, byte[] arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBytesAtName", this, arg0, arg1);
  }

  // No BLOB is created from the byte array, and the array is not kept after the log call.
  public void setBytesForBlob(int arg0, byte[] arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBytesForBlob", this, arg0, arg1);
  }

  public void setBytesForBlobAtName(String arg0, byte[] arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBytesForBlobAtName", this, arg0, arg1);
  }

  // CHAR setters only log, so getCHAR later returns null whether or not one of them was called.
  public void setCHAR(int arg0, CHAR arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCHAR", this, arg0, arg1);
  }

  public void setCHARAtName(String arg0, CHAR arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCHARAtName", this, arg0, arg1);
  }

  // CLOB setters only log. getCLOB returns null for any index.
  public void setCLOB(int arg0, CLOB arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCLOB", this, arg0, arg1);
  }

  public void setCLOBAtName(String arg0, CLOB arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCLOBAtName", this, arg0, arg1);
  }

  // Declares no SQLException and only logs, so the flag has no effect on how later values are
  // bound.
  public void setCheckBindTypes(boolean arg0) {
    _provider.debug("UNIMPLEMENTED Method", "setCheckBindTypes", this, arg0);
  }

  public void setClobAtName(String arg0, Clob arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setClobAtName", this, arg0, arg1);
  }

  // The ResultSet is not iterated or closed here. It is only handed to the log call.
  public void setCursor(int arg0, ResultSet arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCursor", this, arg0, arg1);
  }

  public void setCursorAtName(String arg0, ResultSet arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCursorAtName", this, arg0, arg1);
  }

  // CustomDatum setters only log, and getCustomDatum returns null for any index.
  public void setCustomDatum(int arg0, CustomDatum arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCustomDatum", this, arg0, arg1);
  }

  public void setCustomDatumAtName(String arg0, CustomDatum arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCustomDatumAtName", this, arg0, arg1);
  }

  // Oracle DATE setters only log. getDATE returns null regardless.
  public void setDATE(int arg0, DATE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setDATE", this, arg0, arg1);
  }

  public void setDATEAtName(String arg0, DATE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setDATEAtName", this, arg0, arg1);
  }

  public void setDateAtName(String arg0, Date arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setDateAtName", this, arg0, arg1);
  }

  // The Calendar is logged along with the date but takes no part in any conversion.
  public void setDateAtName(String arg0, Date arg1, Calendar arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setDateAtName", this, arg0, arg1, arg2);
  }

  // Declares no SQLException and only logs, so the statement's caching behaviour is unchanged by
  // the flag.
  public void setDisableStmtCaching(boolean arg0) {
    _provider.debug("UNIMPLEMENTED Method", "setDisableStmtCaching", this, arg0);
  }

  public void setDoubleAtName(String arg0, double arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setDoubleAtName", this, arg0, arg1);
  }

  // The string is not padded or bound. It is only logged.
  public void setFixedCHAR(int arg0, String arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setFixedCHAR", this, arg0, arg1);
  }

  public void setFixedCHARAtName(String arg0, String arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setFixedCHARAtName", this, arg0, arg1);
  }

  public void setFloatAtName(String arg0, float arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setFloatAtName", this, arg0, arg1);
  }

  // The form-of-use code is only logged. isNCHAR reports false for every index whatever is passed
  // here.
  public void setFormOfUse(int arg0, short arg1) {
    _provider.debug("UNIMPLEMENTED Method", "setFormOfUse", this, arg0, arg1);
  }

  // INTERVALDS and INTERVALYM setters, by index and by name, only log. Their getters return null.
  public void setINTERVALDS(int arg0, INTERVALDS arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setINTERVALDS", this, arg0, arg1);
  }

  public void setINTERVALDSAtName(String arg0, INTERVALDS arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setINTERVALDSAtName", this, arg0, arg1);
  }

  public void setINTERVALYM(int arg0, INTERVALYM arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setINTERVALYM", this, arg0, arg1);
  }

  public void setINTERVALYMAtName(String arg0, INTERVALYM arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setINTERVALYMAtName", this, arg0, arg1);
  }

  // Named primitive setters follow the same pattern: one log entry with the name and value, and no
  // bound parameter.
  public void setIntAtName(String arg0, int arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setIntAtName", this, arg0, arg1);
  }

  public void setLongAtName(String arg0, long arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setLongAtName", this, arg0, arg1);
  }

  public void setNUMBER(int arg0, NUMBER arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setNUMBER", this, arg0, arg1);
  }

  public void setNUMBERAtName(String arg0, NUMBER arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setNUMBERAtName", this, arg0, arg1);
  }

  // No SQL NULL is bound by name. Both overloads, with and without a type name, only log.
  public void setNullAtName(String arg0, int arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setNullAtName", this, arg0, arg1);
  }

  public void setNullAtName(String arg0, int arg1, String arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setNullAtName", this, arg0, arg1, arg2);
  }

  // OPAQUE setters only log, and getOPAQUE returns null.
  public void setOPAQUE(int arg0, OPAQUE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setOPAQUE", this, arg0, arg1);
  }

  public void setOPAQUEAtName(String arg0, OPAQUE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setOPAQUEAtName", this, arg0, arg1);
  }

  // ORAData setters only log. getORAData returns null whatever factory is given.
  public void setORAData(int arg0, ORAData arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setORAData", this, arg0, arg1);
  }

  public void setORADataAtName(String arg0, ORAData arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setORADataAtName", this, arg0, arg1);
  }

  // Although this has the same shape as setObject(String, Object), none of the setObjectAtName
  // overloads calls it. They log the name, value and any type or scale integers.
  public void setObjectAtName(String arg0, Object arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setObjectAtName", this, arg0, arg1);
  }

  public void setObjectAtName(String arg0, Object arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setObjectAtName", this, arg0, arg1, arg2);
  }

  public void setObjectAtName(String arg0, Object arg1, int arg2, int arg3) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setObjectAtName", this, arg0, arg1, arg2, arg3);
  }

  // Datum setters only log, and getOracleObject returns null.
  public void setOracleObject(int arg0, Datum arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setOracleObject", this, arg0, arg1);
  }

  public void setOracleObjectAtName(String arg0, Datum arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setOracleObjectAtName", this, arg0, arg1);
  }

  // The array and its four sizing and type integers are only logged. The index-table getters
  // return null for any index.
  public void setPlsqlIndexTable(int arg0, Object arg1, int arg2, int arg3, int arg4, int arg5) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setPlsqlIndexTable", this, arg0, arg1, arg2, arg3, arg4, arg5);
  }

  // RAW setters only log, and getRAW returns null.
  public void setRAW(int arg0, RAW arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setRAW", this, arg0, arg1);
  }

  public void setRAWAtName(String arg0, RAW arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setRAWAtName", this, arg0, arg1);
  }

  // REF setters only log. The REF is not bound, and getREF returns null.
  public void setREF(int arg0, REF arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setREF", this, arg0, arg1);
  }

  public void setREFAtName(String arg0, REF arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setREFAtName", this, arg0, arg1);
  }

  // ROWID setters only log, and getROWID returns null.
  public void setROWID(int arg0, ROWID arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setROWID", this, arg0, arg1);
  }

  public void setROWIDAtName(String arg0, ROWID arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setROWIDAtName", this, arg0, arg1);
  }

  public void setRefAtName(String arg0, Ref arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setRefAtName", this, arg0, arg1);
  }

  public void setRefType(int arg0, REF arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setRefType", this, arg0, arg1);
  }

  public void setRefTypeAtName(String arg0, REF arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setRefTypeAtName", this, arg0, arg1);
  }

  // Only logs, unlike setSTRUCT(String, STRUCT), which binds through setObject.
  public void setSTRUCTAtName(String arg0, STRUCT arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setSTRUCTAtName", this, arg0, arg1);
  }

  public void setShortAtName(String arg0, short arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setShortAtName", this, arg0, arg1);
  }

  // The string is only logged. No named binding is recorded.
  public void setStringAtName(String arg0, String arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setStringAtName", this, arg0, arg1);
  }

  // No CLOB is built from the string. Both the indexed and named variants only log.
  public void setStringForClob(int arg0, String arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setStringForClob", this, arg0, arg1);
  }

  public void setStringForClobAtName(String arg0, String arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setStringForClobAtName", this, arg0, arg1);
  }

  // StructDescriptor setters only log. No descriptor is stored for later getSTRUCT or getARRAY
  // calls.
  public void setStructDescriptor(int arg0, StructDescriptor arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setStructDescriptor", this, arg0, arg1);
  }

  public void setStructDescriptorAtName(String arg0, StructDescriptor arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setStructDescriptorAtName", this, arg0, arg1);
  }

  // The TIMESTAMP family (plain, LTZ and TZ), by index and by name, only logs. Each matching
  // getter returns null.
  public void setTIMESTAMP(int arg0, TIMESTAMP arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTIMESTAMP", this, arg0, arg1);
  }

  public void setTIMESTAMPAtName(String arg0, TIMESTAMP arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTIMESTAMPAtName", this, arg0, arg1);
  }

  public void setTIMESTAMPLTZ(int arg0, TIMESTAMPLTZ arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTIMESTAMPLTZ", this, arg0, arg1);
  }

  public void setTIMESTAMPLTZAtName(String arg0, TIMESTAMPLTZ arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTIMESTAMPLTZAtName", this, arg0, arg1);
  }

  public void setTIMESTAMPTZ(int arg0, TIMESTAMPTZ arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTIMESTAMPTZ", this, arg0, arg1);
  }

  public void setTIMESTAMPTZAtName(String arg0, TIMESTAMPTZ arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTIMESTAMPTZAtName", this, arg0, arg1);
  }

  public void setTimeAtName(String arg0, Time arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTimeAtName", this, arg0, arg1);
  }

  // The Calendar is logged and otherwise unused. The Timestamp overloads below behave the same
  // way.
  public void setTimeAtName(String arg0, Time arg1, Calendar arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTimeAtName", this, arg0, arg1, arg2);
  }

  public void setTimestampAtName(String arg0, Timestamp arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTimestampAtName", this, arg0, arg1);
  }

  public void setTimestampAtName(String arg0, Timestamp arg1, Calendar arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTimestampAtName", this, arg0, arg1, arg2);
  }

  // The URL is only logged. No by-name binding results.
  public void setURLAtName(String arg0, URL arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setURLAtName", this, arg0, arg1);
  }

  // The Unicode stream and its length are only logged. The caller keeps ownership of the stream.
  public void setUnicodeStreamAtName(String arg0, InputStream arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setUnicodeStreamAtName", this, arg0, arg1, arg2);
  }

  // The defineColumnType calls only log, so there is no recorded definition for this to clear.
  public void clearDefines() throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "clearDefines", this);
  }

  // Only logs the key. The statement is not closed by this call.
  public void closeWithKey(String arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "closeWithKey", this, arg0);
  }

  // Always reports 0 after logging, whatever state the superclass holds.
  public int creationState() {
    _provider.debug("UNIMPLEMENTED Method", "creationState", this);
    return 0;
  }

  // All four defineColumnType overloads, plus the Bytes and Chars forms, log their arguments and
  // record no column type.
  public void defineColumnType(int arg0, int arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "defineColumnType", this, arg0, arg1);
  }

  public void defineColumnType(int arg0, int arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "defineColumnType", this, arg0, arg1, arg2);
  }

  public void defineColumnType(int arg0, int arg1, String arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "defineColumnType", this, arg0, arg1, arg2);
  }

  public void defineColumnType(int arg0, int arg1, int arg2, short arg3) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "defineColumnType", this, arg0, arg1, arg2, arg3);
  }

  public void defineColumnTypeBytes(int arg0, int arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "defineColumnTypeBytes", this, arg0, arg1, arg2);
  }

  public void defineColumnTypeChars(int arg0, int arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "defineColumnTypeChars", this, arg0, arg1, arg2);
  }

  // Returns 0 regardless of setLobPrefetchSize, which only logs.
  public int getLobPrefetchSize() {
    _provider.debug("UNIMPLEMENTED Method", "getLobPrefetchSize", this);
    return 0;
  }

  // Returns 0, and getRegisteredTableNames returns null. setDatabaseChangeRegistration only logs,
  // so there is never a registration to report.
  public long getRegisteredQueryId() throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getRegisteredQueryId", this);
    return 0;
  }

  public String[] getRegisteredTableNames() throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getRegisteredTableNames", this);
    return null;
  }

  // Returns 0 whatever setRowPrefetch received, since that setter only logs.
  public int getRowPrefetch() {
    _provider.debug("UNIMPLEMENTED Method", "getRowPrefetch", this);
    return 0;
  }

  // Returns false for every index, including ones never bound or out of range. No SQLException is
  // raised for a bad index.
  public boolean isNCHAR(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "isNCHAR", this, arg0);
    return false;
  }

  public void setDatabaseChangeRegistration(DatabaseChangeRegistration arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setDatabaseChangeRegistration", this, arg0);
  }

  public void setLobPrefetchSize(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setLobPrefetchSize", this, arg0);
  }

  // The cache object is only logged and not kept.
  public void setResultSetCache(OracleResultSetCache arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setResultSetCache", this, arg0);
  }

  public void setRowPrefetch(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setRowPrefetch", this);
  }

  // Returns null for any index after logging.
  public Object getAnyDataEmbeddedObject(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getAnyDataEmbeddedObject", this, arg0);
    return null;
  }

  // Returns null even when a value is bound at that index. getObject is the inherited path that
  // reaches stored values.
  public InputStream getAsciiStream(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getAsciiStream", this, arg0);
    return null;
  }

  public BFILE getBFILE(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getBFILE", this, arg0);
    return null;
  }

  public BLOB getBLOB(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getBLOB", this, arg0);
    return null;
  }

  public BFILE getBfile(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getBfile", this, arg0);
    return null;
  }

  // Both the indexed and named stream getters return null after logging.
  public InputStream getBinaryStream(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getBinaryStream", this, arg0);
    return null;
  }

  public InputStream getBinaryStream(String arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getBinaryStream", this, arg0);
    return null;
  }

  // Oracle-typed getters like this one return null whatever is bound. getARRAY and getSTRUCT are
  // the only typed getters here that read through getObject.
  public CHAR getCHAR(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getCHAR", this, arg0);
    return null;
  }

  public CLOB getCLOB(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getCLOB", this, arg0);
    return null;
  }

  public Reader getCharacterStream(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getCharacterStream", this, arg0);
    return null;
  }

  // Returns null for every index. A REF CURSOR out value is reached only through getObject.
  public ResultSet getCursor(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getCursor", this, arg0);
    return null;
  }

  public Object getCustomDatum(int arg0, CustomDatumFactory arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getCustomDatum", this, arg0, arg1);
    return null;
  }

  public DATE getDATE(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getDATE", this, arg0);
    return null;
  }

  public INTERVALDS getINTERVALDS(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getINTERVALDS", this, arg0);
    return null;
  }

  public INTERVALYM getINTERVALYM(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getINTERVALYM", this, arg0);
    return null;
  }

  public NUMBER getNUMBER(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getNUMBER", this, arg0);
    return null;
  }

  public OPAQUE getOPAQUE(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getOPAQUE", this, arg0);
    return null;
  }

  // This overload does not delegate to getObject(int), which getARRAY and getSTRUCT use. A call
  // that supplies a factory lands here and gets null.
  public Object getObject(int arg0, OracleDataFactory arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getObject", this, arg0, arg1);
    return null;
  }

  public Object getORAData(int arg0, ORADataFactory arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getORAData", this, arg0, arg1);
    return null;
  }

  // Returns null after logging, even for indexes that getObject would answer.
  public Datum getOracleObject(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getOracleObject", this, arg0);
    return null;
  }

  // Both the Datum array form and the two getPlsqlIndexTable overloads return null after logging.
  public Datum[] getOraclePlsqlIndexTable(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getOraclePlsqlIndexTable", this, arg0);
    return null;
  }

  public Object getPlsqlIndexTable(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getPlsqlIndexTable", this, arg0);
    return null;
  }

  public Object getPlsqlIndexTable(int arg0, Class arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getPlsqlIndexTable", this, arg0, arg1);
    return null;
  }

  // Returns null for every index.
  public RAW getRAW(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getRAW", this, arg0);
    return null;
  }

  public REF getREF(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getREF", this, arg0);
    return null;
  }

  public ROWID getROWID(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getROWID", this, arg0);
    return null;
  }

  // All three timestamp getters log and return null, independent of the matching setters.
  public TIMESTAMP getTIMESTAMP(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getTIMESTAMP", this, arg0);
    return null;
  }

  public TIMESTAMPLTZ getTIMESTAMPLTZ(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getTIMESTAMPLTZ", this, arg0);
    return null;
  }

  public TIMESTAMPTZ getTIMESTAMPTZ(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getTIMESTAMPTZ", this, arg0);
    return null;
  }

  // Both the indexed and named forms return null.
  public InputStream getUnicodeStream(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getUnicodeStream", this, arg0);
    return null;
  }

  public InputStream getUnicodeStream(String arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "getUnicodeStream", this, arg0);
    return null;
  }

  // Only logs. No index-table out parameter is registered, so the index-table getters have nothing
  // to return.
  public void registerIndexTableOutParameter(int arg0, int arg1, int arg2, int arg3) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "registerIndexTableOutParameter", this, arg0, arg1, arg2, arg3);
  }

  // This four-integer overload only logs and does not reach the two-argument registerOutParameter
  // that registerReturnParameter(int, int) uses.
  public void registerOutParameter(int arg0, int arg1, int arg2, int arg3) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "registerOutParameter", this, arg0, arg1, arg2, arg3);
  }

  // The named four-integer overload likewise registers nothing with the superclass.
  public void registerOutParameter(String arg0, int arg1, int arg2, int arg3) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "registerOutParameter", this, arg0, arg1, arg2, arg3);
  }

  // The byte-length and char-length registration variants only log. The index stays unregistered.
  public void registerOutParameterBytes(int arg0, int arg1, int arg2, int arg3) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "registerOutParameterBytes", this, arg0, arg1, arg2, arg3);
  }

  public void registerOutParameterChars(int arg0, int arg1, int arg2, int arg3) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "registerOutParameterChars", this, arg0, arg1, arg2, arg3);
  }

  // Returns 0 after logging. No batched rows are sent or counted.
  public int sendBatch() throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "sendBatch", this);
    return 0;
  }

  // Only logs, unlike setARRAYAtName, which binds an ARRAY by name through setObject.
  public void setARRAY(String arg0, ARRAY arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setARRAY", this, arg0, arg1);
  }

  // By-name Oracle BFILE, BLOB and binary float or double setters from here on only log.
  public void setBFILE(String arg0, BFILE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBFILE", this, arg0, arg1);
  }

  public void setBLOB(String arg0, BLOB arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBLOB", this, arg0, arg1);
  }

  public void setBfile(String arg0, BFILE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBfile", this, arg0, arg1);
  }

  public void setBinaryDouble(String arg0, BINARY_DOUBLE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryDouble", this, arg0, arg1);
  }

  public void setBinaryDouble(String arg0, double arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryDouble", this, arg0, arg1);
  }

  public void setBinaryFloat(String arg0, BINARY_FLOAT arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryFloat", this, arg0, arg1);
  }

  public void setBinaryFloat(String arg0, float arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBinaryFloat", this, arg0, arg1);
  }

  // Because this class declares setBlob(String, Blob) itself, calls made on this type run this
  // logging body.
  public void setBlob(String arg0, Blob arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBlob", this, arg0, arg1);
  }

  // The byte array is only logged. No BLOB is bound by name.
  public void setBytesForBlob(String arg0, byte[] arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setBytesForBlob", this, arg0, arg1);
  }

  public void setCHAR(String arg0, CHAR arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCHAR", this, arg0, arg1);
  }

  public void setCLOB(String arg0, CLOB arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCLOB", this, arg0, arg1);
  }

  // setClob(String, Clob) is declared here with a logging-only body, like setBlob(String, Blob)
  // above.
  public void setClob(String arg0, Clob arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setClob", this, arg0, arg1);
  }

  // The ResultSet is only logged. It is not read or closed.
  public void setCursor(String arg0, ResultSet arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCursor", this, arg0, arg1);
  }

  public void setCustomDatum(String arg0, CustomDatum arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setCustomDatum", this, arg0, arg1);
  }

  public void setDATE(String arg0, DATE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setDATE", this, arg0, arg1);
  }

  // Only logs. getExecuteBatch keeps returning 0 afterwards.
  public void setExecuteBatch(int arg0) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setExecuteBatch", this, arg0);
  }

  // The string is only logged, not padded or bound.
  public void setFixedCHAR(String arg0, String arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setFixedCHAR", this, arg0, arg1);
  }

  public void setINTERVALDS(String arg0, INTERVALDS arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setINTERVALDS", this, arg0, arg1);
  }

  public void setINTERVALYM(String arg0, INTERVALYM arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setINTERVALYM", this, arg0, arg1);
  }

  // The named NUMBER, OPAQUE and ORAData setters only log.
  public void setNUMBER(String arg0, NUMBER arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setNUMBER", this, arg0, arg1);
  }

  public void setOPAQUE(String arg0, OPAQUE arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setOPAQUE", this, arg0, arg1);
  }

  public void setORAData(String arg0, ORAData arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setORAData", this, arg0, arg1);
  }

  // The Datum is only logged. No named Oracle object is bound.
  public void setOracleObject(String arg0, Datum arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setOracleObject", this, arg0, arg1);
  }

  public void setRAW(String arg0, RAW arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setRAW", this, arg0, arg1);
  }

  public void setREF(String arg0, REF arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setREF", this, arg0, arg1);
  }

  public void setROWID(String arg0, ROWID arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setROWID", this, arg0, arg1);
  }

  // setRef(String, Ref) is declared here with a logging-only body, so a named Ref passed to this
  // type is not bound.
  public void setRef(String arg0, Ref arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setRef", this, arg0, arg1);
  }

  public void setRefType(String arg0, REF arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setRefType", this, arg0, arg1);
  }

  // No CLOB is created. The named string is only logged.
  public void setStringForClob(String arg0, String arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setStringForClob", this, arg0, arg1);
  }

  // The descriptor is not stored for any later lookup.
  public void setStructDescriptor(String arg0, StructDescriptor arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setStructDescriptor", this, arg0, arg1);
  }

  // The named TIMESTAMP, TIMESTAMPLTZ and TIMESTAMPTZ setters only log.
  public void setTIMESTAMP(String arg0, TIMESTAMP arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTIMESTAMP", this, arg0, arg1);
  }

  public void setTIMESTAMPLTZ(String arg0, TIMESTAMPLTZ arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTIMESTAMPLTZ", this, arg0, arg1);
  }

  public void setTIMESTAMPTZ(String arg0, TIMESTAMPTZ arg1) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setTIMESTAMPTZ", this, arg0, arg1);
  }

  // The stream and its length are only logged. Reading and closing the stream remain with the
  // caller.
  public void setUnicodeStream(String arg0, InputStream arg1, int arg2) throws SQLException {
    _provider.debug("UNIMPLEMENTED Method", "setUnicodeStream", this, arg0, arg1, arg2);
  }

}
