package com.ellelia.xtest.common.ui.dtp;

import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.DtpFilter;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestFiltersClient;
import com.ellelia.xtest.common.dtp.XRestPrioritiesClient;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The findings filters and priorities of the report server, read once per context and kept until
 * {@link #reset()} (after a change of the report server settings).
 */
public final class DtpViolationsData {

  /**
   * One instance per context, created on first request.
   */
  private static final Map<IParasoftServiceContext, DtpViolationsData> _INSTANCES =
    new WeakHashMap<IParasoftServiceContext, DtpViolationsData>();

  private final IParasoftServiceContext _context;

  /**
   * Notification iterates over a snapshot, so listeners added or removed while it runs don't
   * disturb it.
   */
  private final CopyOnWriteArrayList<IDtpViolationDataListener> _listeners = new CopyOnWriteArrayList<IDtpViolationDataListener>();

  private List<TwoString> _filters = null;

  private String _sDefaultFilterId = null;

  private List<TwoString> _priorities = null;

  /**
   * Told when the data was read again.
   */
  public interface IDtpViolationDataListener {

    void dtpViolationDataChanged();
  }

  public static synchronized DtpViolationsData getInstance( IParasoftServiceContext context ) {
    DtpViolationsData data = _INSTANCES.get( context );
    if( data == null ) {
      data = new DtpViolationsData( context );
      _INSTANCES.put( context, data );
    }
    return data;
  }

  private DtpViolationsData( IParasoftServiceContext context ) {
    _context = context;
  }

  public void addListener( IDtpViolationDataListener listener ) {
    // A listener registered twice is still told only once.
    _listeners.addIfAbsent( listener );
  }

  public void removeListener( IDtpViolationDataListener listener ) {
    _listeners.remove( listener );
  }

  /**
   * @return the filters as (id, name), empty if the report server gives none
   */
  public synchronized List<TwoString> getFilters() {
    if( _filters == null ) {
      // After any load this field is non-null, even when reading failed, so the server is asked
      // again only after reset.
      load();
    }
    return _filters;
  }

  /**
   * @return id of the default filter of the project, empty if none
   */
  public synchronized String getDefaultFilterId() {
    if( _sDefaultFilterId == null ) {
      load();
    }
    return _sDefaultFilterId;
  }

  /**
   * @return the priorities shown to users as (id, name), empty if the report server gives none
   */
  public synchronized List<TwoString> getPriorities() {
    if( _priorities == null ) {
      load();
    }
    return _priorities;
  }

  /**
   * Forgets the data (and the clients' caches) so that it is read again, then tells the
   * listeners.
   */
  public void reset() {
    // The fields are cleared under the lock, but the listeners below run without it, so a listener
    // that hands work to another thread reading this data does not wait on this lock.
    synchronized( this ) {
      IDtpServiceRegistry registry = ServiceUtil.getService( IDtpServiceRegistry.class, _context );
      if( registry != null ) {
        try {
          XRestFiltersClient filtersClient = XRestFiltersClient.create( registry );
          if( filtersClient != null ) {
            filtersClient.resetCache();
          }
          XRestPrioritiesClient prioritiesClient = XRestPrioritiesClient.create( registry );
          if( prioritiesClient != null ) {
            prioritiesClient.resetCache();
          }
        } catch( DtpException e ) {
          Logger.getLogger().warn( "Cannot reset the report server data", e ); //$NON-NLS-1$
        }
      }
      // Setting the fields to null makes the next getter call load again.
      _filters = null;
      _sDefaultFilterId = null;
      _priorities = null;
    }
    for( IDtpViolationDataListener listener : _listeners ) {
      listener.dtpViolationDataChanged();
    }
  }

  private void load() {
    List<TwoString> filters = new ArrayList<TwoString>();
    String sDefaultFilterId = ""; //$NON-NLS-1$
    List<TwoString> priorities = Collections.emptyList();
    IDtpServiceRegistry registry = ServiceUtil.getService( IDtpServiceRegistry.class, _context );
    // With no registry or a disabled server the cache holds empty values: no filters, no
    // priorities, an empty default id.
    if( registry != null && registry.getPreferences().isEnabled() ) {
      try {
        XRestFiltersClient filtersClient = XRestFiltersClient.create( registry );
        if( filtersClient != null ) {
          for( Map.Entry<Integer, DtpFilter> entry : filtersClient.getFilters().entrySet() ) {
            // The filter id becomes the first string, for example id 3 becomes "3".
            filters.add( new TwoString( entry.getKey().toString(), entry.getValue().getName() ) );
          }
          int defaultId = filtersClient.getDefaultFilterId();
          // A negative id means no default filter, which leaves the id empty.
          if( defaultId >= 0 ) {
            sDefaultFilterId = Integer.toString( defaultId );
          }
        }
        XRestPrioritiesClient prioritiesClient = XRestPrioritiesClient.create( registry );
        if( prioritiesClient != null ) {
          priorities = prioritiesClient.getVisiblePriorities();
        }
      } catch( DtpException e ) {
        // Whatever was read before the failure is kept; for example, the filters stay if only the
        // priorities fail.
        Logger.getLogger().warn( "Cannot read filters and priorities from the report server", e ); //$NON-NLS-1$
      }
    }
    _filters = Collections.unmodifiableList( filters );
    _sDefaultFilterId = sDefaultFilterId;
    // The priorities are copied, so the cached list does not follow later changes to the client's
    // list.
    _priorities = Collections.unmodifiableList( new ArrayList<TwoString>( priorities ) );
  }
}
