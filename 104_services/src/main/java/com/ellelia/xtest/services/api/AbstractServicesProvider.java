/*
 * Builds the typed lookups (one service, a list of services, typed references) on top of the
 * name-based getServiceReferences that subclasses supply, keyed by the class's full name. A single
 * lookup returns the first reference, in list order, whose service is non-null, so the order a
 * subclass returns decides which implementation wins. PRIORITY_COMPARATOR offers such an order:
 * higher rank first, then component name.
 */
package com.ellelia.xtest.services.api;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * An abstract implementation of {@link IServicesProvider}.
 * 
 */
public abstract class AbstractServicesProvider implements IServicesProvider {

  /**
   * Key for 'ranking' property.
   */
  public static final String SERVICE_RANKING_PROPERTY = "service.ranking"; //$NON-NLS-1$

  /**
   * Compares two service references on the basis of their ranking.
   * This comparator sorts services references in descending order (i.e., high rank first).
   */
  protected final static Comparator<IServiceRef<?>> PRIORITY_COMPARATOR = new Comparator<IServiceRef<?>>() {
    /**
     * Reads the ranking property; a missing or unparsable rank counts as 0.
     */
    private int getServiceRank( IServiceRef<?> o ) {

      String sRank = o.getProperty( SERVICE_RANKING_PROPERTY );
      int rank = 0;
      // Blank ranks, and text that parseInt rejects via the catch, both leave the rank at 0; the
      // trim is used only for the emptiness test.
      if( sRank != null && sRank.trim().length() > 0 ) {
        try {
          rank = Integer.parseInt( sRank );
        } catch( NumberFormatException nfe ) {
          // the default rank is 0
        }
      }
      return rank;
    }

    public int compare( IServiceRef<?> o1, IServiceRef<?> o2 ) {

      int rank1 = getServiceRank( o1 );
      int rank2 = getServiceRank( o2 );

      // Example: ranks 10 and 5 give Integer(5).compareTo(10) = -1, so the rank-10 reference sorts
      // first.
      if( rank1 != rank2 ) {
        // Reversed comparison, so the higher rank is sorted first.
        return Integer.valueOf( rank2 ).compareTo( Integer.valueOf( rank1 ) );
      }
      else {
        // Sort alphabetically by name to ensure consistency
        String sName1 = o1.getProperty( ServiceUtil.COMPONENT_NAME_PROPERTY );
        String sName2 = o2.getProperty( ServiceUtil.COMPONENT_NAME_PROPERTY );
        // With equal ranks, references without a component name sort after named ones, and two
        // unnamed ones compare equal.
        if( sName1 == null && sName2 == null ) {
          return 0;
        }
        if( sName1 == null ) {
          return 1;
        }
        if( sName2 == null ) {
          return -1;
        }
        // Case-sensitive lexicographic order, which keeps sorting of equal ranks deterministic.
        return sName1.compareTo( sName2 );
      }
    }
  };

  public <T> T getService( ServiceCaller callerContext, Class<T> serviceClazz ) {

    String sServiceName = serviceClazz.getName();
    Object service = getService( callerContext, sServiceName );
    // The cast is unchecked because of erasure, so a mismatched object fails with
    // ClassCastException where the caller uses it, not here.
    return (T)service;
  }

  public Object getService( ServiceCaller callerContext, String sServiceName ) {

    List<IServiceRef<Object>> serviceRefs = getServiceReferences( callerContext, sServiceName, null );
    // Returns null when the list is empty or every reference yields a null service.
    for( IServiceRef<?> ref : serviceRefs ) {
      Object serviceObj = ref.getService();
      if( serviceObj != null ) {
        return serviceObj;
      }
    }
    return null;
  }

  public <T> List<T> getServices( ServiceCaller callerContext, Class<T> serviceClazz, String sFilter ) {

    List<IServiceRef<Object>> refs = getServiceReferences( callerContext, serviceClazz.getName(), sFilter );
    List<T> result = new ArrayList<T>( refs.size() );
    for( IServiceRef<Object> ref : refs ) {
      Object serviceObj = ref.getService();
      if( serviceObj != null ) {
        result.add( (T)serviceObj );
      }
    }
    // An empty result is only logged; callers receive an empty list, not null.
    if( result.isEmpty() ) {
      Logger.getLogger().debug( MessageFormat.format( "Service {0} is not available.", serviceClazz.getName() ) );
    }
    return result;
  }

  public <T> List<IServiceRef<T>> getServiceReferences( ServiceCaller callerContext, Class<T> serviceClazz, String sFilter ) {

    String sServiceName = serviceClazz.getName();
    List<IServiceRef<Object>> references = getServiceReferences( callerContext, sServiceName, sFilter );
    List<IServiceRef<T>> result = new ArrayList<IServiceRef<T>>( references.size() );
    for( IServiceRef<Object> reference : references ) {
      // Each reference is cast unchecked; the element type is not verified.
      result.add( (IServiceRef<T>)reference );
    }
    return result;
  }

  protected static String getFactoryClassName( String serviceClazzName ) {

    // "a.B" becomes "a.B$Factory"; a null name becomes "null$Factory" through String.valueOf.
    return new StringBuilder( String.valueOf( serviceClazzName ) ).append( "$Factory" ).toString(); //$NON-NLS-1$
  }
}
