/*
 * Grouping result that wraps a single node.
 */
package com.ellelia.xtest.testassist.api.flow.grouping;

import com.ellelia.xtest.testassist.api.flow.FlowTreeNode;

public interface IOriginalNode<N extends FlowTreeNode> extends IGroupingResult<N>
{
  N getNode();
}
