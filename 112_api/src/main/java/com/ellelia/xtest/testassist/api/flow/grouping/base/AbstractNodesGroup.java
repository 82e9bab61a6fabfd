package com.ellelia.xtest.testassist.api.flow.grouping.base;

import com.ellelia.xtest.testassist.api.flow.FlowTreeNode;
import com.ellelia.xtest.testassist.api.flow.grouping.INodesGroup;

public abstract class AbstractNodesGroup<N extends FlowTreeNode> implements INodesGroup<N>
{
  protected final N _mainMember;
  protected final N[] _allMembers;
  
  /**
   * The array is kept as given, not copied.
   */
  protected AbstractNodesGroup(N mainMember, N[] allMembers)
  {
    _mainMember = mainMember;
    _allMembers = allMembers;
  }

	@Override
  public N getMainMember()
  {
		return _mainMember;
  }

  @Override
  public N[] getGroupedNodes()
  {
  	return _allMembers;
  }

  @Override
  public boolean isDelete()
  {
    // This is the default implementation.
    // Deleting of group is enabled by subclasses just if needed. 
    return false;
  }

}
