/*
 * Read-only view of a record declaration node. It gives its super-interface types, fields and
 * methods as lists of syntax tree nodes, plus one boolean query about where the declaration sits.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.typedecl;

import com.ellelia.xtest.testassist.api.syntaxtree.IXFieldDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.IXMethodDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;

import java.util.List;

/**
 * Defines Java record
 */
public interface IXRecordDeclaration extends IXAbstractTypeDeclaration {
public List<IXType> getSuperInterfaceTypes();
public List<IXFieldDeclaration> getFields();
public List<IXMethodDeclaration> getMethods();
public boolean isPackageMemberTypeDeclaration();
}
