package com.ellelia.jtest.database.factories;

import com.ellelia.jtest.database.entities.GField;
import com.ellelia.jtest.database.entities.GIdentifier;

/**
 * Creates fields and enum constants.
 */
public final class GFieldFactory {

  private GFieldFactory() {}

  /**
   * The id is copied as it is and must be assigned first. The declaring type and the outside flag
   * stay unset.
   */
  public static GField newInstance( GIdentifier id, String name, String typeName, String fieldKind ) {
    GField result = new GField();
    result.setId( id.getId() );
    result.setIdentifier( id.getTypeId() );
    result.setName( name );
    result.setTypeName( typeName );
    result.setFieldKind( fieldKind );
    return result;
  }
}
