package com.ellelia.xtest.language.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility methods for fields.
 */
public final class UModelField {

  private UModelField() {
  }

  /**
   * Returns the non static fields of the type and of all its supertypes (the type's own first).
   */
  public static Collection<IModelField> getAllInstanceFields( IModelType type ) {
    // Always a new list, empty rather than null for a null type.
    List<IModelField> result = new ArrayList<IModelField>();
    if( type == null ) {
      return result;
    }
    addInstanceFields( type, result );
    // Supertypes follow the type's own fields in getAllSupertypes order. Hidden fields of the same
    // name are all kept, without merging.
    for( IModelType supertype : type.getAllSupertypes() ) {
      addInstanceFields( supertype, result );
    }
    return result;
  }

  private static void addInstanceFields( IModelType type, List<IModelField> result ) {
    for( IModelField field : type.getFields() ) {
      // Static fields belong to no instance, so they are left out.
      if( !UFlags.isStatic( field.getFlags() ) ) {
        result.add( field );
      }
    }
  }

  /**
   * Tells whether a supertype of the type declares a field of the given name (the field of the type
   * hides it).
   */
  public static boolean checkFieldCollisionWithSuperTypes( IModelType type, String sFieldName ) {
    if( type == null ) {
      return false;
    }
    // Only supertypes are searched, so the type's own fields never count as a collision. The field
    // name must not be null once any supertype has fields.
    for( IModelType supertype : type.getAllSupertypes() ) {
      for( IModelField field : supertype.getFields() ) {
        if( sFieldName.equals( field.getName() ) ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the field of the given name of the simple type of the given type (or of the type it
   * points to), looking at its supertypes too; null if there is none.
   */
  public static IModelField findField( String sName, IModelGeneralType type ) {
    IModelType simpleType = UModelGeneralType.getTargetSimpleType( type );
    // Null when the name is null or the type leads to no simple type.
    if( simpleType == null || sName == null ) {
      return null;
    }
    // Own fields are searched first, so they hide supertype fields of the same name.
    for( IModelField field : simpleType.getFields() ) {
      if( sName.equals( field.getName() ) ) {
        return field;
      }
    }
    for( IModelType supertype : simpleType.getAllSupertypes() ) {
      for( IModelField field : supertype.getFields() ) {
        if( sName.equals( field.getName() ) ) {
          return field;
        }
      }
    }
    return null;
  }
}
