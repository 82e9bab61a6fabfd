/*
 * Base of the flow tree: each node has an id, an optional parent, optional string attributes, and
 * the run input data that subclasses resolve names and locations from. Equality and hashing use
 * the class, the id and the whole parent chain, so equal ids under different parents are different
 * nodes.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;

import java.util.HashMap;
import java.util.Map;

public abstract class FlowTreeNode {

  private final long _id;
  private final FlowTreeNode _parent;
  /**
   * Created on the first addAttribute; getAttribute returns null while it is absent.
   */
  private Map<String, String> _attributes;

  protected final JUnitRunInputData _inputData;

  protected FlowTreeNode(long id, FlowTreeNode parent, JUnitRunInputData inputData) {
    _id = id;
    _parent = parent;
    _inputData = inputData;
  }

  public long getId() {
    return _id;
  }

  public abstract String getName();

  public FlowTreeNode getParent() {
    return _parent;
  }

  public void addAttribute(String sKey, String sValue) {
    if (_attributes == null) 
      _attributes = new HashMap<String, String>();
    _attributes.put(sKey, sValue);
  }

  public String getAttribute(String sKey) {
    return _attributes != null ? _attributes.get(sKey) : null;
  }

  /**
   * Checks proper ancestors only, using equals, so a node is not a child of itself.
   */
  public boolean isChildOf(FlowTreeNode parent) {
    FlowTreeNode checkedParent = getParent();
    while (checkedParent != null) {
      if (checkedParent.equals(parent)) {
        return true;
      }
      checkedParent = checkedParent.getParent();
    }
    return false;
  }

  /**
   * Unlike isChildOf, this starts with the node itself, so a test returns itself.
   */
  public ExecutedTest getParentTest() {
    FlowTreeNode n = this;
    while (n != null) {
      if (n instanceof ExecutedTest) {
        return (ExecutedTest) n;
      }
      n = n.getParent();
    }

    return null;
  }
  
  public FlowTreeNode getRootNode() {
    FlowTreeNode n = this;
    while ( n.getParent() != null) {
      n = n.getParent();
    }
    return n;
  }
  
  public LocationInfo getLocation() {
    return null;
  }
  
  public JUnitRunInputData getInputData() {
    return _inputData;
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Recurses up the parent chain, so the cost grows with the node's depth; equals does the same.
    result = prime * result + ((_parent == null) ? 0 : _parent.hashCode());
    result = prime * result + Long.valueOf(_id).hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires an exact class match, so a MethodCall never equals another node type with the same
    // id and parent.
    if (getClass() != obj.getClass()) {
      return false;
    }
    FlowTreeNode other = (FlowTreeNode)obj;
    if (_id != other._id) {
      return false;
    }
    if (_parent == null) {
      if (other._parent != null) {
        return false;
      }
    }
    else if (!_parent.equals(other._parent)) {
      return false;
    }
    return true;
  }
}
