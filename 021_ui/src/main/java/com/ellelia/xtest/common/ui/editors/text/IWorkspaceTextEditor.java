package com.ellelia.xtest.common.ui.editors.text;

import com.ellelia.xtest.resource.api.IFile;

/**
 * Text editor opened on a file from the workspace.
 */
public interface IWorkspaceTextEditor extends ITextEditor {

  /** @return File of this text editor */
  public IFile getWorkspaceFile();

}
