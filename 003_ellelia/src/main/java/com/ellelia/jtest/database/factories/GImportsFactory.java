package com.ellelia.jtest.database.factories;

import com.ellelia.jtest.database.entities.GIdentifier;
import com.ellelia.jtest.database.entities.GImports;

/**
 * Creates imports.
 */
public final class GImportsFactory {

  private GImportsFactory() {}

  /**
   * The id is copied as it is and must be assigned in the identifier before persisting.
   */
  public static GImports newInstance( GIdentifier id, String className, String importName ) {
    GImports result = new GImports();
    result.setId( id.getId() );
    result.setIdentifier( id.getTypeId() );
    result.setClassName( className );
    result.setImportName( importName );
    return result;
  }
}
