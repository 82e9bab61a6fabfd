package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.services.api.AbstractServicesProvider;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;
import com.ellelia.xtest.services.api.IServiceRef;
import com.ellelia.xtest.services.api.IServicesProvider;
import com.ellelia.xtest.services.api.ServiceCaller;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Implementation of services provider able to collect implementations of services 
 * and attach appropriate bundle information to each of the services.
 * 
 */
public class DefaultServicesProvider extends AbstractServicesProvider{

  private IServicesProvider _originalImpl = null;
  /**
   * The default list map gives every missing name an empty list, so get() never returns null here.
   */
  private final Map<String,List<IServiceRef<Object>>> _references = DefaultMap.<String,IServiceRef<Object>>defaultListMap();
  private final Map<String,IBundleInfo>               _bundleInfos = new HashMap<String,IBundleInfo>();
  
  public DefaultServicesProvider() {
    super();
  }

  /**
   * Register service by interface class and service implementation object.
   * This way, creator of the <code>IParasoftServiceFactory</code> is responsible for
   * object creation (singleton or service instance).
   * 
   * @param clazz is an interface client looks for in <code>ServiceUtil.getService( Service.class, ...)</code>
   * @param serviceImpl is object implementation of <code>Service</code> interface extending Object instance.
   */
  public void registerService( Class<?> clazz, Object serviceImpl ){
    registerService(clazz, serviceImpl, new Properties());
  }
  
  /**
   * Register service by interface class and service implementation object with 
   * given ranking. Service with higher rank will win if more than one service offered within the same context.
   * @see ServiceUtil#getService(Class, IParasoftServiceContext)
   * @param clazz
   * @param serviceImpl
   * @param rank
   */
  public void registerService( Class<?> clazz, Object serviceImpl, int rank ){
    Properties props = new Properties();
    // The rank is stored as the "service.ranking" property, which the priority sort reads.
    props.setProperty( "service.ranking", String.valueOf(rank) );

    registerService(clazz, serviceImpl, props);
  }
  
  /**
   * Register service by interface class and service implementation object 
   * giving optional properties hint.
   * 
   * @param clazz is an interface class client looks for in given IParasoftServiceContext e.g.:
   * <code>ServiceUtil.getService( MyService.class, ... )</code>
   * @param serviceImpl is object implementation of given interface 
   * @param props optional property hints
   */
  public void registerService( Class<?> clazz, Object serviceImpl, Properties props ){
    // report duplicates 
    String sClassName = clazz.getName();
    IServiceRef<Object> ref = new ServiceRef<Object>(serviceImpl, props);

    List<IServiceRef<Object>> refs;

    // Copy reference list (updated as services are disposed)
    synchronized (_references) {
      // The copy lets getService() run outside the lock; lazy refs may create their service at
      // that point.
      refs = new ArrayList<IServiceRef<Object>>( _references.get(sClassName) );
    }

    // And check if the requested class already is referenced
    for ( IServiceRef<Object> existingRef : refs ){

      Object existingService = (existingRef != null) ? existingRef.getService() : null;
      // A reference whose service is null is only logged. Registration still goes ahead.
      if ( existingService == null ) {
        Logger.getLogger().error( "Registered null instance of "+serviceImpl.getClass() );
        continue;  
      }else{
        // A duplicate class is only logged; both instances stay registered.
        if ( existingService.getClass().equals(serviceImpl.getClass()) ){  
        // not critical, just not expected
          Logger.getLogger().error( "You are attempting to register new instance of "+serviceImpl.getClass()
                                    +", while another instance has not been unregistered yet" );
        }
      }
    }
    registerServiceRef( sClassName, ref );
  }

  public void unregisterService( Class<?> clazz, Object serviceImpl ) {

    String sClassName = clazz.getName();
    List<IServiceRef<Object>> refs;

    // Copy reference list (updated as services are disposed)
    synchronized (_references) {
      refs = new ArrayList<IServiceRef<Object>>( _references.get(sClassName) );
    }

    IServiceRef<Object> refToRemove = null;

    for ( Iterator<IServiceRef<Object>> it=refs.iterator(); it.hasNext(); ){
      IServiceRef<Object> ref = it.next();
      // Matching is by identity, so an equal but different instance is not unregistered.
      if ( ref.getService() == serviceImpl ){
        refToRemove = ref;
        break;
      }
    }

    if ( refToRemove != null ){
      synchronized ( _references ) {
        // The search is repeated on the live list, since it may have changed after the copy was
        // taken.
        for ( Iterator<IServiceRef<Object>> it=_references.get(sClassName).iterator(); it.hasNext(); ){
          IServiceRef<Object> ref = it.next();
          if ( ref == refToRemove ){
            it.remove();
            break;
          }
        }
      }
    }
  }

  public void unregisterAll( Class<?> clazz ) {
    synchronized (_references){
      String sClassName = clazz.getName();
      _references.remove( sClassName );

      // also remove any initial factories
      if ( !IParasoftServiceFactory.class.isAssignableFrom( clazz ) ){
        _references.remove( getFactoryClassName( sClassName ) );
      }
    }
  }

  public void install() {
    // Installing twice without uninstall would lose the provider being replaced, so it is
    // rejected.
    if ( _originalImpl != null )
      throw new IllegalStateException( "First uninstall old impl." );

    this._originalImpl = ServiceUtil.getServicesProvider();
    ServiceUtil.setServicesProvider(this);
  }

  public void uninstall() {
    // The previous provider is restored, or null if install() was never called.
    ServiceUtil.setServicesProvider(_originalImpl);

    _originalImpl = null;

    // empty registered service data
    synchronized (_references){
      _references.clear();
    }
    synchronized (_bundleInfos){
      _bundleInfos.clear();
    }
  }
  
  public void setBundleInfo( String sBundleName, String sBundleVersion, File bundleLocation ){
    synchronized (_bundleInfos){
      _bundleInfos.put(sBundleName, new BundleInfo(sBundleName, sBundleVersion, bundleLocation));
    }
  }
  
  public File getBundleLocation( Class<?> bundleClass ){
    IBundleInfo info = getBundleInfo( bundleClass );
    if ( info != null )
      return info.getLocation();
    return null;
  }
  
  public IBundleInfo getBundleInfo( Class<?> bundleClass ) {
    // In case of unknown service we still want the location to be known if possible  
    // so proceed like this: if searching for .com.ellelia.xtest.impl.Service and 
    // .com.ellelia.xtest.impl not found specific bundle info, try again and 
    // get the bundle info for .com.ellelia.xtest
    synchronized (_bundleInfos){
      String name = bundleClass.getName();

      // find the domain name of the class
      for ( int iDot =name.lastIndexOf('.'); 
                iDot>0; 
                iDot=name.lastIndexOf('.')){
        
        name = name.substring(0, iDot);

        IBundleInfo info = _bundleInfos.get(name);
        if ( info != null )
          return info; 
      }
      return null;
    }
  }

  // 
  // Implementation
  //

  @SuppressWarnings("unchecked")
  public List<IServiceRef<Object>> getServiceReferences( ServiceCaller callerContext, String sServiceName, String sFilter ) {

    // Copy reference list, as it may be updated dynamically
    List<IServiceRef<Object>> list;
    synchronized (_references) {
      list = new ArrayList<IServiceRef<Object>>( _references.get(sServiceName) );
    }

    // sort all services by priority
    Collections.sort( list, PRIORITY_COMPARATOR );

    // all
    if ( sFilter == null ) {
      // A null filter returns every reference, while an empty filter returns an empty list.
      return list;
    }

    // typically just one
    String  sPropertyKey = null;
    String  sPropertyValue = null;
    if ( sFilter.length() > 0 ) {
      String sPattern = ServiceUtil.createPropertyFilter( "{0}", "{1}" );
      MessageFormat f = new MessageFormat( sPattern );
      try {
        // A filter that does not match the property pattern is logged and gives an empty result.
        Object[] aValues = f.parse( sFilter );
        sPropertyKey = (String)aValues[0];
        sPropertyValue = (String)aValues[1];
      }
      catch( ParseException e ) {
        Logger.getLogger().errorTrace( e );
      }
    }

    // Filter services
    List<IServiceRef<Object>> result = new ArrayList<IServiceRef<Object>>();
    if ( sPropertyKey != null && sPropertyValue != null ) {
      for ( IServiceRef<Object> iServiceRef : list ) {
        IServiceRef<Object> ref = iServiceRef;
        String sValue = ref.getProperty( sPropertyKey );
        // UObject.equals is used so that a property missing on a reference simply fails to match.
        if ( UObject.equals( sPropertyValue, sValue ) ) {
          result.add( ref );
        }
      }
      return result;
    }

    return result;
  }

  public void dispose( ServiceCaller callerContext ) {
  }

  //
  // Protected members
  //

  /**
   * Register service reference.
   * 
   * @param sClassName service interface class
   * @param ref service reference 
   */
  protected final void registerServiceRef( String sClassName, IServiceRef<Object> ref ) {
    synchronized (_references) {
      // Relies on the default list map creating the list for a new name.
      _references.get(sClassName).add( ref );
    }
  }

  /**
   * Get all registered service references.
   * 
   */
  protected final List<IServiceRef<Object>> getAllReferences() {
    // The result is a flat copy made under the lock; callers may change it freely.
    List<IServiceRef<Object>> result = new ArrayList<IServiceRef<Object>>();
    synchronized (_references) {
      for ( List<IServiceRef<Object>> refs : _references.values() ) {
        result.addAll( refs );
      }
    }
    return result; 
  }

  public void setLicenseService(ILicenseService license, int rank){
    registerService( ILicenseService.class, license, rank );
  }

  //
  // Service references
  //

  /**
   * Service reference holding a service instance and its properties.
   * Subclasses may create the instance lazily by overriding <code>createService()</code>.
   * 
   */
  public static class ServiceRef<T> implements IServiceRef<T> {

    private T _service = null;
    
    private final Properties _properties;

    /**
     * Constructor.
     * 
     * @param service preinstantiated service
     * @param properties optional service properties
     */
    protected ServiceRef( T service, Properties properties  ) {
      _service = service;
      _properties = properties;
    }

    public T getService() {
      // A null service calls createService() again on every access until one is returned. This
      // path is not synchronized.
      if ( _service == null ) {
        _service = createService();
      }
      return _service;
    }

    /**
     * Create service instance
     * @return null by default
     */
    protected T createService(){
      return null;
    }
    
    public String getProperty( String sKey ) {
      return _properties.getProperty( sKey );
    }

    public Properties getProperties() {
      return _properties;
    }

    public boolean isAvailable() {
      // This reports only whether an instance already exists; it never triggers creation.
      return _service != null ? true : false;
    }

    @Override
    public String toString() {
      if ( _service == null ) {
        return "Empty service reference";
      }
      return _service.getClass().getName();
    }
  }


  public static class BundleInfo implements IBundleInfo {

    private final String      _sBundleName;
    private final String      _sBundleVersion;
    private final File        _bundleLocation;

    protected BundleInfo( String sBundleName, String sBundleVersion, File bundleLocation ){
      _sBundleName=sBundleName;
      _sBundleVersion=sBundleVersion;
      _bundleLocation=bundleLocation;
    }
    
    public String    getSymbolicName() { return _sBundleName;      }
    public String    getVersion()      { return _sBundleVersion;   } 
    public File      getLocation()     { return _bundleLocation;   }
  }

}
