/*
 * Implements the typed lookups of IServicesProvider on top of the string-keyed
 * getServiceReferences(caller, name, filter), which this class leaves to its subclasses. Each
 * typed method uses the class's fully qualified name as the service name, then returns the first
 * live service, collects every live service, or recasts the references. PRIORITY_COMPARATOR gives
 * subclasses an ordering of references by ranking and then by component name.
 */
package com.ellelia.xtest.services.api;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Common implementations.
 */
public abstract class AbstractServicesProvider implements IServicesProvider {

  @Override
  public <T> T getService(ServiceCaller callerContext, Class<T> serviceClazz) {
    String sServiceName = serviceClazz.getName();
    Object service = getService(callerContext, sServiceName);

    // Because of erasure the cast is unchecked, so a service of the wrong type fails only where
    // the caller uses it, not here.
    @SuppressWarnings("unchecked")
    T t = (T) service;

    return t;
  }

  @Override
  public Object getService(ServiceCaller callerContext, String sServiceName) {
    // No filter is applied; the first reference whose service is non-null wins, so the order of
    // the returned list decides the result, and null comes back when none qualifies.
    Iterator<IServiceRef<Object>> iterator = getServiceReferences(callerContext, sServiceName, null).iterator();
    while (iterator.hasNext()) {
      IServiceRef<?> ref = iterator.next();
      Object service = ref.getService();
      if (service != null) {
        return service;
      }
    }
    return null;
  }

  @Override
  public <T> List<T> getServices(ServiceCaller callerContext, Class<T> serviceClazz, String sFilter) {
    List<IServiceRef<Object>> refs = getServiceReferences(callerContext, serviceClazz.getName(), sFilter);
    List<T> result = new ArrayList<T>(refs.size());
    for (IServiceRef<Object> ref : refs) {
      Object serviceObj = ref.getService();
      // References with a null service are dropped, so the result can be shorter than refs; an
      // empty result is only logged at debug level.
      if (serviceObj != null) {
        @SuppressWarnings("unchecked")
        T coreService = (T) serviceObj;
        result.add(coreService);
      }
    }
    if (result.isEmpty()) {
      Logger.getLogger().debug(MessageFormat.format("Service {0} is not available.", serviceClazz.getName()));
    }
    return result;
  }

  @Override
  public <T> List<IServiceRef<T>> getServiceReferences(ServiceCaller callerContext, Class<T> serviceClazz, String sFilter) {
    String sServiceName = serviceClazz.getName();
    List<IServiceRef<Object>> references = getServiceReferences(callerContext, sServiceName, sFilter);
    List<IServiceRef<T>> result = new ArrayList<IServiceRef<T>>(references.size());
    for (IServiceRef<Object> reference : references) {
      @SuppressWarnings("unchecked")
      IServiceRef<T> coreReference = (IServiceRef<T>) reference;
      result.add(coreReference);
    }
    return result;
  }

  /**
   * For "a.b.Svc" this yields "a.b.Svc$Factory", the binary name of a nested class called Factory.
   */
  protected static String getFactoryClassName(String serviceClazzName) {
    return serviceClazzName + "$Factory"; //$NON-NLS-1$
  }

  //
  // Static public
  //

  /**
   * The <code>"service.ranking"</code> standard service property.
   */
  public static final String SERVICE_RANKING_PROPERTY = "service.ranking"; //$NON-NLS-1$

  /**
   * Compare services according to service ranking, with higher ranking ordered first; service names are used when
   * ranking is equal.
   */
  protected static final Comparator<IServiceRef<?>> PRIORITY_COMPARATOR = new Comparator<IServiceRef<?>>() {
    public int compare(IServiceRef<?> o1, IServiceRef<?> o2) {
      int rank1 = getServiceRank(o1);
      int rank2 = getServiceRank(o2);
      if (rank1 != rank2) {
        // Comparing in reverse puts the higher rank first: for ranks 10 and 5, 5 compareTo 10 is
        // negative, so o1 sorts first.
        return Integer.valueOf(rank2).compareTo(Integer.valueOf(rank1));
      }
      else {
        String sName1 = (String) o1.getProperty(ServiceUtil.COMPONENT_NAME_PROPERTY);
        String sName2 = (String) o2.getProperty(ServiceUtil.COMPONENT_NAME_PROPERTY);
        // When ranks are equal, component names sort ascending, and references without a name sort
        // after those with one.
        if ((sName1 == null) && (sName2 == null)) {
          return 0;
        }
        else if (sName1 == null) {
          return 1;
        }
        else if (sName2 == null) {
          return -1;
        }
        return sName1.compareTo(sName2);
      }
    }

    private int getServiceRank(IServiceRef<?> o) {
      String sRank1 = (String) o.getProperty(SERVICE_RANKING_PROPERTY); //$NON-NLS-1$
      int rank1 = 0;
      // A missing, blank or unparsable ranking counts as 0; trim is used only for the blank test,
      // so " 7" fails parseInt and also counts as 0, while a non-String property throws
      // ClassCastException at the cast.
      if ((sRank1 != null) && (sRank1.trim().length() > 0)) {
        try {
          rank1 = Integer.parseInt(sRank1);
        }
        catch (NumberFormatException e) {
          /* Do nothing */
        }
      }
      return rank1;
    }
  };
}
