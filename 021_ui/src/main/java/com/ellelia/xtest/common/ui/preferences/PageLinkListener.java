package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;

/**
 * Opens a preference page when a link is clicked.
 */
public class PageLinkListener implements IXHyperlink.IHyperlinkListener {

  private final String _sPageId;

  /**
   * @param sPageId id of the page to open
   */
  public PageLinkListener( String sPageId ) {
    _sPageId = sPageId;
  }

  @Override
  public void linkActivated() {
    // The page id is handed on as given when the link is clicked; it is not checked when the
    // listener is made.
    UUIApplication.get().openPreferences( _sPageId, null );
  }
}
