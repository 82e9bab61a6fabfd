/*
 * Wraps a StarTeam View for IView. The root folder, derived views and project it returns are
 * converted into this package's wrapper types, and a null from the SDK is passed through
 * unchanged. getView hands back the raw SDK view.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IFolder;
import com.ellelia.xtest.scontrol.internal.starteam.api.IProject;
import com.ellelia.xtest.scontrol.internal.starteam.api.IView;
import com.starbase.starteam.Folder;
import com.starbase.starteam.Project;
import com.starbase.starteam.View;

public class ViewImpl implements IView{
  private final View _view;

  public ViewImpl(View view){
    _view = view;
  }

  public String getName(){
    return _view.getName();
  }

  public IFolder getRootFolder(){
    Folder rootFolder = _view.getRootFolder();
    return rootFolder != null ? new FolderImpl(rootFolder) : null;
  }

  public IView[] getDerivedViews(){
    View[] derivedViews = _view.getDerivedViews();
    if(derivedViews == null){
      // A null from the SDK stays null rather than becoming an empty array.
      return null;
    }

    IView[] result = new IView[derivedViews.length];
    for (int i = 0; i < result.length; i++) {
      // A fresh wrapper is built for each derived view on every call; none are cached.
      result[i] = new ViewImpl(derivedViews[i]);
    }
    return result;
  }

  public IProject getProject(){
    Project project = _view.getProject();
    return project != null ? new ProjectImpl(project) : null;
  }

  public boolean isRoot(){
    return _view.isRoot();
  }

  public void remove(){
    _view.remove();
  }

  public View getView(){
    return _view;
  }

}
