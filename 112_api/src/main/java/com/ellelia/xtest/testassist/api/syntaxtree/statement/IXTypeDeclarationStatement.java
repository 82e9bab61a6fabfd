/*
 * Local type declaration statement that offers two views of the declared type: the general
 * abstract declaration and the class or interface declaration form.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXAbstractTypeDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXTypeDeclaration;

public interface IXTypeDeclarationStatement extends IXStatement {

  IXAbstractTypeDeclaration getDeclaration();

  IXTypeDeclaration getTypeDeclaration();

}
