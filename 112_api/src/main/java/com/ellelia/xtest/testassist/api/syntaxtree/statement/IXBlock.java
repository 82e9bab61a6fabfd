/*
 * Block statement node that holds its inner statements as an ordered list.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import java.util.List;

public interface IXBlock extends IXStatement {

  List<IXStatement> getStatements();

}
