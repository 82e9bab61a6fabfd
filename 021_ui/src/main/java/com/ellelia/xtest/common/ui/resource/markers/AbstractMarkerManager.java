package com.ellelia.xtest.common.ui.resource.markers;

import com.ellelia.xtest.resource.api.markers.IMarkerListener;
import com.ellelia.xtest.resource.api.markers.IMarkerManager;
import com.ellelia.xtest.resource.api.markers.MarkerChangedEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of marker managers: keeps the marker listeners and tells them about changes.
 */
public abstract class AbstractMarkerManager implements IMarkerManager {

  /**
   * addIfAbsent registers a listener once even if added twice. Copy-on-write lets a listener
   * remove itself while being notified.
   */
  private final CopyOnWriteArrayList<IMarkerListener> _listeners = new CopyOnWriteArrayList<IMarkerListener>();

  @Override
  public void addMarkerListener( IMarkerListener listener ) {
    _listeners.addIfAbsent( listener );
  }

  @Override
  public void removeMarkerListener( IMarkerListener listener ) {
    _listeners.remove( listener );
  }

  /**
   * Tells every listener about the changed markers (persistent or not).
   */
  protected void markersChanged( MarkerChangedEvent[] changedMarkers, boolean bPersistent ) {
    for( IMarkerListener listener : _listeners ) {
      // A failing listener is logged and the rest are still told. Throwables other than
      // RuntimeException are not caught and stop the loop.
      try {
        listener.markersChanged( changedMarkers, bPersistent );
      } catch( RuntimeException e ) {
        Logger.getLogger().error( e );
      }
    }
  }
}
