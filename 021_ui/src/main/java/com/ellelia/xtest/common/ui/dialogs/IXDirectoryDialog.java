/*
 * Dialog for choosing a directory, optionally starting from one.
 */
package com.ellelia.xtest.common.ui.dialogs;

public interface IXDirectoryDialog extends IXDialog {

  String getDirectory();

  void setStartingDir( String sDir );
}
