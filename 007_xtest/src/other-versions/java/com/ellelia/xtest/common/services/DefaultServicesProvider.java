/*
 * In-memory services provider that stands in for the one used by ServiceUtil between install and
 * uninstall. Services are registered under their fully qualified class name as references that
 * carry Properties. getServiceReferences returns them sorted by PRIORITY_COMPARATOR and, when a
 * filter is given, narrowed to one property that must equal one value. Bundle information is
 * stored by bundle name and found for a class by walking up its package name. The provider keeps
 * no state per caller, which is why dispose does nothing.
 */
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
 * Simple implementation of {@link IServicesProvider}.
 * 
 */
public class DefaultServicesProvider
    extends
      AbstractServicesProvider {

  /** Fields used for restoring original state */
  private IServicesProvider                        _originalImpl = null;

  /** Remembers all references. */
  private final Map<String, List<IServiceRef<Object>>> _references   = DefaultMap
                                                                         .<String, IServiceRef<Object>> defaultListMap();

  /**
   * Keyed by the bundle name given to setBundleInfo; getBundleInfo matches these keys against the
   * package prefixes of a class name.
   */
  private final Map<String, IBundleInfo>           _bundleInfos  = new HashMap<String, IBundleInfo>();

  ////////////////////////////////////////////////
  // Class API

  /**
   * Simply registers service with default ranking.
   */
  public void registerService( Class<?> clazz, Object serviceImpl ) {
    // Uses empty properties, so no "service.ranking" entry is set; where such a reference sorts is
    // up to PRIORITY_COMPARATOR.
    registerService( clazz, serviceImpl, new Properties() );
  }

  /**
   * Registers service with explicitly defined ranking.
   */
  public void registerService( Class<?> clazz, Object serviceImpl, int rank ) {
    Properties props = new Properties();
    // The rank is stored as text, e.g. rank 10 becomes the property value "10".
    props.setProperty( "service.ranking", String.valueOf( rank ) );
    registerService( clazz, serviceImpl, props );
  }

  /**
   * Registers service with explicitly defined ranking and other properties.
   */
  public void registerService( Class<?> clazz, Object serviceImpl, Properties props ) {

    // The key is the fully qualified name, so types with the same simple name in different
    // packages are kept apart.
    String sClassName = clazz.getName();

    IServiceRef<Object> ref = new ServiceRef<Object>( serviceImpl, props );
    // START - Extra checks that shall be only added to DefaultServiceProvider impl

    List<IServiceRef<Object>> refs = _references.get( sClassName );
    // These checks only log warnings; registration goes ahead in every case, so several instances
    // of one class can sit side by side.
    for( IServiceRef<Object> existingRef : refs ) {
      // A reference whose getService yields null, such as a ServiceRef built with a null service,
      // triggers the first warning.
      Object existingService = existingRef != null ? existingRef.getService() : null;
      if( existingService == null ) {
        Logger.getLogger().warn( "Registered null instance of " + serviceImpl.getClass() );
      }
      else if( existingService.getClass().equals( serviceImpl.getClass() ) ) {
        Logger.getLogger().warn(
            "You are attempting to register new instance of " + serviceImpl.getClass()
                + ", while another instance has not been unregistered yet" );
      }
    }
    // END - Extra checks that shall be only added to DefaultServiceProvider impl

    registerServiceRef( sClassName, ref );
  }

  /**
   * Unregisters service.
   */
  public void unregisterService( Class<?> clazz, Object serviceImpl ) {

    String sClassName = clazz.getName();

    // unregister first reference to the given instance
    List<IServiceRef<Object>> refs = _references.get( sClassName );
    Iterator<IServiceRef<Object>> it = refs.iterator();
    while( it.hasNext() ) {
      IServiceRef<Object> ref = it.next();
      // Matching is by identity, so an equal but distinct object is not removed. Only the first
      // reference goes, even if the instance was registered several times.
      if( ref.getService() == serviceImpl ) {
        it.remove();
        break;
      }
    }
  }

  /**
   * Unregisters all services of given type.
   */
  public void unregisterAll( Class<?> clazz ) {

    String sClassName = clazz.getName();

    // unregister all references
    _references.remove( sClassName );

    // For a non-factory service type also unregister its factory
    if( !IParasoftServiceFactory.class.isAssignableFrom( clazz ) ) {
      // For a non-factory type, the entry stored under its factory class name is dropped too; a
      // factory type removes only its own entry.
      _references.remove( getFactoryClassName( sClassName ) );
    }
  }

  /**
   * Sets itself as impl used by ServiceUtil.
   */
  public void install() {
    // Blocks a second install. uninstall resets _originalImpl, so install can run again
    // afterwards.
    if( _originalImpl != null ) {
      throw new IllegalStateException( "First uninstall old impl." );
    }
    // Keeps whatever provider was active so uninstall can put it back.
    _originalImpl = ServiceUtil.getServicesProvider();
    ServiceUtil.setServicesProvider( this );
  }

  /**
   * Sets original impl.
   */
  public void uninstall() {
    // Also drops every registration but keeps bundle infos. Called without a prior install, it
    // passes null to ServiceUtil.setServicesProvider.
    ServiceUtil.setServicesProvider( _originalImpl );
    _originalImpl = null;
    _references.clear();
  }

  public void setBundleInfo( String sBundleName, String sBundleVersion, File bundleLocation ) {
    _bundleInfos.put( sBundleName, new BundleInfo( sBundleName, sBundleVersion, bundleLocation ) );
  }

  /////////////////////////////////////////////////////////
  // IServicesProvider

  @Override
  public File getBundleLocation( Class<?> bundleClass ) {
    IBundleInfo info = getBundleInfo( bundleClass );
    if( info != null ) {
      return info.getLocation();
    }
    return null;
  }

  @Override
  public IBundleInfo getBundleInfo( Class<?> bundleClass ) {
    // Looks up the bundle info registered for the nearest enclosing package name
    String name = bundleClass.getName();
    // For "a.b.c.Foo" it tries "a.b.c", then "a.b", then "a", and stops when no dot is left or the
    // only dot is at index 0. The full class name itself is never tried.
    for( int index = name.lastIndexOf( '.' ); index > 0; index = name.lastIndexOf( '.' ) ) {
      name = name.substring( 0, index );
      IBundleInfo info = _bundleInfos.get( name );
      if( info != null ) {
        return info;
      }
    }
    return null;
  }

  @Override
  public void dispose( ServiceCaller callerContext ) {
    // no-op, default impl has no associations with caller
  }

  @Override
  public List<IServiceRef<Object>> getServiceReferences(
    ServiceCaller callerContext,
    String sServiceName,
    String sFilter )
  {
    // Sorting a copy leaves the stored list in registration order; this sorted copy is what a null
    // filter gets back.
    List<IServiceRef<Object>> list = new ArrayList<IServiceRef<Object>>(
        _references.get( sServiceName ) );
    Collections.sort( list, PRIORITY_COMPARATOR );
    // A null filter returns every reference. An empty filter returns an empty list, since no key
    // or value can be parsed from it.
    if( null == sFilter ) {
      return list;
    }

    // Only exact match filters in the form created by ServiceUtil.createPropertyFilter are supported
    String sPropertyKey = null;
    String sPropertyValue = null;
    if( sFilter.length() > 0 ) {
      // Builds a MessageFormat pattern from ServiceUtil's own filter format, with {0} and {1} as
      // placeholders, so parsing a filter made by that format gives back its key and value.
      String sPattern = ServiceUtil.createPropertyFilter( "{0}", "{1}" );
      MessageFormat f = new MessageFormat( sPattern );
      try {
        // MessageFormat.parse throws ParseException when the start of the filter does not fit the
        // pattern; the exception is logged and the result stays empty.
        Object[] aValues = f.parse( sFilter );
        // Plain {0} and {1} placeholders without a format type parse to strings, which is what
        // these casts expect.
        sPropertyKey = (String)aValues[ 0 ];
        sPropertyValue = (String)aValues[ 1 ];
      }
      catch( ParseException e ) {
        // Filter pattern is not valid ...
        Logger.getLogger().errorTrace( e );
      }
    }

    List<IServiceRef<Object>> result = new ArrayList<IServiceRef<Object>>();
    // A filter whose key or value could not be extracted gives an empty list, not the full list.
    if( sPropertyKey == null || sPropertyValue == null ) {
      // Filter expression is not supported ...
      return result;
    }
    for( IServiceRef<Object> iServiceRef : list ) {
      String sValue = iServiceRef.getProperty( sPropertyKey );
      // The kept references stay in the sorted order of list.
      if( UObject.equals( sPropertyValue, sValue ) ) {
        result.add( iServiceRef );
      }
    }
    return result;
  }

  /////////////////////////////////////////////////////////
  // Implementation

  protected final void registerServiceRef( String sClassName, IServiceRef<Object> ref ) {
    // Skips the duplicate warnings of registerService, so subclasses can add references directly,
    // including ServiceRef subclasses that create their service later.
    _references.get( sClassName ).add( ref );
  }

  /**
   * A flat copy in the map's iteration order, not sorted by priority.
   */
  protected final List<IServiceRef<Object>> getAllReferences() {
    List<IServiceRef<Object>> result = new ArrayList<IServiceRef<Object>>();
    for( List<IServiceRef<Object>> refs : _references.values() ) {
      result.addAll( refs );
    }
    return result;
  }

  /////////////////////////////////////////////////////////
  // Helper method

  /**
   * Registers license service with the given ranking.
   */
  public void setLicenseService( ILicenseService license, int rank ) {
    // Same as registerService with a rank, keyed under the ILicenseService class name.
    registerService( ILicenseService.class, license, rank );
  }

  /////////////////////////////////////////////////////////////////////////
  // Inner classes

  public static class ServiceRef<T>
      implements
        IServiceRef<T> {

    private T _service = null;

    private final Properties _properties;

    protected ServiceRef( T service, Properties props ) {
      _service = service;
      _properties = props;
    }

    @Override
    public T getService() {
      // Lazy creation: a reference built with a null service calls createService on first use. The
      // base version returns null, so subclasses override it, and a null result is tried again on
      // every call.
      if( _service == null ) {
        _service = createService();
      }
      return _service;
    }

    protected T createService() {
      return null;
    }

    @Override
    public String getProperty( String sKey ) {
      return _properties.getProperty( sKey );
    }

    @Override
    public Properties getProperties() {
      return _properties;
    }

    /**
     * True only once a service is held; for a lazy reference it stays false until getService has
     * created one.
     */
    public boolean isAvailable() {
      if( _service != null ) {
        return true;
      }
      return false;
    }

    @Override
    public String toString() {
      // Never triggers creation, so a lazy reference prints as empty until getService has run.
      if( _service == null ) {
        return "Empty service reference";
      }
      return _service.getClass().getName();
    }
  }

  public static class BundleInfo
      implements
        IBundleInfo {

    private final String _sBundleName;

    private final String _sBundleVersion;

    private final File   _bundleLocation;

    protected BundleInfo( String sBundleName, String sBundleVersion, File bundleLocation ) {
      _sBundleName = sBundleName;
      _sBundleVersion = sBundleVersion;
      _bundleLocation = bundleLocation;
    }

    @Override
    public String getSymbolicName() {
      return _sBundleName;
    }

    @Override
    public String getVersion() {
      return _sBundleVersion;
    }

    @Override
    public File getLocation() {
      return _bundleLocation;
    }
  }
}
