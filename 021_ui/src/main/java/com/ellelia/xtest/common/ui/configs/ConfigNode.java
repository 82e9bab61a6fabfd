/*
 * Represents one test configuration as a leaf of the configuration tree and keeps the folder that
 * holds it, so it can climb to the topmost folder or to the nearest provider node. Sorting
 * compares configuration names. Equality and hashing use only the configuration URL, so two nodes
 * for the same URL count as equal even when they sit under different folders.
 */
package com.ellelia.xtest.common.ui.configs;

import com.ellelia.xtest.configuration.api.ITestConfiguration;

public class ConfigNode extends ConfigTreeNode implements Comparable<ConfigTreeNode> {

  private final ITestConfiguration _config;
  private final FolderNode _parentFolder;

  protected ConfigNode( ITestConfiguration config, FolderNode folderNode ) {
    super( folderNode );
    this._config = config;
    this._parentFolder = folderNode;
  }

  public ITestConfiguration getConfig() {
    return this._config;
  }

  @Override
  public FolderNode getParent() {
    return this._parentFolder;
  }

  /**
   * Climbs from the holding folder while each parent is still a FolderNode and returns the last
   * one reached, so a config in Root/A/B yields Root. The first parent that is not a folder ends
   * the climb.
   */
  FolderNode getRootFolder() {
    FolderNode result = this._parentFolder;
    for( ConfigTreeNode parent = result.getParent(); parent instanceof FolderNode; parent = result
        .getParent() ) {
      result = (FolderNode)parent;
    }
    return result;
  }

  /**
   * Walks up past any number of folders and returns null if the chain ends before a ProviderNode
   * is found.
   */
  ProviderNode getProvider() {
    for( ConfigTreeNode parent = this._parentFolder; parent != null; parent = parent.getParent() ) {
      if( parent instanceof ProviderNode ) {
        return (ProviderNode)parent;
      }
    }
    return null;
  }

  /**
   * This node sorts after any node that is not a ConfigNode, because 1 is returned without looking
   * at the other node.
   */
  public int compareTo( ConfigTreeNode o ) {
    if( o instanceof ConfigNode ) {
      ConfigNode oc = (ConfigNode)o;
      String myName = getConfig().getName();
      String hisName = oc.getConfig().getName();
      return myName.compareTo( hisName );
    }
    return 1;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    String sUrl = this._config.getConfigurationUrl();
    result = prime * result + ((sUrl == null) ? 0 : sUrl.hashCode());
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
    ConfigNode other = (ConfigNode)obj;
    String sUrl = this._config.getConfigurationUrl();
    String sOtherUrl = other._config.getConfigurationUrl();
    if( sUrl == null ) {
      if( sOtherUrl != null )
        return false;
    } else if( !sUrl.equals( sOtherUrl ) )
      return false;
    return true;
  }

}
