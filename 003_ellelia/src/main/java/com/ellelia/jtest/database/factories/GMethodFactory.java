package com.ellelia.jtest.database.factories;

import com.ellelia.jtest.database.entities.GIdentifier;
import com.ellelia.jtest.database.entities.GMethod;

/**
 * Creates methods.
 */
public final class GMethodFactory {

  private GMethodFactory() {}

  /**
   * The id is copied from the identifier and must be assigned first. The declaring type and the
   * outside flag are left unset.
   */
  public static GMethod newInstance( GIdentifier id, boolean bConstructor, boolean bDefaultConstructor, boolean bGeneric, String signature, String name, String parameters, int modifiers ) {
    GMethod result = new GMethod();
    result.setId( id.getId() );
    result.setIdentifier( id.getTypeId() );
    result.setConstructor( bConstructor );
    result.setDefaultConstructor( bDefaultConstructor );
    result.setGenericMethod( bGeneric );
    result.setSignature( signature );
    result.setName( name );
    result.setParameters( parameters );
    result.setModifiers( modifiers );
    return result;
  }
}
