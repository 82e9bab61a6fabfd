package com.ellelia.xtest.language.api;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;

/**
 * Utility methods for finding methods.
 */
public final class UMethods {

  private UMethods() {
  }

  /**
   * Returns the key under which information about the method is stored.
   */
  public static String getRepositoryIdentifier( IModelMethod method ) {
    // The unique key itself, so it is stable exactly as long as getUniqueKey is.
    return method.getUniqueKey();
  }

  public static boolean isSimilar( MethodDescriptorComparator first, MethodDescriptorComparator second ) {
    return first.isSimilar( second );
  }

  /**
   * Returns the method similar to the described one declared in the type or, when the type does not
   * declare one, in its closest supertype; null if there is none.
   */
  public static IModelMethod findSimilarMethod( IModelType type, MethodDescriptorComparator descriptor ) {
    if( type == null ) {
      return null;
    }
    // A declaration in the type itself wins over any supertype.
    IModelMethod method = findDeclaredSimilarMethod( type, descriptor );
    if( method != null ) {
      return method;
    }
    // getAllSupertypes order decides which supertype's method is returned; the first hit wins.
    for( IModelType supertype : type.getAllSupertypes() ) {
      method = findDeclaredSimilarMethod( supertype, descriptor );
      if( method != null ) {
        return method;
      }
    }
    return null;
  }

  /**
   * Goes through the supertypes of the type (closest first) and, for each one declaring a method
   * similar to the described one, asks the matcher for its object; returns the first object found,
   * or null.
   */
  public static <T> T findAmongSupertypes( IModelType type, MethodDescriptorComparator descriptor,
                                           AbstractMethodMatcher<T> matcher ) {
    if( type == null ) {
      return null;
    }
    // Unlike findSimilarMethod, the type itself is not searched, only its supertypes.
    for( IModelType supertype : type.getAllSupertypes() ) {
      IModelMethod method = findDeclaredSimilarMethod( supertype, descriptor );
      if( method != null ) {
        T result = matcher.getMaskedAssociatedObject( method, supertype );
        // A null from the matcher means keep looking in later supertypes rather than stop.
        if( result != null ) {
          return result;
        }
      }
    }
    return null;
  }

  private static IModelMethod findDeclaredSimilarMethod( IModelType type, MethodDescriptorComparator descriptor ) {
    // The first similar method in getMethods order is returned, even if more are similar.
    for( IModelMethod method : type.getMethods() ) {
      if( descriptor.isSimilar( method ) ) {
        return method;
      }
    }
    return null;
  }
}
