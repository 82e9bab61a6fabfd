/*
 * Base for help actions that carry a label and an optional image and open a web page in the
 * application's browser; subclasses call loadWebpage from their run method.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.images.IXTestImage;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base class for Parasoft Help & Support actions.
 */
public abstract class AbstractSupportAction extends ParasoftAction {
  
  protected AbstractSupportAction(String sLabel) {
    this(sLabel, null);
  }
  
  protected AbstractSupportAction(String sLabel, IXTestImage image) {
    setLabel(sLabel);
    if(image != null) {
      setImage(image);
    }
  }

  /**
   * A malformed address only logs a warning, so the action then does nothing visible.
   */
  protected final void loadWebpage(String sAddress) {
    try {
      loadWebpage(new URL(sAddress));
    }
    catch(MalformedURLException e) {
      Logger.getLogger().warn(e);
    }
  }

  protected final void loadWebpage(URL url) {
    IBrowser browser = UUIApplication.get().getBrowser(true);
    // With no browser available, the request is dropped after a warning.
    if(browser == null) {
      Logger.getLogger().warn("No browser");
      return;
    }
    browser.showPage(url);
  }
}
