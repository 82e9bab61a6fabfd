package com.ellelia.xtest.resource.api.markers;

/**
 * A listener for monitor changes to markers stored on an associated <code>IResource</code>.
 * 
 * @see IMarkerManager#addMarkerListener(IMarkerListener)
 * @see IMarkerManager#removeMarkerListener(IMarkerListener)
 */
public interface IMarkerListener {

  /**
   * The notification event for marker changes.
   * 
   * @param changedMarkers The list of changed markers.
   * @param bPersistent Whether the changed markers are persistent.
   */
  void markersChanged( MarkerChangedEvent[] changedMarkers,
                       boolean bPersistent );

}
