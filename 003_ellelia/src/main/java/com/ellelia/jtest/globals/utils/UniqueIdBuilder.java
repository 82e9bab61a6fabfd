package com.ellelia.jtest.globals.utils;

import com.ellelia.jtest.context.api.IJavaFile;
import com.ellelia.jtest.context.api.IResource;
import com.ellelia.jtest.database.entities.GType;
import com.ellelia.jtest.globals.exceptions.UnrecognizedQNameException;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXAnonymousClassDeclaration;
import com.ellelia.jtest.parser.api.java.IXVariableDeclaration;
import com.ellelia.jtest.parser.api.java.IXVariableDeclarationFragment;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;

/**
 * Builds the unique ids of the items of the globals database. A type of the tested sources is
 * identified by its project and qualified name (binary name for local types), a type of the classpath
 * (outside) by its qualified name; members by the id of their type and their name (and parameters).
 */
public final class UniqueIdBuilder {

  /**
   * Example: createId("app", "com.a.B") gives "app#com.a.B", and field x of that type gives
   * "app#com.a.B#x".
   */
  private static final char SEPARATOR = '#';
  private static final String OUTSIDE = "<outside>"; //$NON-NLS-1$

  private UniqueIdBuilder() {}

  public static String createId( String sPrefix, String sName ) {
    return sPrefix + SEPARATOR + sName;
  }

  /**
   * @return id of the type, <code>null</code> for a <code>null</code> binding
   */
  public static String getTypeId( IXTypeBinding typeBinding ) {
    if( typeBinding == null ) {
      return null;
    }
    IResource file = typeBinding.getFile();
    // Types outside the tested sources, or without a source file, get the outside form. A
    // classpath type then has the same id whichever project refers to it.
    if( !typeBinding.isInRangeOfContext() || file == null ) {
      return getTypeOutsideId( typeBinding );
    }
    // The binary name keeps local types with the same simple name apart, e.g. com.a.B$1Local and
    // com.a.B$2Local.
    String sName = typeBinding.isLocal() ? typeBinding.getBinaryName() : typeBinding.getQualifiedName();
    // The project name is part of the id, so the same qualified name in two projects gives two
    // ids.
    return createId( file.getProjectName(), sName );
  }

  /**
   * @throws UnrecognizedQNameException when the binding of the declared type cannot be resolved
   */
  public static String getTypeId( IXAbstractTypeDeclaration typeDeclaration ) throws UnrecognizedQNameException {
    IXTypeBinding typeBinding = typeDeclaration.resolveBinding();
    if( typeBinding == null ) {
      throw new UnrecognizedQNameException( typeDeclaration.getName().getFullyQualifiedName() );
    }
    return getTypeId( typeBinding );
  }

  /**
   * @return id of a type of the classpath
   */
  public static String getTypeOutsideId( IXTypeBinding typeBinding ) {
    // The erasure makes List<String> and List<Integer> share the id "<outside>#java.util.List".
    return createId( OUTSIDE, typeBinding.getErasure().getQualifiedName() );
  }

  public static String getAnonymousId( IXAnonymousClassDeclaration anonymousClassDeclaration ) {
    // A null binding gives a null id.
    return getTypeId( anonymousClassDeclaration.resolveBinding() );
  }

  public static String getFieldId( GType type, String sFieldName ) {
    return createId( type.getIdentifier(), sFieldName );
  }

  /**
   * @return id of the field declared by the fragment, <code>null</code> if its type cannot be resolved
   */
  public static String getFieldId( IXVariableDeclarationFragment fragment ) {
    IXAbstractTypeDeclaration enclosingType = fragment.getEnclosingType2();
    // A fragment without an enclosing type, or whose type does not resolve, gives null.
    String sTypeId = enclosingType != null ? getTypeId( enclosingType.resolveBinding() ) : null;
    return sTypeId == null ? null : createId( sTypeId, fragment.getName().getFullyQualifiedName() );
  }

  /**
   * @return id of the declared field, <code>null</code> if it is not a field fragment
   */
  public static String getFieldId( IXVariableDeclaration declaration ) {
    return declaration instanceof IXVariableDeclarationFragment ? getFieldId( (IXVariableDeclarationFragment)declaration ) : null;
  }

  public static String getMethodId( GType type, IXMethodBinding methodBinding ) {
    // Name plus the erased, qualified parameter list: overloads get different ids, and the same
    // method matches across type arguments.
    return createId( type.getIdentifier(), methodBinding.getName() + methodBinding.getParameterListSignatureErasure( true ) );
  }

  /**
   * @return id of the method, empty if the method or its declaring type is unknown
   */
  public static Optional<String> getMethodId( IXMethodBinding methodBinding ) {
    // Returns empty instead of null, so callers never build an id with a null type part.
    if( methodBinding == null || methodBinding.getDeclaringClass() == null ) {
      return Optional.empty();
    }
    // The declaring class is not null here, so sTypeId is not null either.
    String sTypeId = getTypeId( methodBinding.getDeclaringClass() );
    return Optional.of( createId( sTypeId, methodBinding.getName() + methodBinding.getParameterListSignatureErasure( true ) ) );
  }

  public static String getCompilationId( IJavaFile file ) {
    // The path is relative to the project; the project name keeps equal paths in different
    // projects apart.
    return createId( file.getProjectName(), file.getProjectRelativePath() );
  }

  /**
   * @return the qualified name of the type of the file and its project
   */
  public static Map.Entry<String, String> getCompilationEntryId( IJavaFile file ) {
    // The key is the qualified name and the value is the project, the reverse of the order in
    // createId.
    return new AbstractMap.SimpleImmutableEntry<String, String>( file.getQualifiedName(), file.getProjectName() );
  }
}
