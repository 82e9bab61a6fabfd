package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

/**
 * Builds the names of C/C++ model elements as they are written in C++.
 */
public final class UCppModelElementName {

  private UCppModelElementName() {}

  /**
   * Appends the name of the type; null is written as "?".
   */
  public static void appendGeneralType( StringBuilder sb, IModelGeneralType type ) {
    sb.append( type == null ? "?" : type.getName() ); //$NON-NLS-1$
  }

  /**
   * Appends "&lt;A, B&gt;" for template arguments; nothing when there are none.
   */
  public static void appendTemplateArguments( StringBuilder sb, IModelGeneralType[] aArguments ) {
    // Null and an empty array both leave sb unchanged, so a name without template arguments never
    // ends in "<>".
    if( aArguments == null || aArguments.length == 0 ) {
      return;
    }
    sb.append( '<' );
    for( int i = 0; i < aArguments.length; i++ ) {
      if( i > 0 ) {
        sb.append( ", " ); //$NON-NLS-1$
      }
      appendGeneralType( sb, aArguments[i] );
    }
    sb.append( '>' );
  }

  /**
   * Appends the parameter types separated with commas, "..." for a variadic function, and the
   * closing parenthesis followed by " const" for a const member function. The opening parenthesis
   * is appended only when asked for.
   */
  public static void appendMethodParameters( StringBuilder sb, IModelGeneralType[] aParameterTypes, long flags,
                                             boolean bAppendOpeningParenthesis ) {
    if( bAppendOpeningParenthesis ) {
      sb.append( '(' );
    }
    // aParameterTypes must not be null. An empty array with the opening parenthesis gives "()", or
    // "(...)" when variadic.
    for( int i = 0; i < aParameterTypes.length; i++ ) {
      if( i > 0 ) {
        sb.append( ", " ); //$NON-NLS-1$
      }
      appendGeneralType( sb, aParameterTypes[i] );
    }
    if( UFlags.isVarargs( flags ) ) {
      // The comma is written only when there are named parameters. Examples: "(int, ...)" and
      // "(...)".
      sb.append( aParameterTypes.length > 0 ? ", ..." : "..." ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    sb.append( ')' );
    // " const" comes after the closing parenthesis, as in "(int) const".
    if( UFlags.isConst( flags ) ) {
      sb.append( " const" ); //$NON-NLS-1$
    }
  }

  /**
   * Returns the qualified name of the method ("ns::C::f"), with its template arguments and, when
   * asked for, its parameter types.
   */
  public static String getMethodName( IModelMethod method, boolean bWithParameters ) {
    StringBuilder sb = new StringBuilder();
    IModelType declaringType = method.getDeclaringType();
    // A member is qualified by its class, otherwise by its namespace. A global function gets its
    // bare name. Example: "ns::C::f<int>(int, ...) const".
    if( declaringType != null ) {
      sb.append( declaringType.getFullyQualifiedName() ).append( "::" ); //$NON-NLS-1$
    } else {
      IModelPackage modelPackage = method.getPackage();
      if( modelPackage != null ) {
        sb.append( modelPackage.getName() ).append( "::" ); //$NON-NLS-1$
      }
    }
    sb.append( method.getName() );
    // Only ICppModelMethod carries template arguments. Other methods get no "<...>".
    if( method instanceof com.ellelia.xtest.cpp.flowanalyzer.language.api.ICppModelMethod ) {
      appendTemplateArguments( sb, ((com.ellelia.xtest.cpp.flowanalyzer.language.api.ICppModelMethod)method).getTemplateArguments() );
    }
    if( bWithParameters ) {
      appendMethodParameters( sb, method.getParameterGeneralTypes(), method.getFlags(), true );
    }
    return sb.toString();
  }
}
