package com.ellelia.xtest.testassist.api.flow;

import com.ellelia.xtest.testassist.api.flow.info.LocationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all flow tree nodes.
 */
public abstract class FlowTreeNode {

  protected final long _id;
  protected FlowTreeNode _parent;

  /**
   * Input data object shared by all nodes in the same tree for getting access
   * to all elements of executed test being described by this tree. 
   */
  protected final FlowTreeInputData _inputData;
  /**
   * Created on first addAttribute, so nodes without attributes allocate no map.
   */
  private Map<String,String> _attributes;

  /**
   * Creates the object.
   * @param id Unique ID identifying this object.
   * @param parent Parent node for this one.
   * @param inputData Reference to tree input data object. All nodes in the same
   * tree have to refer the same instance of this object.
   */
  protected FlowTreeNode( long id, FlowTreeNode parent, FlowTreeInputData inputData ) {
    _id = id;
    _parent = parent;
    _inputData = inputData;
  }

  /**
   * Returns a name of the described entity.
   */
  abstract public String getName();

  /**
   * Returns the <code>LocationInfo</code> that represents the physical location of this object.
   * @return The <code>LocationInfo</code> representing the location of this object.
   */
  abstract public LocationInfo getLocation();
  
  /**
   * Returns id of the described entity.
   */
  public long getId() {
    return _id;
  }

  /**
   * Returns parent node or <code>null</code> if this is the top node.
   */ 
  public FlowTreeNode getParent() {
    return _parent;
  }

  /**
   * Updates a parent node of this one.
   */
  void setParent( FlowTreeNode parent ) {
    // Package-private so only flow classes can re-parent, as done when grouping calls.
    _parent = parent;
  }

  /**
   * Saves new user attribute associated with this node.
   * If given attribute already exists, its value is overwritten.
   * <p>
   * In order to read saved attribute {@link #getAttribute(String)}
   * method has to be used.
   *
   * @param sKey Key identifying the attribute.
   * @param sValue Value of the attribute.
   */
  public void addAttribute( String sKey, String sValue ) {
    if( _attributes == null ) {
      _attributes = new HashMap<String,String>();
    }
    _attributes.put( sKey, sValue );
  }

  /**
   * Returns value of user attribute defined for this node or
   * <code>null</code> if there is no such attribute.
   *
   * @param sKey Key identifying the attribute.
   * @return Value of an associated user attribute.
   */
  public String getAttribute( String sKey ) {
    return _attributes != null
      ? _attributes.get( sKey )
      : null;
  }

  /**
   * Checks if this node is a descendant of given one.
   *
   * @param parent Checked parent node.
   * @return <code>true</code> if this node is a descendant of given one,
   * <code>false</code> otherwise.
   */
  public boolean isChildOf( FlowTreeNode parent ) {
    for( FlowTreeNode checkedParent = getParent(); checkedParent != null; checkedParent = checkedParent.getParent() ) {
      // Compares by reference, not equals(), so an equal node from another tree does not match.
      if( checkedParent == parent ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns an enclosing test case, to which this node belongs in a tree view.
   * @return Enclosing test case, <code>ExecutedTest</code>.
   */
  public ExecutedTest getParentTest() {
    FlowTreeNode node = this;
    // Starts at this node, so an ExecutedTest returns itself.
    while( node != null ) {
      if( node instanceof ExecutedTest ) {
        return (ExecutedTest)node;
      }
      node = node.getParent();
    }
    return null;
  }

  /**
   * Returns an enclosing test suite belongs in a tree view.
   */
  public Suite getSuite() {
    FlowTreeNode node = this;
    // Starts at this node, so a Suite returns itself.
    while( node != null ) {
      if( node instanceof Suite ) {
        return (Suite)node;
      }
      node = node.getParent();
    }
    return null;
  }

  /**
   * Returns the very top most parent node of the tree view.
   */
  public FlowTreeNode getRootNode() {
    FlowTreeNode node = this;
    // Assumes the parent chain has no cycles; a cycle would make this loop forever.
    while( node.getParent() != null ) {
      node = node.getParent();
    }
    return node;
  }

  /**
   * Returns the input data object that contains the call tree tree for this node.
   * @return The input data object for this node.
   */
  public FlowTreeInputData getInputData() {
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
    // Hashes the whole parent chain recursively, so cost grows with depth, and re-parenting
    // changes the hash.
    result = prime * result + ((_parent == null)? 0 : _parent.hashCode());
    result = prime * result + Long.valueOf( _id ).hashCode();
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    // Exact class match, so nodes of different subclasses with the same id and parent are never
    // equal.
    if( getClass() != obj.getClass() ) {
      return false;
    }
    FlowTreeNode other = (FlowTreeNode)obj;
    // Equality means same id and an equal parent chain; the name, attributes and input data are
    // not compared.
    if( _id != other._id ) {
      return false;
    }
    if( _parent == null ) {
      if( other._parent != null ) {
        return false;
      }
    }
    else if( !_parent.equals( other._parent ) ) {
      return false;
    }
    return true;
  }
}
