package com.ellelia.xtest.resource.api.markers;

/**
 * A workspace resource marker. Markers are associated with resources through an
 * <code>IResource</code> instance. Markers are typed through an
 * <code>MarkerType</code> instance.
 * 
 * @see MarkerType
 */
public interface IMarker extends IMarkerInfo {

  /**
   * Returns the identifier for this marker.
   * 
   * @return The marker identifier.
   */
  long getId();
}
