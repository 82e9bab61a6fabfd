package com.ellelia.xtest.language.api;

import java.util.Collection;

/**
 * Utility methods for types.
 */
public final class UModelType {

  private UModelType() {
  }

  /**
   * Returns the fully qualified name of the type, or null for null.
   */
  public static String getFullyQualifiedName( IModelType type ) {
    return type == null ? null : type.getFullyQualifiedName();
  }

  /**
   * Returns the name of the package of the type, or null when it has none.
   */
  public static String getPackageName( IModelType type ) {
    // Unlike getFullyQualifiedName, the type must not be null.
    IModelPackage modelPackage = type.getPackage();
    return modelPackage == null ? null : modelPackage.getName();
  }

  /**
   * Tells whether the source type can be assigned to the target type; false when one is null.
   */
  public static boolean isAssignableFrom( IModelType targetType, IModelType sourceType ) {
    return targetType != null && sourceType != null && targetType.isAssignableFrom( sourceType );
  }

  /**
   * Returns the constructor without parameters declared by the type, or null.
   */
  public static IModelMethod getDefaultConstructor( IModelType type ) {
    if( type == null ) {
      return null;
    }
    for( IModelMethod method : type.getMethods() ) {
      // Returns the first match in getMethods order.
      if( UFlags.isConstructor( method.getFlags() ) && method.getParameterGeneralTypes().length == 0 ) {
        return method;
      }
    }
    return null;
  }

  public static IModelType[] toArray( Collection<IModelType> types ) {
    return types.toArray( new IModelType[types.size()] );
  }
}
