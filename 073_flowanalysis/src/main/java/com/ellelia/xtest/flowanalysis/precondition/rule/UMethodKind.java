/*
 * Works out the method-kind symbols from IMethodKind that describe a model method, based on its
 * flags and its declaring type's flags. The result is an unordered set, and getMethodKindsString
 * turns it into a sorted, comma-separated string, so the same kinds always produce the same text.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule;

import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelMethodReferenceType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility to retrieve information about method kinds for given functions.
 * 
 *
 */
public class UMethodKind {

  /**
   * 根据提供的method参数获取其对应的method kind列表
   * 
   * @param method
   *            the given method
   * @return 其对应的method kind列表
   */
  public static Set<String> getMethodKinds( IModelMethod method ) {
    final Set<String> kinds = new HashSet<>();

    IModelType declaringType = method.getDeclaringType();
    long flags = method.getFlags();

    // The file-scope initializer check runs before the lambda branch and does not depend on a
    // declaring type, so it can be the only kind reported.
    if( UFlags.isFileScopeInitializer( flags ) ) {
      kinds.add( IMethodKind.FILE_SCOPE_INITIALIZER );
    }

    // A lambda method gets LAMBDA and skips every access, static, type and constructor check
    // below.
    if( UFlags.isLambdaMethod( flags ) ) {
      kinds.add( IMethodKind.LAMBDA );
    }
    else if( declaringType != null ) {
      long typeFlags = declaringType.getFlags();

      // The if-else chain adds exactly one access kind, with DEFAULT_ACCESS used when no access
      // flag is set.
      if( UFlags.isPrivate( flags ) ) {
        kinds.add( IMethodKind.PRIVATE );
      }
      else if( UFlags.isProtected( flags ) ) {
        kinds.add( IMethodKind.PROTECTED );
      }
      else if( UFlags.isPublic( flags ) ) {
        kinds.add( IMethodKind.PUBLIC );
      }
      else {
        kinds.add( IMethodKind.DEFAULT_ACCESS );
      }

      if( UFlags.isStatic( flags ) ) {
        kinds.add( IMethodKind.STATIC );
      }

      if( UFlags.isAbstract( typeFlags ) ) {
        kinds.add( IMethodKind.ABSTRACT_TYPE );
      }

      // A declaring type with an empty name also counts as anonymous, even if its anonymous flag
      // is not set.
      if( UFlags.isAnonymous( typeFlags ) || declaringType.getName().isEmpty() ) {
        kinds.add( IMethodKind.ANONYMOUS_TYPE );
      }

      if( UFlags.isConstructor( flags ) ) {
        kinds.add( IMethodKind.CTOR );
      }

      if( UFlags.isDestructor( flags ) ) {
        kinds.add( IMethodKind.DTOR );
      }

      // LAMBDA is added if any method reference subtype of the declaring type has a lambda
      // expression flag; the set ignores duplicates.
      for( IModelMethodReferenceType t : declaringType.getMethodReferenceSubTypes() ) {
        if( UFlags.isLambdaExpression( t.getFlags() ) ) {
          kinds.add( IMethodKind.LAMBDA );
        }
      }
    }

    return kinds;
  }
  
  public static String getMethodKindsString(Set<String> methodKinds){
    String[] asMethodKinds = methodKinds.toArray(new String[methodKinds.size()]);
    // Sorting makes the output independent of HashSet iteration order, so {static, public} becomes
    // public,static.
    Arrays.sort(asMethodKinds);
    return UString.concatenate(asMethodKinds, ",");
  }
}
