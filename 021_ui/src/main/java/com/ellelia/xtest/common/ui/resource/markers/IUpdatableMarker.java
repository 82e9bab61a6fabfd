package com.ellelia.xtest.common.ui.resource.markers;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.resource.api.markers.IMarker;

/**
 * Interface which enables local change of the marker location.
 */
public interface IUpdatableMarker extends IMarker {

  /**
   * Sets the marker location.
   * @param sourceRange marker location
   */
  void setSourceRange( ISourceRange sourceRange );
}
