/*
 * Receives change, creation and deletion notifications for files in a watched directory.
 */
package com.ellelia.xtest.common.vfs;

public interface IFileListener {

  public void fileChanged(IFileChangeEvent e);

  public void fileCreated(IFileChangeEvent e);

  public void fileDeleted(IFileChangeEvent e);
}
