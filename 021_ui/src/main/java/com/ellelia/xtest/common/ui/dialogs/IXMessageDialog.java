package com.ellelia.xtest.common.ui.dialogs;

import java.util.List;

/**
 * Dialog with a textual message and defined severity
 */
public interface IXMessageDialog extends IXDialog {

  void setSeverity( DialogSeverity severity );

  /**
   * A list of lines that may be shown in place of, or along with, the single message.
   */
  void setListMessage( List<String> messages );

  void setToggle( DialogToggle toggle );
}
