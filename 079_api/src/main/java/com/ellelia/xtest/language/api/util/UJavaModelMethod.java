package com.ellelia.xtest.language.api.util;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Utility methods for Java methods.
 */
public final class UJavaModelMethod {

  private UJavaModelMethod() {
  }

  /**
   * Returns the Java identifier of the method: "name(Type1, Type2)", preceded by the fully
   * qualified name of the declaring type and a dot when asked.
   */
  public static String calculateIdentifier( IModelMethod method, boolean bWithDeclaringType ) {
    StringBuilder sb = new StringBuilder();
    IModelType declaringType = method.getDeclaringType();
    // Without a declaring type, the bare signature is returned even when the type is asked for.
    if( bWithDeclaringType && declaringType != null ) {
      sb.append( declaringType.getFullyQualifiedName() ).append( '.' );
    }
    sb.append( method.getName() ).append( '(' );
    String[] asTypes = UModelGeneralType.getTypesNames( method.getParameterGeneralTypes() );
    // Example: method "put" of "a.B" with types "int" and "String" gives "a.B.put(int, String)".
    for( int i = 0; i < asTypes.length; i++ ) {
      if( i > 0 ) {
        sb.append( ", " ); //$NON-NLS-1$
      }
      sb.append( asTypes[i] );
    }
    return sb.append( ')' ).toString();
  }
}
