package com.ellelia.jtest.database.factories;

import com.ellelia.jtest.database.entities.GAnnotationMarker;
import com.ellelia.jtest.database.entities.GIdentifier;

/**
 * Creates annotation markers.
 */
public final class GAnnotationMarkerFactory {

  private GAnnotationMarkerFactory() {}

  /**
   * The id is copied from the identifier as it is, so a null id stays null.
   */
  public static GAnnotationMarker newInstance( GIdentifier id, String name ) {
    GAnnotationMarker result = new GAnnotationMarker();
    result.setId( id.getId() );
    result.setIdentifier( id.getTypeId() );
    result.setName( name );
    return result;
  }
}
