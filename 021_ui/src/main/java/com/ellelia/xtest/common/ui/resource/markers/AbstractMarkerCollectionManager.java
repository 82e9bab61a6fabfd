/*
 * Keeps every installed marker in memory, grouped by marker type and then by the location that
 * getLocation returns for its resource. installMarkers creates markers through createMarker,
 * stores them under the _markers lock, and reports them in batches to postInstallMarkers and to
 * listeners through markersChanged. The find methods read that map, and can widen a type to every
 * installed type that isTypeOf it. The remove methods take markers out and report them to
 * postRemoveMarkers and then to listeners. The constructor registers the manager for workspace and
 * resource events, so closing the workspace, closing a project or deleting resources drops the
 * matching markers.
 */
package com.ellelia.xtest.common.ui.resource.markers;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IResourceContainer;
import com.ellelia.xtest.resource.api.IResourceListener;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.resource.api.IWorkspaceListener;
import com.ellelia.xtest.resource.api.IWorkspaceProvider;
import com.ellelia.xtest.resource.api.ResourceException;
import com.ellelia.xtest.resource.api.markers.IMarker;
import com.ellelia.xtest.resource.api.markers.IMarkerInfo;
import com.ellelia.xtest.resource.api.markers.MarkerChangedEvent;
import com.ellelia.xtest.resource.api.markers.MarkerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Marker manager implementation which stores all markers collection in program memory.
 */
public abstract class AbstractMarkerCollectionManager extends AbstractMarkerManager implements IResourceListener, IWorkspaceListener {

  /** Id of next created marker */
  private long _nextMarkerId = 1;

  /** Map all markers installed in current workspace */
  private final Map<MarkerType, MultiMap<IPath, IMarker>> _markers = new HashMap<>();

  /**
   * Number of markers gathered before postInstallMarkers runs and one added event is sent. For
   * example, 250 valid infos give events of 100, 100 and then 50, the last from the flush after
   * the loop.
   */
  private static final int MARKERS_BATCH_COUNT = 100;

  /**
   * Maps resource to resource location as expected by internal map structure.
   * @param resource The resource with location to be mapped.
   * @return path which represents resource location.
   */
  protected abstract IPath getLocation( IResource resource );

  /**
   * Creates new marker implementation from marker information
   * @param markerInfo Information wanted to create marker.
   * @param markerId The marker id.
   * @return marker instance.
   */
  protected abstract IMarker createMarker( IMarkerInfo markerInfo, long markerId );

  /**
   * Notifies marker manager that provided markers have been added to memory map.
   * @param markers Markers which were added to workspace.
   */
  protected abstract void postInstallMarkers( List<IMarker> markers );

  /**
   * Notifies marker manager that provided markers have been removed from memory.
   * @param markers Markers which were removed from workspace.
   */
  protected abstract void postRemoveMarkers( List<IMarker> markers );

  /**
   * Registers for workspace and resource events during construction, so markers are dropped from
   * then on whenever the workspace closes, a project closes or resources are deleted.
   */
  protected AbstractMarkerCollectionManager() {
    initialize();
  }

  /**
   * Listens to the provider for workspace open and close, and to the workspace the provider
   * returns at this moment for project and resource changes.
   */
  protected void initialize() {
    IWorkspaceProvider workspaceProvider = UUIApplication.getWorkspaceProvider();
    workspaceProvider.addWorkspaceListener( this );
    IWorkspace workspace = workspaceProvider.getWorkspace();
    workspace.addResourceListener( this );
  }

  /**
   * Reports false because markers exist only in the in-memory map.
   */
  @Override
  public boolean isStorable() {
    return false;
  }

  /**
   * Creates markers in list order. Infos that addMarker rejects are skipped but still ticked. On
   * cancel the loop stops before the next info, and markers already created are still reported by
   * the final flush. endTask runs even if a callback throws.
   */
  public void installMarkers( List<IMarkerInfo> markerInfo, IProgressMonitor monitor ) throws ResourceException {
    monitor.startTask( "", markerInfo.size() ); //$NON-NLS-1$
    try {
      List<IMarker> batch = new ArrayList<>();
      for( IMarkerInfo info : markerInfo ) {
        if( monitor.isCanceled() ) {
          break;
        }
        IMarker marker = null;
        // The lock covers only the map update, so subclass callbacks and listener notification run
        // outside it.
        synchronized( _markers ) {
          marker = addMarker( info );
        }
        if( marker != null ) {
          batch.add( marker );
        }
        // The same list object is cleared and reused after each flush, so a postInstallMarkers
        // override that keeps the reference will later see it emptied. notifyMarkersAdded copies
        // it to an array first.
        if( batch.size() == MARKERS_BATCH_COUNT ) {
          postInstallMarkers( batch );
          notifyMarkersAdded( batch );
          batch.clear();
        }
        monitor.tick();
      }
      // Sends the remainder smaller than a full batch, including markers gathered before a cancel.
      if( !batch.isEmpty() ) {
        postInstallMarkers( batch );
        notifyMarkersAdded( batch );
      }
    }
    finally {
      monitor.endTask();
    }
  }

  /**
   * With bChildTypes, the type is expanded to the installed types that isTypeOf it, and types with
   * no map entry are never returned. Without it, an unknown type yields the immutable empty list
   * from doFindMarkers.
   */
  public List<IMarker> findMarkers( MarkerType markerType, boolean bChildTypes ) {
    if( !bChildTypes ) {
      return doFindMarkers( markerType );
    }
    List<IMarker> markers = new ArrayList<>();
    final List<MarkerType> allTypes = collectDescendantTypes( markerType );
    for( MarkerType toFind : allTypes ) {
      markers.addAll( doFindMarkers( toFind ) );
    }
    return markers;
  }

  /**
   * Flattens every location of one type into a new list. A type with no entry returns
   * Collections.emptyList(), which callers cannot add to.
   */
  private List<IMarker> doFindMarkers( MarkerType markerType ) {
    MultiMap<IPath, IMarker> markers = _markers.get( markerType );
    if( markers == null ) {
      return Collections.emptyList();
    }
    List<IMarker> result = new ArrayList<>();
    for( Set<IMarker> datas : markers.values() ) {
      result.addAll( datas );
    }
    return result;
  }

  /**
   * Matches only markers stored under exactly this resource's location. Markers on child resources
   * are not included.
   */
  public List<IMarker> findMarkers( MarkerType markerType, boolean bChildTypes, IResource resource ) {
    IPath path = getLocation( resource );
    if( !bChildTypes ) {
      return findMarkers( path, markerType );
    }
    List<IMarker> markers = new ArrayList<>();
    final List<MarkerType> allTypes = collectDescendantTypes( markerType );
    for( MarkerType toFind : allTypes ) {
      markers.addAll( findMarkers( path, toFind ) );
    }
    return markers;
  }

  /**
   * A type passed twice adds its markers twice, because each type is looked up independently.
   */
  protected List<IMarker> findMarkers( IPath path, MarkerType... markerTypes ) {
    ArrayList<IMarker> result = new ArrayList<>();
    for( MarkerType type : markerTypes ) {
      MultiMap<IPath, IMarker> markers = _markers.get( type );
      if( markers != null ) {
        Set<IMarker> set = markers.get( path );
        if( set != null ) {
          result.addAll( set );
        }
      }
    }
    return result;
  }

  /**
   * Expands all given types in one pass, so an installed type that matches several of them is
   * still queried once.
   */
  public List<IMarker> findRelatedMarkers( IResource resource, MarkerType... markerTypes ) {
    ArrayList<IMarker> result = new ArrayList<>();
    IPath path = getLocation( resource );
    final List<MarkerType> exactTypes = collectDescendantTypes( markerTypes );
    for( MarkerType type : exactTypes ) {
      result.addAll( findMarkers( path, type ) );
    }
    return result;
  }

  protected List<IMarker> findMarkers( IResource resource ) {
    IPath path = getLocation( resource );
    return findMarkers( path );
  }

  /**
   * Gathers markers of every type at one location while holding the lock.
   */
  protected List<IMarker> findMarkers( IPath path ) {
    synchronized( _markers ) {
      List<IMarker> result = new ArrayList<>();
      for( MultiMap<IPath, IMarker> markers : _markers.values() ) {
        Set<IMarker> set = markers.get( path );
        if( set != null ) {
          result.addAll( set );
        }
      }
      return result;
    }
  }

  /**
   * Each expanded type is removed separately, so listeners get one removal event per type that
   * still held markers.
   */
  public void removeMarkers( final MarkerType markerType, boolean bChildTypes ) throws ResourceException {
    if( bChildTypes ) {
      final List<MarkerType> allTypes = collectDescendantTypes( markerType );
      for( MarkerType toRemove : allTypes ) {
        doRemoveMarkers( toRemove );
      }
    }
    else {
      doRemoveMarkers( markerType );
    }
  }

  /**
   * Detaches the whole per-type map under the lock, then collects and reports its markers outside
   * the lock. Callbacks run only if at least one marker was held.
   */
  private void doRemoveMarkers( MarkerType markerType ) {
    MultiMap<IPath, IMarker> toRemove;
    synchronized( _markers ) {
      toRemove = _markers.remove( markerType );
    }
    if( toRemove == null ) {
      return;
    }

    List<IMarker> removedMarkers = new ArrayList<>();
    for( Set<IMarker> datas : toRemove.values() ) {
      removedMarkers.addAll( datas );
    }
    if( !removedMarkers.isEmpty() ) {
      postRemoveMarkers( removedMarkers );
      notifyMarkersRemoved( removedMarkers );
    }
  }

  public void removeMarkers( final MarkerType markerType, boolean bChildTypes, final List<? extends IResource> resources ) throws ResourceException {
    if( bChildTypes ) {
      final List<MarkerType> allTypes = collectDescendantTypes( markerType );
      for( MarkerType toRemove : allTypes ) {
        doRemoveMarkers( toRemove, resources );
      }
    }
    else {
      doRemoveMarkers( markerType, resources );
    }
  }

  /**
   * Unlike the type-wide variant, callbacks and listener notification run while the lock is held.
   * The type entry is dropped once no location remains, so collectDescendantTypes stops returning
   * it.
   */
  private void doRemoveMarkers( final MarkerType markerType, final List<? extends IResource> resources ) {
    synchronized( _markers ) {
      MultiMap<IPath, IMarker> typeMarkers = _markers.get( markerType );
      if( typeMarkers == null ) {
        return;
      }
      List<IMarker> removedMarkers = new ArrayList<>();
      for( IResource resource : resources ) {
        // Also removes markers on all descendants of container resources, through the recursive
        // helper.
        removeMarkers( typeMarkers, resource, removedMarkers );
      }
      if( typeMarkers.size() == 0 ) {
        _markers.remove( markerType );
      }
      if( !removedMarkers.isEmpty() ) {
        postRemoveMarkers( removedMarkers );
        notifyMarkersRemoved( removedMarkers );
      }
    }
  }

  /**
   * First groups the requested markers by location and ignores those whose getResource is null. It
   * then tries every location and marker pair against every type map, so no marker type is needed.
   * Only markers actually found are reported.
   */
  public void removeMarkers( List<IMarker> markers ) throws ResourceException {
    MultiMap<IPath, IMarker> toRemove = new MultiMap<>();
    for( IMarker marker : markers ) {
      IResource res = marker.getResource();
      if( res == null ) {
        continue;
      }
      IPath path = getLocation( res );
      toRemove.add( path, marker );
    }

    List<IMarker> removedMarkers = new ArrayList<>();
    // This iterates the live map under the _markers lock.
    synchronized( _markers ) {
      for( MultiMap<IPath, IMarker> installedMarkers : _markers.values() ) {
        for( Map.Entry<IPath, Set<IMarker>> entry : toRemove.entrySet() ) {
          IPath path = entry.getKey();
          for( IMarker marker : entry.getValue() ) {
            if( installedMarkers.remove( path, marker ) ) {
              removedMarkers.add( marker );
            }
          }
        }
      }
    }
    if( !removedMarkers.isEmpty() ) {
      postRemoveMarkers( removedMarkers );
      notifyMarkersRemoved( removedMarkers );
    }
  }

  /**
   * Returns true as soon as any type holds at least one marker at the resource's exact location.
   */
  public boolean hasMarkers( IResource resource ) {
    IPath path = getLocation( resource );
    synchronized( _markers ) {
      for( MultiMap<IPath, IMarker> typeMarkers : _markers.values() ) {
        if( typeMarkers.size( path ) > 0 ) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  public void workspaceOpened( IWorkspace workspace ) {
    // nothing to do
  }

  /**
   * Copies the type keys under the lock, because removing a type changes the key set. Each type is
   * removed on its own, and a ResourceException is logged while the loop goes on.
   */
  @Override
  public void workspaceClosed( IWorkspace workspace ) {
    Set<MarkerType> allTypes = new HashSet<>();
    synchronized( _markers ) {
      allTypes.addAll( _markers.keySet() );
    }

    for( MarkerType markerType : allTypes ) {
      try {
        removeMarkers( markerType, false );
      }
      catch( ResourceException e ) {
        Logger.getLogger().warn( e );
      }
    }
  }

  @Override
  public void projectOpened( IProject project ) {
    // nothing to do
  }

  /**
   * Removes, for every installed type, the markers on the project's location and on every resource
   * below it.
   */
  @Override
  public void projectClosed( IProject project ) {
    Set<MarkerType> allTypes = new HashSet<>();
    synchronized( _markers ) {
      allTypes.addAll( _markers.keySet() );
    }

    for( MarkerType markerType : allTypes ) {
      try {
        removeMarkers( markerType, false, Collections.singletonList( project ) );
      }
      catch( ResourceException e ) {
        Logger.getLogger().warn( e );
      }
    }
  }

  /**
   * Only deletions are handled, and they remove markers on the deleted resources and their
   * descendants. Other change types leave markers as they are.
   */
  @Override
  public void resourceChanged( IResource[] resources, ChangeType type ) {
    if( type == ChangeType.Deleted ) {
      Set<MarkerType> allTypes = new HashSet<>();
      synchronized( _markers ) {
        allTypes.addAll( _markers.keySet() );
      }

      for( MarkerType markerType : allTypes ) {
        try {
          removeMarkers( markerType, false, Arrays.asList( resources ) );
        }
        catch( ResourceException e ) {
          Logger.getLogger().warn( e );
        }
      }
    }
  }

  /**
   * Returns null, without using an id, when the type, resource or location is missing. Its only
   * caller holds the _markers lock, which keeps the id counter consistent. For example, the first
   * accepted info gets id 1, and the second gets id 2 even if an info between them was rejected.
   */
  private IMarker addMarker( IMarkerInfo info ) {
    MarkerType type = info.getType();
    if( type == null ) {
      return null;
    }
    IResource resource = info.getResource();
    if( resource == null ) {
      return null;
    }
    IPath path = getLocation( resource );
    if( path == null ) {
      return null;
    }

    MultiMap<IPath, IMarker> typeMarkers = _markers.get( type );
    if( typeMarkers == null ) {
      typeMarkers = new MultiMap<>();
      _markers.put( type, typeMarkers );
    }
    IMarker marker = createMarker( info, _nextMarkerId );
    // put marker into map to associate it with its resource location
    typeMarkers.add( path, marker );
    // increase marker id to ensure every marker is unique
    _nextMarkerId++;
    return marker;
  }

  /** Collect all markers included in resource tree */
  private void removeMarkers( MultiMap<IPath, IMarker> typeMarkers, IResource resource, List<IMarker> toUpdate ) {
    // If getChildren fails, the error is logged and markers already collected stay removed.
    // Siblings at higher levels are still visited.
    IPath path = getLocation( resource );
    Set<IMarker> markers = typeMarkers.remove( path );
    if( markers != null ) {
      toUpdate.addAll( markers );
    }
    if( resource instanceof IResourceContainer ) {
      // remove child resource marker in recursively way.
      try {
        for( IResource res : ((IResourceContainer)resource).getChildren() ) {
          removeMarkers( typeMarkers, res, toUpdate );
        }
      }
      catch( ResourceException re ) {
        Logger.getLogger().error( re );
      }
    }
  }

  /**
   * An empty list sends no event. The array copy keeps the event independent of the batch list
   * that installMarkers clears and reuses.
   */
  private void notifyMarkersAdded( List<IMarker> data ) {
    if( data.isEmpty() ) {
      return;
    }
    IMarker[] markers = data.toArray( new IMarker[data.size()] );
    // 0 marks the event as markers added
    MarkerChangedEvent e = new MarkerChangedEvent( markers, 0 );
    markersChanged( new MarkerChangedEvent[]{ e }, false );
  }

  private void notifyMarkersRemoved( List<IMarker> data ) {
    if( data.isEmpty() ) {
      return;
    }
    IMarker[] markers = data.toArray( new IMarker[data.size()] );
    // 1 marks the event as markers removed
    MarkerChangedEvent e = new MarkerChangedEvent( markers, 1 );
    markersChanged( new MarkerChangedEvent[]{ e }, false );
  }

  /**
   * Collect all markerTypes that is derived from givenTypes
   * @param markerTypes Returned markers is created from given types.
   * @return all derived types; empty list if there is no derived markers.
   */
  private List<MarkerType> collectDescendantTypes( final MarkerType... markerTypes ) {
    // Only types present as keys in the map are candidates, so the result lists installed types in
    // key-set order.
    List<MarkerType> exactTypes = new ArrayList<>();
    synchronized( _markers ) {
      Set<MarkerType> types = _markers.keySet();
      for( MarkerType type : types ) {
        if( isRelated( type, markerTypes ) ) {
          exactTypes.add( type );
        }
      }
    }
    return exactTypes;
  }

  /**
   * An empty markerTypes array makes every type unrelated, so the expansion is empty.
   */
  private static boolean isRelated( MarkerType type, MarkerType[] markerTypes ) {
    for( MarkerType checked : markerTypes ) {
      if( type.isTypeOf( checked ) ) {
        return true;
      }
    }
    return false;
  }
}
