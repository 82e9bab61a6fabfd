/*
 * Enum declaration that adds only the list of implemented interface types to the shared type
 * declaration contract.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.typedecl;

import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;

import java.util.List;

public interface IXEnumDeclaration extends IXAbstractTypeDeclaration {

  List<IXType> getSuperInterfaceTypes();

}
