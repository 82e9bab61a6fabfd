package com.ellelia.xtest.testassist.api.flow;

import com.ellelia.xtest.testassist.api.flow.grouping.INodesGroup;
import com.ellelia.xtest.testassist.api.flow.info.LocationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Flow tree representation of a group of nodes having the same grouping
 * properties.
 */
public final class FlowTreeGroupNode<N extends FlowTreeNode> extends FlowTreeNode {

  private final INodesGroup<N> _theGroup;

  public FlowTreeGroupNode( INodesGroup<N> theGroup, FlowTreeNode parent ) {
    // The group takes its id and input data from its main member, so equals() and hashCode() treat
    // it like a node with that id.
    super( theGroup.getMainMember().getId(), parent, theGroup.getMainMember().getInputData() );
    _theGroup = theGroup;
  }

  @Override
  public String getName() {
    return _theGroup.getName();  
  }

  @Override
  public LocationInfo getLocation() {
    return _theGroup.getMainMember().getLocation();
  }
  
  /**
   * Returns a reference representing the group itself.
   */
  public INodesGroup<N> getGroup() {
    return _theGroup;
  }
  
  /**
   * Returns the main member of the group for further processing.
   */
  public N getMainMember() {
    return _theGroup.getMainMember();
  }

  public FlowTreeNode[] getChildren() {
    // Returns the group's members directly, with no copy made here.
    return _theGroup.getGroupedNodes();
  }

  /**
   * Returns the group members itself or sub-nodes of group members that are also groups
   * as nodes of {@link MethodCall}.
   */
  public MethodCall[] getSubCalls() {
    List<MethodCall> subCalls = new ArrayList<MethodCall>();
    for( FlowTreeNode child : _theGroup.getGroupedNodes() ) {
      if( child instanceof MethodCall ) {
        subCalls.add( (MethodCall)child );
      } else if( child instanceof FlowTreeGroupNode ) {
        // Nested groups are flattened recursively, so the result holds only MethodCall nodes in
        // tree order.
        subCalls.addAll( Arrays.asList( ((FlowTreeGroupNode)child).getSubCalls() ) );
      }
    }
    return subCalls.toArray( new MethodCall[0] );
  }
}
