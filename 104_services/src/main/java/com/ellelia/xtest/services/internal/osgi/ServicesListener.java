package com.ellelia.xtest.services.internal.osgi;

import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * OSGI service listener which signalizes services about services stopping.
 * Also signalizes services about their unregistration.
 * 
 */
public class ServicesListener implements ServiceListener {

  /**
   * Guarded by its own monitor, because framework events and getService calls can arrive on
   * different threads.
   */
  private final Map<ServiceReference, IParasoftServiceWithShutdown> _servicesWithShutdown =
    new HashMap<ServiceReference, IParasoftServiceWithShutdown>();

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
   */
  @Override
  public void serviceChanged( ServiceEvent event ) {
    // notify services which are shutting down
    if( event.getType() == ServiceEvent.UNREGISTERING ) {
      notifyUnregisteringService( event.getServiceReference() );
    }
  }

  /**
   * Notify listener that service has been created.
   */
  void serviceCreated( ServiceReference ref, Object service ) {
    // add only services which depends on shutdown
    if( !(service instanceof IParasoftServiceWithShutdown) ) {
      return;
    }

    synchronized( _servicesWithShutdown ) {
      // A second service for the same reference replaces the first, which then gets no signals.
      _servicesWithShutdown.put( ref, (IParasoftServiceWithShutdown)service );
    }
  }

  /**
   * Notify listener that all services were stopped.
   * No further events will appear.
   */
  void servicesStopped() {
    // copy services with shutdown to temporary list, to minimize time of locking ServicesListener
    List<IParasoftServiceWithShutdown> services = new ArrayList<IParasoftServiceWithShutdown>();
    synchronized( _servicesWithShutdown ) {
      services.addAll( _servicesWithShutdown.values() );
      // Cleared under the lock so each service gets postShutdown at most once.
      _servicesWithShutdown.clear();
    }

    // send shutdown signals
    for( IParasoftServiceWithShutdown service : services ) {
      Logger.getLogger().info( "Sending post-shutdown signal to " + service );
      try {
        service.postShutdown();
      } catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      }
    }
  }

  private void notifyUnregisteringService( ServiceReference serviceReference ) {
    IParasoftServiceWithShutdown service = null;
    synchronized( _servicesWithShutdown ) {
      // The entry is kept after shutdown, so the same service still receives postShutdown on stop.
      service = _servicesWithShutdown.get( serviceReference );
    }
    if( service == null ) {
      return;
    }

    Logger.getLogger().info( "Sending shutdown signal to " + service );
    try {
      // Called outside the lock so a slow or reentrant service cannot block other events.
      service.shutdown();
    } catch( Throwable thr ) {
      Logger.getLogger().error( thr );
    }
  }

}
