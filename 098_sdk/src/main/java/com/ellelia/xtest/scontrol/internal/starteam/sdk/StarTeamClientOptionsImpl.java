/*
 * Adapts SDK client options to IStarTeamClientOptions for enabling and setting alternate working
 * paths on views and folders. The setters change only the wrapped options object, and save
 * persists them through the SDK, with any IOException passed on. Every setter casts its argument
 * to ViewImpl or FolderImpl, so other implementations raise ClassCastException.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IFolder;
import com.ellelia.xtest.scontrol.internal.starteam.api.IStarTeamClientOptions;
import com.ellelia.xtest.scontrol.internal.starteam.api.IView;
import com.starbase.starteam.StarTeamClientOptions;

import java.io.IOException;

public class StarTeamClientOptionsImpl implements IStarTeamClientOptions {

  private final StarTeamClientOptions _options;

  public StarTeamClientOptionsImpl(StarTeamClientOptions options_) {
    _options = options_;
  }

  /**
   * {@inheritDoc}
   */
  public void setViewAlternatePathEnabled(IView view_, boolean enabled_) {
    // The view must be a ViewImpl so that its SDK View can be reached.
    _options.setViewAlternatePathEnabled(((ViewImpl)view_).getView(), enabled_);
  }

  /**
   * {@inheritDoc}
   */
  public void setViewAlternatePath(IView view_, String sWorkingDir_) {
    _options.setViewAlternatePath(((ViewImpl)view_).getView(), sWorkingDir_);
  }

  /**
   * {@inheritDoc}
   */
  public void setFolderAlternatePathEnabled(IFolder folder_, boolean enabled_) {
    // The folder must be a FolderImpl so that its SDK Folder can be reached.
    _options.setFolderAlternatePathEnabled(((FolderImpl)folder_).getFolder(), enabled_);
  }

  /**
   * {@inheritDoc}
   */
  public void setFolderAlternatePath(IFolder folder_, String sWorkingDir_) {
    _options.setFolderAlternatePath(((FolderImpl)folder_).getFolder(), sWorkingDir_);
  }

  /**
   * {@inheritDoc}
   */
  public void save() throws IOException {
    // Writes every setting changed through the setters above; changes not followed by save stay
    // only in memory.
    _options.save();
  }

}
