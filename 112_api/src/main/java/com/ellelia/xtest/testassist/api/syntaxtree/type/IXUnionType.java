/*
 * Union type node that lists its alternatives as model types rather than as type nodes.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.type;

import com.ellelia.xtest.testassist.api.model.IModelType;

import java.util.List;

public interface IXUnionType extends IXType {
  List<IModelType> getDisjunctions();
}
