/*
 * Adapts an SDK folder to IFolder, forwarding navigation, item refresh and removal to the wrapped
 * Folder. Returned SDK folders, items and views are wrapped in FolderImpl, ItemImpl and ViewImpl.
 * getFolder exposes the SDK object so ElementsFactoryImpl and StarTeamClientOptionsImpl can unwrap
 * it when a FolderImpl is passed in.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IFolder;
import com.ellelia.xtest.scontrol.internal.starteam.api.IItem;
import com.ellelia.xtest.scontrol.internal.starteam.api.IView;
import com.starbase.starteam.Folder;
import com.starbase.starteam.Item;
import com.starbase.starteam.View;

public class FolderImpl implements IFolder {

  /**
   * The wrapped SDK folder. It is public and also returned by getFolder, and it may be null when
   * built from FileImpl.getParentFolder.
   */
  public final Folder _folder;

  public FolderImpl(Folder folder_) {
    _folder = folder_;
  }

  /**
   * {@inheritDoc}
   */
  public void update() {
    _folder.update();
  }

  public Folder getFolder() {
    return _folder;
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return _folder.getName();
  }

  /**
   * {@inheritDoc}
   */
  public IFolder[] getSubFolders() {
    // A null array is returned as null. Otherwise each subfolder is wrapped in order, with new
    // wrappers on every call.
    Folder[] aSubFolders = _folder.getSubFolders();
    if (aSubFolders == null) {
      return null;
    }
    IFolder[] aResult = new IFolder[aSubFolders.length];
    for (int i = 0; i < aSubFolders.length; ++i) {
      aResult[i] = new FolderImpl(aSubFolders[i]);
    }
    return aResult;
  }

  /**
   * {@inheritDoc}
   */
  public void setAlternatePathFragment(String sWorkDir_) {
    _folder.setAlternatePathFragment(sWorkDir_);
  }

  /**
   * {@inheritDoc}
   */
  public IItem[] getItems(String sItemType_) {
    // The type string is passed unchanged to the SDK. A null SDK result is returned as null, and
    // otherwise each item is wrapped in ItemImpl in order.
    Item[] aItems = _folder.getItems(sItemType_);
    if (aItems == null) {
      return null;
    }
    IItem[] aResult = new IItem[aItems.length];
    for (int i = 0; i < aResult.length; ++i) {
      aResult[i] = new ItemImpl(aItems[i]);
    }
    return aResult;
  }

  /**
   * {@inheritDoc}
   */
  public String getFileTypeName() {
    // Returns the FILE entry of the SDK's type names, the kind of string the type parameters of
    // getItems and refreshItems take.
    return _folder.getTypeNames().FILE;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isRefreshItemsRequired(String fileTypeName_, int flags_) {
    // Passes null as the SDK's middle argument, between the type name and the caller's flags.
    return _folder.isRefreshItemsRequired(fileTypeName_, null, flags_);
  }

  /**
   * {@inheritDoc}
   */
  public void refreshItems(String sFileTypeName_) {
    int nPropertyNumbers[] = null;
    int flags = 0;
    // Calls the SDK with a null property number array and flags 0; only the type name comes from
    // the caller.
    _folder.refreshItems(sFileTypeName_, nPropertyNumbers, flags);
  }

  /**
   * {@inheritDoc}
   */
  public String getPath() {
    return _folder.getPath();
  }

  /**
   * {@inheritDoc}
   */
  public IView getView() {
    View view = _folder.getView();
    // A null SDK view becomes null rather than a wrapper around null.
    return view != null ? new ViewImpl(view) : null;
  }

  /**
   * {@inheritDoc}
   */
  public IFolder getParentFolder() {
    Folder parentFolder = _folder.getParentFolder();
    // A null SDK parent becomes null rather than a wrapper around null.
    return parentFolder != null ? new FolderImpl(parentFolder) : null;
  }

  /**
   * {@inheritDoc}
   */
  public void remove() {
    _folder.remove();
  }

  @Override
  public String toString() {
    return _folder.toString();
  }
}
