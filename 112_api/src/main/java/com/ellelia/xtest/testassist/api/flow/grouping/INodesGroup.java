package com.ellelia.xtest.testassist.api.flow.grouping;

import com.ellelia.xtest.testassist.api.flow.FlowTreeNode;

public interface INodesGroup<N extends FlowTreeNode> extends IGroupingResult<N>
{
	/**
	 * The member that stands for the whole group.
	 */
	N getMainMember();
  /**
   * Its length is how many input entries the group replaces.
   */
  N[] getGroupedNodes();
	String getName();
	String getId();

  /** Whether this group of nodes should be removed from the flow tree */
  boolean isDelete();
}
