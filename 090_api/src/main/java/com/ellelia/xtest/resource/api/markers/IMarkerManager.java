package com.ellelia.xtest.resource.api.markers;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.ResourceException;

import java.util.List;

/**
 * A marker manager provides API for managing markers. This includes finding, adding/removing, and
 * modifying markers as well as adding and removing listeners.
 */
public interface IMarkerManager {

  /**
   * Registers a marker type to the marker manager.
   * 
   * @param markerType The marker type to be registered.
   */
  void registerMarkerType( MarkerType markerType );

  /**
   * Install list of markers.
   * 
   * @param markers The list of markers to install.
   * @param pm The monitors in the case we need to cancel.
   * 
   * @throws ResourceException When an error occurs.
   */
  void installMarkers( List<IMarkerInfo> markers,
                       IProgressMonitor pm )
    throws ResourceException;

  /**
   * Finds all markers of the given marker type. If the include sub-type flag is set, then all
   * derived sub-types of this type are also included.
   * 
   * @param type
   * @param includeSubtypes
   * 
   * @return The list of matching markers. If no markers are matched the list is empty.
   * @throws ResourceException When an error occurs.
   */
  List<IMarker> findMarkers( MarkerType type,
                             boolean includeSubtypes )
    throws ResourceException;

  /**
   * Find markers on a resource.
   * 
   * @see #findMarkers(MarkerType, boolean)
   */
  List<IMarker> findMarkers( MarkerType type,
                             boolean includeSubtypes,
                             IResource resource )
    throws ResourceException;

  /**
   * 
   * Removes all markers of the given type from this manager.
   * 
   * @param type
   * @param includeSubtypes
   * @throws ResourceException
   */
  void removeMarkers( MarkerType type,
                      boolean includeSubtypes )
    throws ResourceException;

  /**
   * Removes all markers of the given type from this manager for the given resources.
   * 
   * @param type
   * @param includeSubtypes
   * @param resources
   * @throws ResourceException
   */
  void removeMarkers( MarkerType type,
                      boolean includeSubtypes,
                      List<? extends IResource> resources )
    throws ResourceException;

  /**
   * Remove list of markers.
   * 
   * @param markers The list of markers to remove.
   * @throws ResourceException When an error occurs.
   */
  void removeMarkers( List<IMarker> markers ) throws ResourceException;

  /**
   * Registers a marker listener for all marker events of this manager.
   * 
   * @param listener
   */
  void addMarkerListener( IMarkerListener listener );

  /**
   * Removes this listener instance from this manager.
   * 
   * @param listener
   */
  void removeMarkerListener( IMarkerListener listener );

  /**
   * Returns whether this marker manager has persistent markers, and therefore installing/persisting
   * markers are possible.
   * 
   * @return Whether this manager can store and persist markers.
   */
  boolean isStorable();
}
