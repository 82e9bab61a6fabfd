/*
 * Supplies the structure of the configuration tree to the viewer. The ConfigTreeInput yields the
 * provider nodes, each loaded provider shows the children of its root folder, and folders show
 * their sorted children. Root folders are hidden, so getParent skips them to stay consistent with
 * getChildren. Asking an unloaded provider whether it has children, or for its children, starts
 * its load and answers empty for now.
 */
package com.ellelia.xtest.common.ui.configs;

import com.ellelia.xtest.common.ui.tree.ITreeContentProvider;

import java.util.SortedSet;

public final class ConfigTreeContentProvider implements ITreeContentProvider {

  public boolean hasChildren( Object element ) {
    if( element instanceof ConfigTreeInput ) {
      return true;
    } else if( element instanceof ConfigNode ) {
      return false;
    } else if( element instanceof FolderNode ) {
      FolderNode node = (FolderNode)element;
      return node.hasChildren();
    } else if( element instanceof ProviderNode ) {
      ProviderNode node = (ProviderNode)element;
      // An unloaded provider starts loading here and reports no children until a later refresh
      // finds it Loaded.
      if( node.getState() != ProviderNode.NodeState.Loaded ) {
        node.load( null, null );
        return false;
      } else {
        FolderNode rootFolder = node.getRootFolder();
        if( rootFolder == null ) {
          return false;
        } else {
          return rootFolder.hasChildren();
        }
      }
    } else {
      return false;
    }
  }

  public ConfigTreeNode getParent( Object element ) {
    if( element instanceof FolderNode ) {
      FolderNode node = (FolderNode)element;
      ConfigTreeNode parent = node.getParent();
      // A folder directly under a root folder reports the root folder's parent, because the root
      // folder itself is never shown in the tree.
      if( parent instanceof FolderNode && ((FolderNode)parent).isRootFolder() ) {
        parent = parent.getParent();
      }
      return parent;
    } else if( element instanceof ConfigNode ) {
      ConfigNode node = (ConfigNode)element;
      FolderNode parent = node.getParent();
      // Configs that sit directly in the root folder skip it the same way.
      return parent.isRootFolder() ? parent.getParent() : parent;
    } else if( element instanceof ConfigTreeNode ) {
      ConfigTreeNode node = (ConfigTreeNode)element;
      return node.getParent();
    } else {
      return null;
    }
  }

  public ConfigTreeNode[] getElements( Object inputElement ) {
    if( !(inputElement instanceof ConfigTreeInput) ) {
      return NO_ELEMENTS;
    }
    ConfigTreeInput input = (ConfigTreeInput)inputElement;
    if( !input.isLoaded() ) {
      return NO_ELEMENTS;
    }

    return input.getRootNodes();
  }

  public ConfigTreeNode[] getChildren( Object parentElement ) {
    if( parentElement instanceof ProviderNode ) {
      ProviderNode parent = (ProviderNode)parentElement;
      if( parent.getState() != ProviderNode.NodeState.Loaded ) {
        parent.load( null, null );
        return NO_ELEMENTS;
      }

      FolderNode rootFolder = parent.getRootFolder();
      if( rootFolder == null ) {
        return NO_ELEMENTS;
      }

      SortedSet<ConfigTreeNode> result = rootFolder.getChildren();
      return result.toArray( new ConfigTreeNode[ result.size() ] );
    } else if( parentElement instanceof FolderNode ) {
      FolderNode folder = (FolderNode)parentElement;
      SortedSet<ConfigTreeNode> children = folder.getChildren();

      return children.toArray( new ConfigTreeNode[ children.size() ] );
    }
    // Any other element, including the input itself, gets null rather than an empty array;
    // findConfigNode in ConfigTreeInput checks for null.
    return null;
  }

  private static final ConfigTreeNode[] NO_ELEMENTS = new ConfigTreeNode[ 0 ];

}
