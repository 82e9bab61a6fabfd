package com.ellelia.xtest.resource.api.markers;

/**
 * Marker change event.
 * 
 * @see IMarkerListener
 */
public class MarkerChangedEvent {

  /**
   * The type should be one of the MARKER_ constants; the array is stored as given, not copied.
   */
  public MarkerChangedEvent(IMarker[] aMarkers,
                            int type) {
    _aMarkers = aMarkers;
    _type = type;
  }

  /**
   * @return The marker(s) affected by the change, if any
   */
  public IMarker[] getMarkers() {
    return _aMarkers;
  }

  /**
   * Returns one of the following constants:<ul>
   * <li>{@link #MARKER_ADDED} </li>
   * <li>{@link #MARKER_REMOVED} </li>
   * <li>{@link #MARKER_CHANGED} </li>
   * </ul>
   */
  public int getType() {
    return _type;
  }

  @Override
  public String toString() {
    // Throws if the marker array is null, since the count reads its length.
    return "MarkerChangedEvent Type=" + typeToString( _type ) + ", Count=" + _aMarkers.length;
  }

  /**
   * Unknown type codes fall back to their number, so a code of 7 prints as "7".
   */
  private static String typeToString( int type ) {
    if( type == MarkerChangedEvent.MARKER_ADDED ) {
      return "Added";
    }
    else if( type == MarkerChangedEvent.MARKER_CHANGED ) {
      return "Changed";
    }
    else if( type == MarkerChangedEvent.MARKER_REMOVED ) {
      return "Removed";
    }
    return String.valueOf( type );
  }

  private final IMarker[] _aMarkers;
  private final int _type;

  /**
   * A change type which indicates that resource markers have been added.
   */
  public static final int MARKER_ADDED = 0;

  /**
   * A change type which indicates that resource markers have been changed.
   */
  public static final int MARKER_CHANGED = 2;

  /**
   * A change type which indicates that resource markers have been removed.
   */
  public static final int MARKER_REMOVED = 1;
}
