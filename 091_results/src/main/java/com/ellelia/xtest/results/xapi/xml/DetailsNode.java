package com.ellelia.xtest.results.xapi.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of a results details tree: a label, the object it stands for and its child nodes.
 */
public class DetailsNode {

  private final DetailsNode _parent;
  private final String _sLabel;
  private final Object _dataObject;
  private final List<DetailsNode> _children = new ArrayList<DetailsNode>();

  public DetailsNode( DetailsNode parent, String sLabel, Object dataObject ) {
    // The parent is not told about this node, so callers must also call addChild on it.
    _parent = parent;
    _sLabel = sLabel;
    _dataObject = dataObject;
  }

  public DetailsNode getParent() {
    return _parent;
  }

  public String getLabel() {
    return _sLabel;
  }

  public Object getDataObject() {
    return _dataObject;
  }

  public DetailsNode[] getChildren() {
    // Returns a copy, so changing the array does not change the children.
    return _children.toArray( new DetailsNode[_children.size()] );
  }

  public void addChild( DetailsNode child ) {
    _children.add( child );
  }

  @Override
  public String toString() {
    return _sLabel;
  }

}
