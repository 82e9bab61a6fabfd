/*
 * Local variable declaration statement with one declared type and a list of declaration fragments,
 * so several variables can share that single type.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXVariableDeclarationFragment;

import java.util.List;

public interface IXVariableDeclarationStatement extends IXStatement {

  IXType getType();

  List<IXVariableDeclarationFragment> getFragments();
}
