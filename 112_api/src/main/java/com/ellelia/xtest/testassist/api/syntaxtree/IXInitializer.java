/*
 * An initializer body declaration, exposing only its block body.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXBlock;

public interface IXInitializer extends IXBodyDeclaration {

  IXBlock getBody();

}
