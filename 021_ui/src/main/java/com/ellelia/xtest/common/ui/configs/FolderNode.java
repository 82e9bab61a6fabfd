/*
 * Holds one level of the folder hierarchy that the loader builds from each configuration's path:
 * one root per provider, with named folders created on demand beneath it. Each folder keeps its
 * child folders and configuration nodes. Every access to the child list goes through that list's
 * lock, so getChildFolder and addChildConfig can run while another thread reads. getChildren hands
 * out a sorted copy.
 */
package com.ellelia.xtest.common.ui.configs;

import com.ellelia.xtest.configuration.api.ITestConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Folder node used in config navigator tree.
 * 
 * @see ProviderNode
 * @see ConfigNode
 */
public final class FolderNode extends ConfigTreeNode implements Comparable<ConfigTreeNode> {

  private final String _sName;
  private final List<ConfigTreeNode> _children = new ArrayList<ConfigTreeNode>();
  /**
   * Marker name for the root folder; isRootFolder compares against this constant by reference, not
   * by content.
   */
  private static final String ROOT_FOLDER = "asdf_R00T_fdsa";
  
  static FolderNode createRootFolder( ProviderNode parent ) {
    return new FolderNode( parent );
  }
  
  private FolderNode( ProviderNode parent ) {
    super( parent );
    _sName = ROOT_FOLDER;
  }
  
  private FolderNode( String sName, FolderNode parent ) {
    super( parent );
    _sName = sName;
  }

  String getName() {
    return _sName;
  }
  
  boolean isRootFolder() {
    if( _sName == ROOT_FOLDER) {
      return true;
    }
    return false;
  }
  
  boolean hasChildren() {
    synchronized( _children ) {
      return !_children.isEmpty();
    }
  }
  
  /**
   * Returns a snapshot sorted by compareTo, so callers can iterate without holding the lock;
   * children that compare as equal appear only once in it.
   */
  SortedSet<ConfigTreeNode> getChildren() {
    synchronized( _children ) {
      return new TreeSet<ConfigTreeNode>( _children );
    }
  }
  
  /**
   * Get-or-create: this scans for a folder child with the name and adds a new one if none exists.
   * It does both under the lock, so concurrent calls cannot create two folders of one name.
   */
  FolderNode getChildFolder( String sName ) {
    synchronized( _children ) {
      for( ConfigTreeNode child: _children ) {
        if( !(child instanceof FolderNode) ) {
          continue;
        }
        FolderNode folder = (FolderNode)child;
        if( sName.equals( folder.getName() ) ) {
          return folder;
        }
      }
      
      FolderNode result = new FolderNode( sName, this );
      _children.add( result );
      return result;
    }
  }
  
  void addChildConfig( ITestConfiguration config ) {
    synchronized( _children ) {
      ConfigNode configNode = new ConfigNode( config, this );
      _children.add( configNode );
    }
  }
  
  @Override
  public int compareTo( ConfigTreeNode o ) {
    // Under this method any non-folder sorts after this folder, and folders sort among themselves
    // by name.
    if( !(o instanceof FolderNode) ) {
      return -1;
    }
    FolderNode of = (FolderNode)o;
    return _sName.compareTo( of._sName );
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_sName == null) ? 0 : _sName.hashCode());
    // Folders are equal when both name and parent are equal, so same-named folders under different
    // parents stay distinct.
    result = prime * result + ((_parent == null) ? 0 : _parent.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    FolderNode other = (FolderNode)obj;
    if( _sName == null ) {
      if( other._sName != null )
        return false;
    }
    else if( !_sName.equals( other._sName ) )
      return false;
    if( _parent == null ) {
      if( other._parent != null )
        return false;
    }
    else if( !_parent.equals( other._parent ) )
      return false;
    return true;
  }
}
