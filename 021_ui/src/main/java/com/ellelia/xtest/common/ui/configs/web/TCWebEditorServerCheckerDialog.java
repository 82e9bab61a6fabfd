package com.ellelia.xtest.common.ui.configs.web;

import com.ellelia.xtest.common.ui.preferences.dialogs.ConnectionCheckerDialog;

/**
 * Progress dialog shown while the test configuration web editor server is started and connected
 * (see {@link TCWebEditorServerChecker}).
 */
public class TCWebEditorServerCheckerDialog extends ConnectionCheckerDialog {

  public TCWebEditorServerCheckerDialog( String sTitle, String sMessage ) {
    // Adds no behaviour; this is a separate type for the web editor's connection check.
    super( sTitle, sMessage );
  }
}
