/*
 * Base of every configuration tree node; it holds a fixed parent link, and getRoot climbs that
 * link to the node whose parent is null.
 */
package com.ellelia.xtest.common.ui.configs;

public abstract class ConfigTreeNode {

  protected final ConfigTreeNode _parent;

  protected ConfigTreeNode() {
    this(null);
  }

  protected ConfigTreeNode( ConfigTreeNode parent ) {
    this._parent = parent;
  }

  public ConfigTreeNode getParent() {
    return this._parent;
  }

  public ConfigTreeNode getRoot() {
    ConfigTreeNode result = this;
    while( result.getParent() != null ) {
      result = result.getParent();
    }
    return result;
  }

}
