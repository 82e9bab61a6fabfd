/*
 * Marker type for one entry of a grouping outcome, with no members.
 */
package com.ellelia.xtest.testassist.api.flow.grouping;

import com.ellelia.xtest.testassist.api.flow.FlowTreeNode;

public interface IGroupingResult<N extends FlowTreeNode>
{

}
