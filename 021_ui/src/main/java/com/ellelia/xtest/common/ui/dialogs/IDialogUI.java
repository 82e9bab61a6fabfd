/*
 * Operations a dialog view adds on top of a controls page: window setup, enabling, showing and
 * labelling the OK and Cancel buttons, message placement, and the create, open and dispose
 * lifecycle.
 */
package com.ellelia.xtest.common.ui.dialogs;

import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.xeditors.page.IXControlsPageUI;

public interface IDialogUI extends IXControlsPageUI {

  void setModal( boolean bModal );

  void setTitle( String title );

  void setInitialSize( int nWidth, int nHeight );

  void setIcon( IXTestImage image );

  void setNotEditable();

  void setOkButtonEnable( boolean bEnable );

  void setCancelButtonEnable( boolean bEnable );

  void setOkButtonVisible( boolean bVisible );

  void setCancelButtonVisible( boolean bVisible );

  void setOkButtonLabel( String sLabel );

  void setCancelButtonLabel( String sLabel );

  void setMessagesVisible( boolean bVisible );

  void showMessagesAtTheBottom( boolean bBottom );

  /**
   * XDialogPage.open passes this result straight back to its caller.
   */
  boolean open();

  void create();

  void dispose();
}
