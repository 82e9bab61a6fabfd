package com.ellelia.jtest.database.factories;

import com.ellelia.jtest.database.api.entities.IGMethod;
import com.ellelia.jtest.database.entities.GIdentifier;
import com.ellelia.jtest.database.entities.GType;
import java.util.Arrays;

/**
 * Creates types.
 */
public final class GTypeFactory {

  private GTypeFactory() {}

  /**
   * The id is copied from the identifier and must be assigned first. The compilation and the
   * outside flag are left unset.
   */
  public static GType newInstance( GIdentifier id, String kind, String packageName, String qualifiedName, boolean bLocal, boolean bInterface, boolean bNested, int modifiers, IGMethod[] methods ) {
    GType result = new GType();
    result.setId( id.getId() );
    result.setIdentifier( id.getTypeId() );
    result.setKind( kind );
    result.setPackageName( packageName );
    result.setQualifiedName( qualifiedName );
    result.setLocal( bLocal );
    result.setInterface( bInterface );
    result.setNested( bNested );
    result.setModifiers( modifiers );
    // A null array throws. The methods go only into the inverse set, so each method must set its
    // own type.
    result.getMethods().addAll( Arrays.asList( methods ) );
    return result;
  }
}
