/*
 * Acts as a JNDI object factory that turns a naming Reference into a DataSource by one of three
 * paths, checked in order. A customObjectFactory entry hands creation to another factory and wraps
 * its result. A targetDataSource entry looks an existing data source up through JNDI and wraps it.
 * Otherwise the class named by the Reference is instantiated, and its setters are filled
 * reflectively from the Reference's string entries. Both wrapping paths copy log and virtualize
 * settings from the Reference onto the wrapper. Each path replaces the logger field before the
 * private helpers log through it.
 */
package com.ellelia.xtest.jdbc.virt.driver;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.driver.wrapper.ParasoftDataSourceWrapper;
import com.ellelia.xtest.jdbc.virt.proxy.LocalConfigurationProvider;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

/*
 * we want to wrap the supplied data source in a parasoft data source, regardless of which data source.
 */
public class ParasoftDataSourceFactory implements IParasoftDataSourceFactory {

    /**
     * Fallback environment context, tried when a direct lookup or a lookup of the given envContext
     * throws NamingException.
     */
    static final String TOMCAT_ENV = "java:/comp/env";
    /**
     * Names of Reference entries that choose the creation path; envContext optionally names the
     * JNDI context in which targetDataSource is resolved.
     */
    private static final String CUSTOM_FACTORY = "customObjectFactory";
    private static final String TARGET_DATASOURCE = "targetDataSource";
    private static final String ENV_CONTEXT = "envContext";

    /**
     * Null until the first call; reassigned by every creation path before any logging happens.
     */
    private IConfigurationProvider logger = null;

    @Override
    public Object getObjectInstance( Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment ) throws Exception {

        if (obj == null || !(obj instanceof Reference)) {
            return null;
        }

        Reference ref = (Reference) obj;

        // if custom factory specified, wrap using this before doing anything else.
        RefAddr customObjectFactory = ref.get(CUSTOM_FACTORY);
        // Takes priority, so a targetDataSource entry in the same Reference is never consulted
        // here.
        if (customObjectFactory != null) {
            return getCustomWrapper( ref, customObjectFactory, obj, name, nameCtx, environment );
        }

        // if target data source specified, wrap that.
        RefAddr targetDataSource = ref.get(TARGET_DATASOURCE);

        if (targetDataSource != null) {
            return getTargetDataSource( ref, targetDataSource, obj, name, nameCtx, environment );
        }

        // no options, so we presume we are being asked to construct a data source, and delegate.


        Class<?> dataSourceClass = Class.forName( ref.getClassName() );
        // Needs an accessible no-argument constructor; any reflection failure propagates to the
        // caller.
        Object dataSource = dataSourceClass.newInstance();

        // A data source that exposes its own provider is logged through that provider; any other
        // class gets a stdout logger.
        if (dataSource instanceof IParasoftDataSource) {
            logger = ((IParasoftDataSource) dataSource).getProvider();
            logger.debug( "Creating data source for class " + ref.getClassName(), "getObjectInstance", this );
        } else {
            setupDefaultLogging();
        }

        // A Reference with no entries yields the bare instance with nothing set.
        if (ref.size() < 1) {
            logger.debug( "No properties set on data source, returning raw oject without configuring.", "getObjectInstance", this );
            return dataSource;
        }

        Map<String, Method> methods = getSetMethods( dataSource );
        logger.debug( "Found the following setter methods. " + methods.keySet(), "getObjectInstance", this );

        Enumeration<RefAddr> enumerator = ref.getAll();
        while (enumerator.hasMoreElements()) {
            RefAddr addr = enumerator.nextElement();
            try {

                String type = addr.getType();
                if (type == null || type.trim().length() < 1) {
                    logger.debug( "Rejecting RefAddr with null or empty type. " + addr, "getObjectInstance", this );
                    continue;
                }
                // Non-String content throws ClassCastException, which the catch below logs and
                // rethrows.
                String content = (String) addr.getContent();
                if (content == null || content.trim().length() < 1) {
                    logger.debug( "Rejecting RefAddr with null or empty content. " + addr, "getObjectInstance", this );
                    continue;
                }
                // Looks for a setter by property name, with user and username accepted for each
                // other.
                Method m = processType( type, methods );
                if (m == null) {
                    logger.debug( "No matching method for RefAddr. " + addr, "getObjectInstance", this );
                    continue;
                }
                logger.debug( "Found method " + m.getName() + " for RefAddr. " + addr, "getObjectInstance", this );
                Class[] parameterClasses = m.getParameterTypes();
                // Only single-argument setters can be driven from one string value.
                if (parameterClasses.length != 1) {
                    logger.debug( "Unexpected parameters for setter method for RefAddr. " + addr, "getObjectInstance", this );
                    continue;
                }

                // Content is converted by the parameter type: "30" on an int setter calls it with
                // 30, and "abc" throws NumberFormatException, which skips the setter without
                // failing. For a boolean setter, "TRUE" gives true and "yes" gives false. Content
                // is not trimmed, so " 30" also fails to parse.
                if (parameterClasses[0] == String.class) {
                    m.invoke( dataSource, content );
                } else if ((parameterClasses[0] == Integer.class) || (parameterClasses[0] == int.class)) {
                    try {
                        m.invoke( dataSource, Integer.parseInt( content ) );
                    } catch (NumberFormatException nfe) {
                        // ignore it ...
                    }
                } else if ((parameterClasses[0] == Boolean.class) || (parameterClasses[0] == boolean.class)) {
                    m.invoke( dataSource, Boolean.parseBoolean( content ) );
                } else {
                    logger.debug( "Unexpected parametertype for setter method for RefAddr=" + addr + " parameterClass=" + parameterClasses[0].getName(), "getObjectInstance", this );
                }
            } catch (Exception e) {
                logger.debug( "Error setting RedArr " + addr, e );
                // Rethrowing aborts the whole creation, so one failing setter means no data source
                // is returned.
                throw e;
            }
        }
        logger.debug( "Returning data source for class.", "getObjectInstance", this, ref.getClassName() );
        return dataSource;
    }

    private DataSource getTargetDataSource( Reference ref, RefAddr targetDataSourceRef, Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment ) throws Exception {
        setupDefaultLogging();

        // Content must be a non-null String; it is trimmed before use as the JNDI name.
        String targetDataSource = ((String) targetDataSourceRef.getContent()).trim();
        logger.debug( "Looking up target data source: " + targetDataSource, "getTargetDataSource", this );

        RefAddr refAddr = ref.get( ENV_CONTEXT );
        String envContext = refAddr == null ? null : ((String) refAddr.getContent()).trim();

        DataSource ds;
        try {
            ds = lookup( targetDataSource, envContext, logger );
        } catch (Exception e) {
            logger.error( e.getMessage(), e );
            throw e;
        }
        logger.debug( "Wrapping original data source: " + targetDataSource, "getTargetDataSource", this );
        ParasoftDataSourceWrapper wrapper = new ParasoftDataSourceWrapper( ds, "datasource://" + targetDataSource );
        initWrapper( wrapper, ref );
        return wrapper;
    }

    @Override
    public DataSource lookup( String targetDataSource, String envContext, IConfigurationProvider logger ) throws Exception {
        // This method opens the context and always closes it in finally.
        Context lookupCtx = new InitialContext();

        try {
            return lookup( targetDataSource, envContext, logger, lookupCtx );
        } finally {
            lookupCtx.close();
        }
    }

    /**
     * The caller owns lookupCtx, and it is not closed here. With envContext set, the target is
     * looked up inside that context. If resolving envContext itself throws NamingException, envCtx
     * is still null, so the java:/comp/env fallback is tried. If envContext resolved but the
     * target lookup threw, the exception is swallowed and result stays null, so the type check
     * below throws. Without envContext, a direct lookup is tried first. If the fallback also
     * fails, the first NamingException is rethrown.
     */
    public DataSource lookup( String targetDataSource, String envContext, IConfigurationProvider logger, Context lookupCtx ) throws Exception {
        Object result = null;
        Context envCtx = null;
        try {
            if (envContext != null) {


                // If the context is specified, use it straight up.
                envCtx = (Context) lookupCtx.lookup( envContext );
                if (envCtx != null) {
                    result = envCtx.lookup( targetDataSource );
                }
            } else {
                // If no environment context, then just use the lookup context directly first.
                result = lookupCtx.lookup( targetDataSource );
            }
        } catch (NamingException e) {

            // if not found directly, and we don't have an environment context already.
            // try to get one, if there is one ...
            if (envCtx == null) {
                try {

                    // we haven't yet looked
                    envCtx = (Context) lookupCtx.lookup( TOMCAT_ENV );
                    result = envCtx.lookup( targetDataSource );

                } catch (NamingException ex) {

                    // throw the original exception ... if looking up directly and from environment failed.
                    throw e;
                }
            }
        }

        // A null result or one that is not a DataSource ends in a plain Exception that names the
        // class found.
        if (result != null && (result instanceof DataSource)) {

            // we have the referenced data source.
            return (DataSource) result;
        }
        String msg = "Object returned by jndi lookup: '" + targetDataSource + "' is not a datasource. Instead found: " + (result == null ? "null" : result.getClass().getName());
        throw new Exception( msg );
    }

    private DataSource getCustomWrapper( Reference ref, RefAddr customObjectFactory, Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment ) throws Exception {

        // The class is loaded before the logger is replaced, so an unknown class name throws
        // without logging here.
        Class<?> factoryClass = Class.forName( (String) customObjectFactory.getContent() );
        setupDefaultLogging();
        logger.debug( "customObjectFactory set to, using it to create original data source.", "getCustomWrapper", this );

        ObjectFactory factory = (ObjectFactory) factoryClass.newInstance();
        // The same Reference goes to the custom factory, so it sees every entry, including
        // customObjectFactory.
        Object result = factory.getObjectInstance( obj, name, nameCtx, environment );

        if (result instanceof DataSource) {
            logger.debug( "CustomFactory called and produced original data source.", "getCustomWrapper", this );
            String url = getProperty( ref, "url" );
            if (url == null) {
                url = "jdbc://" + factoryClass.getName();
            }

            ParasoftDataSourceWrapper wrapper = new ParasoftDataSourceWrapper( (DataSource) result, url );
            initWrapper( wrapper, ref );
            logger.debug( "Returning wrapped datasource.", "getCustomWrapper", this );
            return wrapper;
        } else {
            logger.debug( "Unexpected object factory result: " + (result == null ? "null" : result.getClass().getName()), "getCustomWrapper", this );
            // The null result is returned as is.
            return null;
        }
    }

    /**
     * Copies optional entries from the Reference onto the wrapper, using the logger the caller
     * set. A logLevel that is not a number is logged and ignored. The three log settings and
     * virtualizeServerPath are applied only when present. virtualizeGroupId and
     * virtualizeServerUrl are always passed, as null when absent.
     */
    private void initWrapper( ParasoftDataSourceWrapper wrapper, Reference ref ) {
        String prop = getProperty( ref, "logLevel" );
        if (prop != null) {
            logger.debug( "Setting logLevel=" + prop, "getCustomWrapper", this );
            try {

                wrapper.setLogLevel( Integer.parseInt( prop ) );
            } catch (NumberFormatException nfe) {
                logger.error( "logLevel is not a valid number", nfe );
            }
        }

        prop = getProperty( ref, "logDestination" );
        if (prop != null) {
            logger.debug( "Setting logDestination=" + prop, "getCustomWrapper", this );
            wrapper.setLogDestinationType( prop );
        }

        prop = getProperty( ref, "logFileLocation" );
        if (prop != null) {
            logger.debug( "Setting logFileLoction=" + prop, "getCustomWrapper", this );
            wrapper.setLogFilePath( prop );
        }

        prop = getProperty( ref, "virtualizeGroupId" );
        logger.debug( "Setting virtualizeGroupId=" + prop, "getCustomWrapper", this );
        wrapper.setVirtualizeGroupId( prop );
        prop = getProperty( ref, "virtualizeServerUrl" );
        logger.debug( "Setting virtualizeServerUrl=" + prop, "getCustomWrapper", this );
        wrapper.setVirtualizeServerUrl( prop );

        prop = getProperty( ref, "virtualizeServerPath" );
        if (prop != null) {
            logger.debug( "Setting virtualizeServerPath=" + prop, "getCustomWrapper", this );
            wrapper.setVirtualizeServerPath( prop );
        }
    }

    /**
     * Tries the exact property name first, then the user/username alias, so "user" falls back to a
     * setUsername-style setter.
     */
    private Method processType( String type, Map<String, Method> allMethods ) {
        Method m = getMatchingMethod( type, allMethods );
        if (m != null) {
            return m;
        }
        if (type.equals( "username" )) {
            return getMatchingMethod( "user", allMethods );
        } else if (type.equals( "user" )) {
            return getMatchingMethod( "username", allMethods );
        }
        return null;
    }

    /**
     * Tries three forms in turn. For "url" the first is setUrl, then setURL, then any key equal to
     * "setUrl" ignoring case. For "databaseName" the first try, setDatabaseName, already matches.
     */
    private Method getMatchingMethod( String type, Map<String, Method> setMethods ) {

        StringBuilder builder = new StringBuilder();
        // Needs at least one character; the caller rejects null and blank types first.
        builder.append( Character.toUpperCase( type.charAt( 0 ) ) );
        if (type.length() > 1) {
            builder.append( type.substring( 1 ) );
        }
        type = builder.toString();

        // check for exact match first "databaseName"
        Method m = setMethods.get( "set" + type );
        if (m != null) {
            return m;
        }

        // check for an all upper case match ... "setURL"
        m = setMethods.get( "set" + type.toUpperCase() );
        if (m != null) {
            return m;
        }

        // check for case insensitive match
        String name = "set" + type;
        // When several keys match ignoring case, the one returned depends on HashMap iteration
        // order.
        for (Map.Entry<String, Method> entry : setMethods.entrySet()) {
            if (name.equalsIgnoreCase( entry.getKey() )) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Covers public methods, inherited ones included. Overloads share a name, so only one of them
     * is kept, whichever getMethods lists last.
     */
    private Map<String, Method> getSetMethods( Object object ) {
        Map<String, Method> map = new HashMap<String, Method>();
        for (Method m : object.getClass().getMethods()) {
            String name = m.getName();
            if (!name.startsWith( "set" )) {
                continue;
            }
            // Takes any public method whose name starts with "set", whatever its parameter count;
            // the caller filters by arity later.
            map.put( m.getName(), m );
        }
        return map;
    }

    /**
     * Returns the entry's content cast to String, untrimmed, or null when the entry is absent.
     */
    private String getProperty( Reference ref, String prop ) {
        RefAddr refAddr = ref.get( prop );
        if (refAddr == null) {
            return null;
        }
        return (String) refAddr.getContent();
    }

    /**
     * Builds a stdout logger with a fixed level, replacing any provider set earlier.
     */
    private void setupDefaultLogging() {
        logger = new LocalConfigurationProvider();
        logger.setLogDestinationType( "stdout" );
        logger.setLogLevel( 4 );
        logger.debug( "Creating initial logger.", "setupDefaultLogging", this );
    }

}
