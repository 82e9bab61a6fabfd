package com.ellelia.xtest.testassist.api.syntaxtree.typedecl;

import com.ellelia.xtest.testassist.api.syntaxtree.IXFieldDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.IXMethodDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;

import java.util.List;

/**
 * Class or interface declaration; fields, methods and nested types are each exposed as typed
 * lists.
 */
public interface IXTypeDeclaration extends IXAbstractTypeDeclaration {
  List<IXFieldDeclaration> getFields();

  List<IXMethodDeclaration> getMethods();

  List<IXTypeDeclaration> getTypes();

  /**
   * Get Super interfaces type
   *
   * @return list of super interface types
   */
  List<IXType> getSuperInterfaceTypes();

  /**
   * Get Super class type
   *
   * @return super class type
   */
  IXType getSuperclassType();

  /**
   * Is top level(package) class
   *
   * @return true if the type is a package member
   */
  boolean isPackageMemberTypeDeclaration();

  /**
   * Tells an interface apart from a class, since both are declared with this same node type.
   */
  boolean isInterface();
}
