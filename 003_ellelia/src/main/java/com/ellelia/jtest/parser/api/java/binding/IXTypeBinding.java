package com.ellelia.jtest.parser.api.java.binding;

import com.ellelia.jtest.context.api.IResource;
import com.ellelia.jtest.parser.api.java.IXAnonymousClassDeclaration;
import java.util.List;

/**
 * A resolved type.
 */
public interface IXTypeBinding extends IXBinding {

  /** Kinds of the types in a type hierarchy: all of them. */
  int ALL_TYPES = 0;

  /**
   * @param types kinds of the types to include
   * @return the types of the hierarchy of this type
   */
  List<IXTypeBinding> getTypeHierarchyList( int types, boolean bIncludeThis, boolean bOnlyInContext );

  IXAnnotationBinding[] getAnnotations();

  /** @return the declaration of this anonymous class, or <code>null</code> */
  IXAnonymousClassDeclaration getAnonymousClassDeclaration();

  String getBinaryName();

  String getQualifiedName();

  IXVariableBinding[] getDeclaredFields();

  IXMethodBinding[] getDeclaredMethods();

  /**
   * Erasure strips type arguments, so List<String> becomes List; outside ids are built from it.
   */
  IXTypeBinding getErasure();

  /** @return the source file of this type, or <code>null</code> if it has none */
  IResource getFile();

  IXPackageBinding getPackage();

  boolean isAnnotation();

  boolean isEnum();

  boolean isInterface();

  /**
   * Local types are declared inside a block such as a method body; their ids use the binary name.
   */
  boolean isLocal();

  boolean isNested();

  /** @return <code>true</code> if the type belongs to the tested sources */
  boolean isInRangeOfContext();
}
