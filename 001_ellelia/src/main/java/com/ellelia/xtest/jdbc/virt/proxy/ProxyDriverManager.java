/*
 * Holds process-wide JDBC proxy settings in static fields and builds configuration providers.
 * Loading the class runs initFactory, which picks a provider factory from a system property.
 * createConfiguration then asks that factory for a provider, attaches an event processor to it and
 * keeps it as the current provider. init applies system properties once, to the static driver
 * flags and, if a provider already exists, to that provider; initFromProperties can also be called
 * directly with other properties. flush runs init and then flushes the current provider's logger,
 * and the getStackTrace helpers turn a throwable chain into one line of text.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.util.Properties;

public class ProxyDriverManager implements JDBCProxyDriverManagerConst {
	/**
	 * Set by the first init call, so later calls skip reading system properties again.
	 */
	private static boolean _isInitialized = false;
	private static boolean _driverProxiesConnectionsDirectly = false;
	private static boolean _registerJDBCProxyDriverInDriverManager = false;
	/**
	 * Integer mode read from the procedure prefix property; stays 0 until that property holds a
	 * parsable number.
	 */
	private static int _procedurePrefix =0;

	static {
		// Static initializers run in textual order, so this runs before the fields declared below
		// are initialized; see _factory.
		initFactory();
	}

	/**
	 * Declared without an initializer, so the factory stored by initFactory in the static block
	 * above keeps its value; _provider below has an initializer and is set to null after the
	 * block.
	 */
	private static IConfigurationProviderFactory _factory;
	private static IConfigurationProvider _provider=null;

    private ProxyDriverManager() {
    }

    public static void init() {
    	if (_isInitialized) {
    		// no need to re-initialize
    		return;
    	}
    	// The flag is set before the properties are read, and they are applied to _provider as it
    	// is now, so a provider created later gets nothing from init.
    	_isInitialized = true;
    	initFromSystemProperties();
    }
    
    /**
     * Selects the configuration provider factory based on the value of system property
     * "parasoft.virtualize.configuration.provider"; polling is the default.
     */
    public static void initFactory(){
    	IConfigurationProviderFactory factory;
    	String type=System.getProperty("parasoft.virtualize.configuration.provider");
    	// "remote" and "jms" both select the remote factory; "poll", an unset property or any
    	// other value selects polling.
    	if ("remote".equals(type) || "jms".equals(type)){
    		factory=new RemoteConfigurationProviderFactory();
        } else if ("local".equals(type)){
        	factory=new LocalConfigurationProviderFactory();
        } else if ("property".equals(type)) {
        	factory=new PropertyConfigurationProviderFactory();
        } else if ("poll".equals(type)) {
        	factory= new PollingConfigurationProviderFactory();
        } else {
        	factory = new PollingConfigurationProviderFactory();
        }    
    	_factory=factory;
    }
	
	/**
     * Extract the stack trace of the current thread
     *
     * @return The stack trace as a string
     */
    public static String getStackTrace()
    {
    	// The new Throwable captures the current thread's stack, so the first frame listed is this
    	// method itself.
    	Throwable thr=new Throwable();
    	return getStackTrace(thr);
    }

    /**
     * Extract the stack trace from a throwable
     *
     * @param thr The throwable from which to extract the stack trace
     * @return The stack trace as a string
     */
    public static String getStackTrace(Throwable thr)
    {
    	StackTraceElement[] ste=thr.getStackTrace();
    	// Fifty characters per frame is only the starting capacity; the buffer grows as needed.
    	StringBuffer sb=new StringBuffer(ste.length*50);
    	sb.append(thr.getClass().getName()+"; ");
    	if(thr.getMessage()!=null){
    		sb.append(thr.getMessage());
    		sb.append("; ");
    	}
    	// Example: a Throwable with message "m" and frames a and b gives "java.lang.Throwable; m;
    	// a; b"; without a message the "m; " part is left out.
    	for(int i=0;i<ste.length;i++){
    		if(i>0){
    			sb.append("; ");
    		}
    		sb.append(ste[i].toString());
    	}
    	Throwable cause=thr.getCause();
    	if(cause!=null){
    		sb.append("; Caused by: ");
    		// Causes are rendered recursively, so each nested cause adds its own "; Caused by: "
    		// section.
    		sb.append(getStackTrace(cause));
    	}
    	return sb.toString();
    }
    
    public static void flush() {
    	// Nothing is flushed unless the current provider is an AbstractConfigurationProvider.
    	init();
    	if (_provider instanceof AbstractConfigurationProvider) {
    		((AbstractConfigurationProvider)_provider)._virtualizationLogger.flush();
    	}
    }
    
    /**
     * Set the configuration provider factory that is used when 
     * creating delegators and events processors.
     * 
     * @param factory The factory.
     */
    public static void setConfigurationProviderFactory(IConfigurationProviderFactory factory){
    	_factory=factory;
    }
    
    public static IConfigurationProviderFactory getProviderFactory(){
    	return _factory;
    }
    
    /**
     * Creates the configuration provider using the current configuration provider factory.
     * @return The configuration provider.
     */
    public static IConfigurationProvider createConfiguration(){
        // Each call makes a new provider from whichever factory is current and replaces _provider;
        // flush and the one-argument initFromProperties act on this latest one.
        IConfigurationProvider ret=_factory.createConfiguration();	
        ret.addJDBCProxyLogger(new JDBCEventProcessor(ret));
        _provider=ret;
    	return ret;
    }
    
    public static void setLogLevel(IConfigurationProvider provider,int logLevel){
    	provider.setLogLevel(logLevel);
    }
    
    public static void setDriverProxiesConnectionsDirectly(boolean b) {
    	_driverProxiesConnectionsDirectly = b;
    }
    
    public static boolean getDriverProxiesConnectionsDirectly() {
    	return _driverProxiesConnectionsDirectly;
    }
        
    public static void setRegisterJDBCProxyDriverInDriverManager(boolean b) {
    	_registerJDBCProxyDriverInDriverManager = b;
    }
    
    public static boolean getRegisterJDBCProxyDriverInDriverManager() {
    	return _registerJDBCProxyDriverInDriverManager;
    }
    
    public static void setProcedurePrefix(int mode){
    	_procedurePrefix=mode;
    }
    
    public static int getProcedurePrefix(){
    	return _procedurePrefix;
    }
        
    private static void initFromSystemProperties() {
    	Properties props = System.getProperties();
    	initFromProperties(props);
    }
    
    public static void initFromProperties(Properties props) {
    	initFromProperties(props, _provider);
    }
    
    public static void initFromProperties(Properties props, IConfigurationProvider provider) {
    	String value = props.getProperty("parasoft.virtualize.driver.register.jdbcproxydriver.in.drivermanager");
    	if (value != null) {
    		// new Boolean(String) is true only for "true" in any letter case, so "yes" or "1" set
    		// the flag false; an absent property leaves it unchanged.
    		boolean b = new Boolean(value);
	    	setRegisterJDBCProxyDriverInDriverManager(b);
    	}
    	value = props.getProperty("parasoft.virtualize.driver.proxy.direct");
    	if (value != null) {
    		boolean b = new Boolean(value);
    		setDriverProxiesConnectionsDirectly(b);
    	}
    	value = props.getProperty("parasoft.virtualize.driver.procedure.prefix");
    	// The trim is used only for the emptiness test; parseInt gets the untrimmed value, so " 3"
    	// throws and is ignored like any other unparsable value.
    	if(value!=null && value.trim().length()>0){
    		try{
    			int modeValue=Integer.parseInt(value);
    			setProcedurePrefix(modeValue);
    		} catch(NumberFormatException e){
    			// invalid values are ignored
    		}
    	}
    	// The driver-level flags above are applied even without a provider; provider-specific
    	// settings need one.
    	if (provider == null) {
    		return;
    	}
    	provider.initFromProperties(props);
    }

}
