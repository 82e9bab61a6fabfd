/*
 * Presents a virtual JDBC connection as an oracle.jdbc.OracleConnection by extending
 * VirtConnection and adding the Oracle-specific methods on top. The constructors hand their
 * arguments to the base class and then log the new instance through the inherited _provider. Two
 * methods do real work. physicalConnectionWithin asks the inherited _creator for a connection and
 * unwraps its physical Oracle connection. getDescriptor builds an array descriptor against this
 * object. Most other Oracle methods log a debug line through _provider and return null, false or
 * 0, keep no state, and do not forward to any other connection.
 */
package com.ellelia.xtest.jdbc.virt.driver.oracle;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtConnection;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleOCIFailover;
import oracle.jdbc.OracleSavepoint;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.aq.AQNotificationRegistration;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.jdbc.pool.OracleConnectionCacheCallback;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.DATE;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.TypeDescriptor;

/**
 * Oracle Virtual JDBC Connection.
 * Most oracle.jdbc.OracleConnection methods are unimplemented stubs that only log the call.
 */
public class OracleVirtConnection extends VirtConnection implements OracleConnection {

    /**
     * Constructs a <tt>VirtConnection</tt>
     * 
     * @param configurable the configuration provider
     */
    public OracleVirtConnection(IConfigurationProvider configurable) {
        // Java runs the superclass constructor first, so the inherited _provider read on the next
        // line is only used after the base has built its own state from the configuration
        // provider.
        super(configurable);
        _provider.debug(null, "OracleVirtConnection", this);
    }

    /**
     * The properties go to the base constructor unchanged and are also passed whole to the debug
     * log, so every key in them, whatever it holds, reaches the logger.
     */
    public OracleVirtConnection(IConfigurationProvider configurable, Properties connProps) {
        super(configurable, connProps);
        _provider.debug(null, "OracleVirtConnection", this, connProps);
    }

    /**
     * Credentials are handed to the base constructor, which decides what to do with them; this
     * class does not keep its own copy of the user or password.
     */
    public OracleVirtConnection(IConfigurationProvider configurable, String user, String pass) {
        super(configurable, user, pass);
        // The password is masked before logging. A value such as "secret" is logged as "*******",
        // while null stays null, so the log shows whether a password was supplied without exposing
        // it. The user name is logged as given.
        _provider.debug(null, "OracleVirtConnection", this, user, pass == null ? null : "*******");
    }


    /**
     * @see com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtConnection#createTypeMap()
     */
    @Override
    protected Map<String, Class<?>> createTypeMap() {
        // Returns a new empty Hashtable on every call. Hashtable is synchronized and throws
        // NullPointerException on a null key or value, so any code filling this type map cannot
        // store null entries.
        return new Hashtable<String, Class<?>>();
    }

    /**
     * Builds an Oracle array descriptor for the given SQL type name. The result is typed as
     * Object, so callers must cast it to ArrayDescriptor themselves.
     */
    public Object getDescriptor(String sqlName) {
        _provider.debug(null, "getDescriptor(String name)", this, sqlName);
        try {
            // A fresh descriptor is created on each call, with this virtual connection as its
            // connection argument, so any work the descriptor does against the connection goes
            // through this class's methods. Nothing is cached, and nothing put through
            // putDescriptor is consulted.
            return new ArrayDescriptor(sqlName, this);
        } catch (SQLException e) {
            // Only SQLException is caught. It is logged as an error and null is returned instead
            // of being thrown, so callers see a null result rather than an exception and must
            // check for it.
            _provider.error(e.getMessage(), e);
            return null;
        }
    }


    /**
     * @see oracle.jdbc.OracleConnection#physicalConnectionWithin()
     */
    public oracle.jdbc.internal.OracleConnection physicalConnectionWithin() {
        // Obtains the physical Oracle connection behind whatever connection the inherited creator
        // supplies. Failures never propagate as SQLException: every failure path returns null
        // after logging.
        _provider.debug(null, "physicalConnectionWithin()", this);
        Connection conn;
        oracle.jdbc.internal.OracleConnection oracleConnection = null;
        try {
            // The creator is asked again on each call with the provider as its argument. This
            // method keeps no reference to the returned connection, so repeated calls can reach
            // different underlying connections, depending on the creator.
            conn = _creator.get(_provider);
            // A null connection is treated as a soft failure. It is logged at debug level, not as
            // an error, and null is returned before the cast below can fail.
            if (conn == null) {
                _provider.debug("Failed to get a non-null OracleConnection", "physicalConnectionWithin", this);
                return null;
            }
            // The connection is cast to oracle.jdbc.OracleConnection before unwrapping. If the
            // creator returns a connection of another type, the ClassCastException is not caught
            // here and reaches the caller.
            oracleConnection = ((OracleConnection) conn).physicalConnectionWithin();
        } catch (SQLException e) {
            // Any SQLException, whether raised while creating the connection or while unwrapping
            // it, ends up here. It is logged with its message and cause, and null is returned.
            _provider.error("Failed to create physicalConnection: " + e.getMessage(), //$NON-NLS-1$
                    e);
            return null;
        }
        // The result is null when the unwrap itself yields null, just as on the failure paths, so
        // a null return alone does not say which case happened.
        return oracleConnection;
    }


    // ====== DUMMY (UNIMPLEMENTED) ==============================================
    public Connection _getPC() {
        // Returns null and does not touch the base connection. Callers that walk from this logical
        // connection to a physical one get nothing back.
        _provider.debug("UNIMPLEMENTED Method", "_getPC()", this);
        return null;
    }

    /**
     * Logs the call only. No running work is stopped and the connection stays as it was, so
     * isClosed-style checks in the base class see no change.
     */
    public void abort() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "abort()", this);
    }

    /**
     * The given attributes are logged but not kept, so getConnectionAttributes and
     * getUnMatchedConnectionAttributes below still return null afterwards.
     */
    public void applyConnectionAttributes(Properties connAttrs) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "applyConnectionAttributes(Properties arg0)", this, connAttrs);
    }

    /**
     * Logs all three arguments and returns normally, so callers get no sign that no archive
     * operation ran.
     */
    public void archive(int arg0, int arg1, String arg2) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "archive(int arg0, int arg1, String arg2)", this, arg0, arg1, arg2);

    }

    /**
     * Returns without signalling any statement, so work already running on connections from the
     * creator goes on.
     */
    public void cancel() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "cancel()", this);
    }

    /**
     * The namespace is logged and no context is removed; it pairs with setApplicationContext,
     * which likewise keeps nothing.
     */
    public void clearAllApplicationContext(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "clearAllApplicationContext(String arg0)", this, arg0);
    }

    /**
     * Neither close overload calls the base class, so the properties or int mode given are only
     * logged and the inherited close path is not reached through these overloads.
     */
    public void close(Properties arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "close(Properties arg0)", this, arg0);
    }

    public void close(int arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "close(int arg0)", this, arg0);
    }

    /**
     * The commit options are logged but no commit is made and nothing is forwarded to the base
     * connection. Any pending work is left as the plain JDBC commit path leaves it.
     */
    public void commit(EnumSet<CommitOption> arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "commit(EnumSet<CommitOption> arg0)", this, arg0);
    }

    /**
     * Returns null for any type name and elements, so code that reads the result right away gets a
     * NullPointerException rather than an SQLException.
     */
    public ARRAY createARRAY(String arg0, Object arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createARRAY(String arg0, Object arg1)", this, arg0, arg1);
        return null;
    }

    /**
     * Same behaviour as createARRAY but typed as java.sql.Array: a null result for any input.
     */
    public Array createOracleArray(String arg0, Object arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createOracleArray(String arg0, Object arg1)", this, arg0, arg1);
        return null;
    }

    /**
     * Both binary floating-point factories return null whatever value is given, including NaN or
     * infinity.
     */
    public BINARY_DOUBLE createBINARY_DOUBLE(double arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createBINARY_DOUBLE(double arg0)", this, arg0);
        return null;
    }

    public BINARY_FLOAT createBINARY_FLOAT(float arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createBINARY_FLOAT(float arg0)", this, arg0);
        return null;
    }

    /**
     * Each of the seven createDATE overloads below returns null. When a Calendar is given it is
     * not used for conversion, so the chosen time zone has no effect.
     */
    public DATE createDATE(java.sql.Date arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createDATE(Date arg0)", this, arg0);
        return null;
    }

    public DATE createDATE(Time arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createDATE(Time arg0)", this, arg0);
        return null;
    }

    public DATE createDATE(Timestamp arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createDATE(Timestamp arg0)", this);
        return null;
    }

    public DATE createDATE(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createDATE(String arg0)", this, arg0);
        return null;
    }

    public DATE createDATE(java.sql.Date arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createDATE(Date arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    public DATE createDATE(Time arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createDATE(Time arg0, Calendar arg1)", this, arg1);
        return null;
    }

    public DATE createDATE(Timestamp arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createDATE(Timestamp arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    /**
     * The interval factories return null whatever string they are given, and do not parse the
     * text, so badly formed input raises no SQLException.
     */
    public INTERVALDS createINTERVALDS(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createINTERVALDS(String arg0", this, arg0);
        return null;
    }

    public INTERVALYM createINTERVALYM(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createINTERVALYM(String arg0)", this, arg0);
        return null;
    }

    /**
     * Each of the ten createNUMBER overloads below returns null for any value. That covers
     * booleans, every integral and floating width, BigDecimal, BigInteger, and the
     * string-with-radix form.
     */
    public NUMBER createNUMBER(boolean arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createNUMBER(boolean arg0)", this, arg0);
        return null;
    }

    public NUMBER createNUMBER(byte arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createNUMBER(byte arg0)", this, arg0);
        return null;
    }

    public NUMBER createNUMBER(short arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createNUMBER(short arg0)", this, arg0);
        return null;
    }

    public NUMBER createNUMBER(int arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createNUMBER(int arg0)", this, arg0);
        return null;
    }

    public NUMBER createNUMBER(long arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createNUMBER(long arg0)", this, arg0);
        return null;
    }

    public NUMBER createNUMBER(float arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createNUMBER(float arg0)", this, arg0);
        return null;
    }

    public NUMBER createNUMBER(double arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createNUMBER(double arg0)", this, arg0);
        return null;
    }

    public NUMBER createNUMBER(BigDecimal arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createNUMBER(BigDecimal arg0)", this, arg0);
        return null;
    }

    public NUMBER createNUMBER(BigInteger arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createNUMBER(BigInteger arg0)", this, arg0);
        return null;
    }

    /**
     * The radix argument is logged with the string but never checked, so an out-of-range value
     * such as 1 or 99 raises no error.
     */
    public NUMBER createNUMBER(String arg0, int arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createNUMBER(String arg0, int arg1)", this, arg0, arg1);
        return null;
    }

    /**
     * The createTIMESTAMP overloads return null for every input type, from java.sql values and
     * strings to Oracle DATE.
     */
    public TIMESTAMP createTIMESTAMP(java.sql.Date arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMP(Date arg0)", this, arg0);
        return null;
    }

    public TIMESTAMP createTIMESTAMP(DATE arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMP(DATE arg0)", this, arg0);
        return null;
    }

    public TIMESTAMP createTIMESTAMP(Time arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMP(Time arg0)", this, arg0);
        return null;
    }

    public TIMESTAMP createTIMESTAMP(Timestamp arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMP(Timestamp arg0)", this, arg0);
        return null;
    }

    public TIMESTAMP createTIMESTAMP(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMP(String arg0)", this, arg0);
        return null;
    }

    /**
     * The local-time-zone timestamp factories ignore the Calendar given and return null for each
     * input type.
     */
    public TIMESTAMPLTZ createTIMESTAMPLTZ(java.sql.Date arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPLTZ(Date arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    public TIMESTAMPLTZ createTIMESTAMPLTZ(Time arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPLTZ(Time arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    public TIMESTAMPLTZ createTIMESTAMPLTZ(Timestamp arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPLTZ(Timestamp arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    public TIMESTAMPLTZ createTIMESTAMPLTZ(String arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPLTZ(String arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    public TIMESTAMPLTZ createTIMESTAMPLTZ(DATE arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPLTZ(DATE arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    /**
     * The time-zone timestamp factories, with or without a Calendar, return null in every
     * overload, so no zone offset is ever worked out.
     */
    public TIMESTAMPTZ createTIMESTAMPTZ(java.sql.Date arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPTZ(Date arg0)", this, arg0);
        return null;
    }

    public TIMESTAMPTZ createTIMESTAMPTZ(Time arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPTZ(Time arg0)", this, arg0);
        return null;
    }

    public TIMESTAMPTZ createTIMESTAMPTZ(Timestamp arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPTZ(Timestamp arg0)", this, arg0);
        return null;
    }

    public TIMESTAMPTZ createTIMESTAMPTZ(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPTZ(String arg0)", this, arg0);
        return null;
    }

    public TIMESTAMPTZ createTIMESTAMPTZ(DATE arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPTZ(DATE arg0)", this, arg0);
        return null;
    }

    public TIMESTAMPTZ createTIMESTAMPTZ(java.sql.Date arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPTZ(Date arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    public TIMESTAMPTZ createTIMESTAMPTZ(Time arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPTZ(Time arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    public TIMESTAMPTZ createTIMESTAMPTZ(Timestamp arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPTZ(Timestamp arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    public TIMESTAMPTZ createTIMESTAMPTZ(String arg0, Calendar arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "createTIMESTAMPTZ(String arg0, Calendar arg1)", this, arg0, arg1);
        return null;
    }

    /**
     * Both dequeue overloads return null for any queue name, options and message id or consumer,
     * so a dequeue loop that waits for a non-null message never gets one.
     */
    public AQMessage dequeue(String arg0, AQDequeueOptions arg1, byte[] arg2) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "dequeue(String arg0, AQDequeueOptions arg1, byte[] arg2)", this, arg0,
                arg1, arg2);
        return null;
    }

    public AQMessage dequeue(String arg0, AQDequeueOptions arg1, String arg2) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "dequeue(String arg0, AQDequeueOptions arg1, String arg2)", this, arg0,
                arg1, arg2);
        return null;
    }

    /**
     * The message is logged and dropped, with no queue written, so a later dequeue cannot return
     * it.
     */
    public void enqueue(String arg0, AQEnqueueOptions arg1, AQMessage arg2) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "enqueue(String arg0, AQEnqueueOptions arg1, AQMessage arg2)", this,
                arg0, arg1, arg2);
    }

    /**
     * Returns null rather than an empty array, so iterating over the result without a null check
     * throws NullPointerException.
     */
    public TypeDescriptor[] getAllTypeDescriptorsInCurrentSchema() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getAllTypeDescriptorsInCurrentSchema()", this);
        return null;
    }

    public String getAuthenticationAdaptorName() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getAuthenticationAdaptorName()", this);
        return null;
    }

    /**
     * Always reports false; setAutoClose at the end of this class stores nothing, so this value
     * does not follow it.
     */
    public boolean getAutoClose() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getAutoClose", this);
        return false;
    }

    /**
     * Keyed statement lookups return null, and prepareCallWithKey and prepareStatementWithKey
     * return null as well, so no key ever finds a cached statement.
     */
    public CallableStatement getCallWithKey(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getCallWithKey", this, arg0);
        return null;
    }

    /**
     * Returns null, not an empty Properties, even after applyConnectionAttributes was called.
     */
    public Properties getConnectionAttributes() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getConnectionAttributes", this);
        return null;
    }

    /**
     * Returns 0 whatever was passed to setConnectionReleasePriority, because that setter only
     * logs.
     */
    public int getConnectionReleasePriority() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getConnectionReleasePriority", this);
        return 0;
    }

    /**
     * Reports false; setCreateStatementAsRefCursor keeps nothing, so the flag cannot be turned on.
     */
    public boolean getCreateStatementAsRefCursor() {
        _provider.debug("UNIMPLEMENTED Method", "getCreateStatementAsRefCursor", this);
        return false;
    }

    /**
     * No schema name is known to this class, so null comes back;
     * getAllTypeDescriptorsInCurrentSchema and the list variants return null the same way.
     */
    public String getCurrentSchema() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getCurrentSchema()", this);
        return null;
    }

    /**
     * The integrity and encryption algorithm names both come back null, so callers cannot tell
     * from these whether a secure channel is in use.
     */
    public String getDataIntegrityAlgorithmName() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getDataIntegrityAlgorithmName", this);
        return null;
    }

    /**
     * Returns null for any registration id, including ids passed earlier to
     * registerDatabaseChangeNotification, which itself returns null.
     */
    public DatabaseChangeRegistration getDatabaseChangeRegistration(int arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getDatabaseChangeRegistration", this, arg0);
        return null;
    }

    /**
     * Both defaults return 0 whatever was passed to setDefaultExecuteBatch or
     * setDefaultRowPrefetch, since those setters store nothing.
     */
    public int getDefaultExecuteBatch() {
        _provider.debug("UNIMPLEMENTED Method", "getDefaultExecuteBatch", this);
        return 0;
    }

    public int getDefaultRowPrefetch() {
        _provider.debug("UNIMPLEMENTED Method", "getDefaultRowPrefetch", this);
        return 0;
    }

    /**
     * Returns null even after setDefaultTimeZone, so callers that format dates with this zone must
     * supply their own fallback.
     */
    public TimeZone getDefaultTimeZone() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getDefaultTimeZone", this);
        return null;
    }

    public String getEncryptionAlgorithmName() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getEncryptionAlgorithmName", this);
        return null;
    }

    /**
     * The sequence number is always 0, and getEndToEndMetrics returns null, whatever
     * setEndToEndMetrics received.
     */
    public short getEndToEndECIDSequenceNumber() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getEndToEndECIDSequenceNumber", this);
        return 0;
    }

    public String[] getEndToEndMetrics() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getEndToEndMetrics", this);
        return null;
    }

    /**
     * Both caching flags read false; the matching setters below only log, so calling either with
     * true leaves these getters unchanged.
     */
    public boolean getExplicitCachingEnabled() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getExplicitCachingEnabled", this);
        return false;
    }

    public boolean getImplicitCachingEnabled() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getImplicitCachingEnabled", this);
        return false;
    }

    /**
     * Reports false; setIncludeSynonyms keeps nothing, and getRemarksReporting and
     * getRestrictGetTables behave the same way toward their setters.
     */
    public boolean getIncludeSynonyms() {
        _provider.debug("UNIMPLEMENTED Method", "getIncludeSynonyms", this);
        return false;
    }

    /**
     * Returns null for any class name, and getSQLType returns null for any object, since
     * registerSQLType records no mapping.
     */
    public Object getJavaObject(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getJavaObject(String arg0)", this, arg0);
        return null;
    }

    /**
     * Returns null rather than the properties given to the constructor; those went only to the
     * base class and are not read here.
     */
    public Properties getProperties() {
        _provider.debug("UNIMPLEMENTED Method", "getProperties", this);
        return null;
    }

    public boolean getRemarksReporting() {
        _provider.debug("UNIMPLEMENTED Method", "getRemarksReporting", this);
        return false;
    }

    public boolean getRestrictGetTables() {
        _provider.debug("UNIMPLEMENTED Method", "getRestrictGetTables", this);
        return false;
    }

    public String getSQLType(Object arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getSQLType", this, arg0);
        return null;
    }

    /**
     * Both session time zone getters return null even after setSessionTimeZone, which only logs
     * the requested zone.
     */
    public String getSessionTimeZone() {
        _provider.debug("UNIMPLEMENTED Method", "getSessionTimeZone", this);
        return null;
    }

    public String getSessionTimeZoneOffset() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getSessionTimeZoneOffset", this);
        return null;
    }

    /**
     * Both cache size getters return 0; the three cache size setters store nothing, so a size of,
     * say, 50 set earlier still reads back as 0.
     */
    public int getStatementCacheSize() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getStatementCacheSize", this);
        return 0;
    }

    public PreparedStatement getStatementWithKey(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getStatementWithKey", this, arg0);
        return null;
    }

    public int getStmtCacheSize() {
        _provider.debug("UNIMPLEMENTED Method", "getStmtCacheSize", this);
        return 0;
    }

    /**
     * Returns 0 as the character set id, with no lookup against any database.
     */
    public short getStructAttrCsId() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getStructAttrCsId", this);
        return 0;
    }

    public TypeDescriptor[] getTypeDescriptorsFromList(String[][] arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getTypeDescriptorsFromList", this, arg0);
        return null;
    }

    public TypeDescriptor[] getTypeDescriptorsFromListInCurrentSchema(String[] arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getTypeDescriptorsFromListInCurrentSchema", this, arg0);
        return null;
    }

    /**
     * Returns null, matching getConnectionAttributes, because no attributes are ever stored.
     */
    public Properties getUnMatchedConnectionAttributes() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getUnMatchedConnectionAttributes", this);
        return null;
    }

    /**
     * Returns null even when the three-argument constructor received a user; that value was handed
     * to the base class only, and this method does not ask for it.
     */
    public String getUserName() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "getUserName", this);
        return null;
    }

    /**
     * The XA flags read false whatever setUsingXAFlag or setXAErrorFlag received, because both
     * setters only log.
     */
    public boolean getUsingXAFlag() {
        _provider.debug("UNIMPLEMENTED Method", "getUsingXAFlag", this);
        return false;
    }

    public boolean getXAErrorFlag() {
        _provider.debug("UNIMPLEMENTED Method", "getXAErrorFlag", this);
        return false;
    }

    /**
     * Reports false, so code that branches on a logical connection takes the physical-connection
     * path.
     */
    public boolean isLogicalConnection() {
        _provider.debug("UNIMPLEMENTED Method", "isLogicalConnection", this);
        return false;
    }

    public boolean isProxySession() {
        _provider.debug("UNIMPLEMENTED Method", "isProxySession", this);
        return false;
    }

    /**
     * Reports false for every instance. Code that checks usability before use will treat this
     * connection as not usable.
     */
    public boolean isUsable() {
        _provider.debug("UNIMPLEMENTED Method", "isUsable", this);
        return false;
    }

    /**
     * The proxy type and properties are logged but no session is opened, and isProxySession goes
     * on returning false.
     */
    public void openProxySession(int arg0, Properties arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "openProxySession(int arg0, Properties arg1)", this, arg0, arg1);
    }

    /**
     * Savepoint release and rollback only log the savepoint given, so no rollback reaches any
     * underlying connection.
     */
    public void oracleReleaseSavepoint(OracleSavepoint arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "oracleReleaseSavepoint", this, arg0);
    }

    public void oracleRollback(OracleSavepoint arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "oracleRollback", this, arg0);
    }

    /**
     * Returns null, so passing the result to oracleRollback or oracleReleaseSavepoint hands them
     * null.
     */
    public OracleSavepoint oracleSetSavepoint() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "oracleSetSavepoint", this);
        return null;
    }

    /**
     * Returns null for any savepoint name.
     */
    public OracleSavepoint oracleSetSavepoint(String arg0) throws SQLException {
        return null;
    }

    /**
     * Both ping overloads return 0 without contacting anything; the timeout argument of the second
     * is logged and otherwise ignored.
     */
    public int pingDatabase() throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "pingDatabase", this);
        return 0;
    }

    public int pingDatabase(int arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "pingDatabase", this, arg0);
        return 0;
    }

    public CallableStatement prepareCallWithKey(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "prepareCallWithKey", this, arg0);
        return null;
    }

    public PreparedStatement prepareStatementWithKey(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "prepareStatementWithKey", this, arg0);
        return null;
    }

    /**
     * Both purge methods return without effect, which matches the caching getters that already
     * report caching as off.
     */
    public void purgeExplicitCache() throws SQLException {
        _provider.debug("UNIMPLEMENTED", "purgeExplicitCache", this);

    }

    public void purgeImplicitCache() throws SQLException {
        _provider.debug("UNIMPLEMENTED", "purgeImplicitCache", this);
    }

    /**
     * The descriptor is logged and dropped. getDescriptor builds a new ArrayDescriptor each time
     * and never looks up a value stored here.
     */
    public void putDescriptor(String arg0, Object arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "putDescriptor", this, arg0, arg1);
    }

    /**
     * Returns null rather than one registration per queue name, so indexing the result throws
     * NullPointerException.
     */
    public AQNotificationRegistration[] registerAQNotification(String[] arg0, Properties[] arg1, Properties arg2)
            throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "registerAQNotification", this, arg0, arg1, arg2);
        return null;
    }

    /**
     * The callback is not kept, so nothing in this class ever calls it back, whatever priority it
     * was given.
     */
    public void registerConnectionCacheCallback(OracleConnectionCacheCallback arg0, Object arg1, int arg2)
            throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "registerConnectionCacheCallback", this, arg0, arg1, arg2);
    }

    /**
     * Returns null for any options, so no change notifications are ever delivered through this
     * connection.
     */
    public DatabaseChangeRegistration registerDatabaseChangeNotification(Properties arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "registerDatabaseChangeNotification", this, arg0);
        return null;
    }

    /**
     * Neither registerSQLType overload records a mapping, and the map built by createTypeMap is
     * left as it was.
     */
    public void registerSQLType(String arg0, Class arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "registerSQLType", this, arg0, arg1);
    }

    public void registerSQLType(String arg0, String arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "registerSQLType", this, arg0, arg1);
    }

    /**
     * The failover callback and its context object are logged and dropped, so nothing in this
     * class will ever call them.
     */
    public void registerTAFCallback(OracleOCIFailover arg0, Object arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "registerTAFCallback", this, arg0, arg1);
    }

    /**
     * Namespace, attribute and value are logged only, so clearAllApplicationContext has nothing to
     * clear.
     */
    public void setApplicationContext(String arg0, String arg1, String arg2) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setApplicationContext", this, arg0, arg1, arg2);
    }

    /**
     * This and the setters that follow only log their arguments. None changes what the matching
     * getters above return.
     */
    public void setAutoClose(boolean arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setAutoClose", this, arg0);
    }

    public void setConnectionReleasePriority(int arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setConnectionReleasePriority", this, arg0);
    }

    public void setCreateStatementAsRefCursor(boolean arg0) {
        _provider.debug("UNIMPLEMENTED Method", "setCreateStatementAsRefCursor", this, arg0);
    }

    public void setDefaultExecuteBatch(int arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setDefaultExecuteBatch", this, arg0);
    }

    public void setDefaultRowPrefetch(int arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setDefaultRowPrefetch", this, arg0);
    }

    public void setDefaultTimeZone(TimeZone arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setDefaultTimeZone", this, arg0);
    }

    /**
     * The metrics array and sequence number are logged as given; getEndToEndMetrics still returns
     * null and the sequence number stays 0.
     */
    public void setEndToEndMetrics(String[] arg0, short arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setEndToEndMetrics", this, arg0, arg1);
    }

    public void setExplicitCachingEnabled(boolean arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setExplicitCachingEnabled", this, arg0);
    }

    public void setImplicitCachingEnabled(boolean arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setImplicitCachingEnabled", this, arg0);
    }

    public void setIncludeSynonyms(boolean arg0) {
        _provider.debug("UNIMPLEMENTED Method", "setIncludeSynonyms", this, arg0);
    }

    /**
     * The warning setting string is logged without being parsed, so even a badly formed value
     * raises no SQLException.
     */
    public void setPlsqlWarnings(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setPlsqlWarnings", this, arg0);
    }

    public void setRemarksReporting(boolean arg0) {
        _provider.debug("UNIMPLEMENTED Method", "setRemarksReporting", this, arg0);
    }

    public void setRestrictGetTables(boolean arg0) {
        _provider.debug("UNIMPLEMENTED Method", "setRestrictGetTables", this, arg0);
    }

    /**
     * The zone name is logged without being checked, so any string, valid zone or not, is accepted
     * without error.
     */
    public void setSessionTimeZone(String arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setSessionTimeZone", this, arg0);
    }

    public void setStatementCacheSize(int arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setStatementCacheSize", this, arg0);
    }

    public void setStmtCacheSize(int arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setStmtCacheSize", this, arg0);
    }

    /**
     * The second argument is logged with the size and has no other effect; getStmtCacheSize stays
     * 0 afterwards.
     */
    public void setStmtCacheSize(int arg0, boolean arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "setStmtCacheSize", this, arg0, arg1);
    }

    public void setUsingXAFlag(boolean arg0) {
        _provider.debug("UNIMPLEMENTED Method", "setUsingXAFlag", this, arg0);
    }

    /**
     * The wrapper is not kept, and unwrap at the end of this class returns null rather than it.
     */
    public void setWrapper(OracleConnection arg0) {
        _provider.debug("UNIMPLEMENTED Method", "setWrapper", this, arg0);
    }

    public void setXAErrorFlag(boolean arg0) {
        _provider.debug("UNIMPLEMENTED Method", "setXAErrorFlag", this, arg0);
    }

    /**
     * Shutdown and both startup overloads log their mode or arguments only, and the database is
     * left as it was.
     */
    public void shutdown(DatabaseShutdownMode arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "shutdown", this, arg0);
    }

    public void startup(DatabaseStartupMode arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "startup", this, arg0);
    }

    public void startup(String arg0, int arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "startup", this, arg0, arg1);
    }

    /**
     * Unregistering never fails, because nothing was ever registered to remove.
     */
    public void unregisterAQNotification(AQNotificationRegistration arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "unregisterAQNotification", this, arg0);
    }

    public void unregisterDatabaseChangeNotification(DatabaseChangeRegistration arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "unregisterDatabaseChangeNotification", this, arg0);

    }

    /**
     * The overloads by id, by id and name, and by id, name and port all only log their arguments,
     * so any id, including one never issued, is accepted.
     */
    public void unregisterDatabaseChangeNotification(int arg0) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "unregisterDatabaseChangeNotification", this, arg0);
    }

    public void unregisterDatabaseChangeNotification(long arg0, String arg1) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "unregisterDatabaseChangeNotification", this, arg0, arg1);
    }

    public void unregisterDatabaseChangeNotification(int arg0, String arg1, int arg2) throws SQLException {
        _provider.debug("UNIMPLEMENTED Method", "unregisterDatabaseChangeNotification", this, arg0, arg1, arg2);
    }

    /**
     * Returns null instead of any wrapped connection, so callers that unwrap and then call methods
     * on the result get a NullPointerException.
     */
    public OracleConnection unwrap() {
        _provider.debug("UNIMPLEMENTED Method", "unwrap", this);
        return null;
    }


}
