package com.ellelia.xtest.language.api;

import java.util.Collection;

/**
 * Utility methods for methods.
 */
public final class UModelMethod {

  private UModelMethod() {
  }

  /**
   * Returns the name qualified with the declaring type, optionally followed by the parameter types.
   */
  public static String getFullMethodName( IModelMethod method, boolean bWithParameters ) {
    StringBuilder sb = new StringBuilder();
    IModelType declaringType = method.getDeclaringType();
    // Global methods are printed without a type prefix.
    if( declaringType != null && !isGlobalMethod( method ) ) {
      sb.append( UModelType.getFullyQualifiedName( declaringType ) ).append( getScopeSeparator( method ) );
    }
    sb.append( method.getName() );
    if( bWithParameters ) {
      sb.append( '(' );
      String[] asNames = toParameterGeneralTypeNames( method.getParameterGeneralTypes() );
      for( int i = 0; i < asNames.length; i++ ) {
        if( i > 0 ) {
          sb.append( ", " ); //$NON-NLS-1$
        }
        sb.append( asNames[i] );
      }
      sb.append( ')' );
    }
    return sb.toString();
  }

  /**
   * Like {@link #getFullMethodName(IModelMethod, boolean)}, optionally preceded by the return type.
   */
  public static String getFullMethodName( IModelMethod method, boolean bWithParameters, boolean bWithReturnType ) {
    String sName = getFullMethodName( method, bWithParameters );
    IModelGeneralType returnType = method.getReturnGeneralType();
    // Constructors are printed without a return type.
    if( bWithReturnType && returnType != null && !isConstructorUnchecked( method ) ) {
      return returnType.getName() + ' ' + sName;
    }
    return sName;
  }

  private static String getScopeSeparator( IModelMethod method ) {
    ILanguageDialect dialect = method.getLanguageDialect();
    // "::" only for the dialect "cpp"; any other dialect, or none, uses ".".
    return dialect != null && "cpp".equals( dialect.getId() ) ? "::" : "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  public static String getMethodSignature( IModelMethod method ) {
    return method.getSignature();
  }

  public static String[] toParameterGeneralTypeNames( IModelGeneralType[] aParameterTypes ) {
    return UModelGeneralType.getTypesNames( aParameterTypes );
  }

  public static IModelMethod[] toArray( Collection<IModelMethod> methods ) {
    return methods.toArray( new IModelMethod[methods.size()] );
  }

  public static boolean isConstructorUnchecked( IModelMethod method ) {
    return UFlags.isConstructor( method.getFlags() );
  }

  /**
   * Tells whether the method has no body to analyze (a binary or abstract method).
   */
  public static boolean isBodyless( IModelMethod method ) {
    return method.isBinary() || UFlags.isAbstract( method.getFlags() );
  }

  /**
   * Tells whether the method is not a member of a class: it has no declaring type or it is declared
   * in the root (global scope) type of its project.
   */
  public static boolean isGlobalMethod( IModelMethod method ) {
    IModelType declaringType = method.getDeclaringType();
    if( declaringType == null ) {
      return true;
    }
    IModelProject project = method.getProject();
    if( project == null ) {
      // Without a project the root type cannot be found, so the method counts as a member.
      return false;
    }
    try {
      return declaringType.equals( project.getRootType() );
    } catch( LanguageModelException e ) {
      Logger.getLogger().debug( e );
      return false;
    }
  }

  /**
   * Tells whether the method, or its declaring type, is an instantiation of a template (its name
   * carries template arguments).
   */
  public static boolean isMethodOrTypeTemplateInstantiation( IModelMethod method ) {
    // Any '<' counts as template arguments, for example "max<int>" or a declaring type
    // "std::vector<int>".
    if( method.getName() != null && method.getName().indexOf( '<' ) >= 0 ) {
      return true;
    }
    IModelType declaringType = method.getDeclaringType();
    String sTypeName = declaringType == null ? null : declaringType.getFullyQualifiedName();
    return sTypeName != null && sTypeName.indexOf( '<' ) >= 0;
  }

  /**
   * Tells whether the two methods have the same name and parameter types.
   */
  public static boolean areSimilar( IModelMethod method1, IModelMethod method2 ) {
    if( method1 == method2 ) {
      return true;
    }
    if( method1 == null || method2 == null ) {
      return false;
    }
    return new MethodDescriptorComparator( method1 ).isSimilar( method2 );
  }

  /**
   * Returns the implementation of the method seen from the type: a similar method declared in the
   * type or its closest supertype, or the method itself when there is none.
   */
  public static IModelMethod findTheLowestMethod( IModelType type, IModelMethod method ) {
    IModelMethod result = UMethods.findSimilarMethod( type, new MethodDescriptorComparator( method ) );
    // Falls back to the given method, so a non-null method never gives null.
    return result != null ? result : method;
  }
}
