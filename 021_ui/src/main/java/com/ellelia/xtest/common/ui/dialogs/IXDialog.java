package com.ellelia.xtest.common.ui.dialogs;

import com.ellelia.xtest.common.ui.IShell;

/**
 * Common setup for all dialogs; set the shell, title and message before calling open().
 */
public interface IXDialog {

  void setShell( IShell shell );

  void setTitle( String sTitle );

  void setMessage( String sMessage );

  /**
   * Opens the dialog and returns the selected answer.
   */
  DialogAnswer open();

}
