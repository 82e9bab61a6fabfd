/*
 * A repository folder within a view: navigates to its parent, subfolders and view, queries and
 * refreshes items, and sets an alternate local path fragment.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IFolder {

  public void update();
  
  public IFolder[] getSubFolders();
  
  public String getName();
  
  public void setAlternatePathFragment(String sPath);
  
  public IItem[] getItems(String sQuery);
  
  public String getFileTypeName();
  
  public boolean isRefreshItemsRequired(String what, int options);
  
  public void refreshItems(String what);
  
  public String getPath();
  
  public IView getView();
  
  public IFolder getParentFolder();
  
  public void remove();

}
