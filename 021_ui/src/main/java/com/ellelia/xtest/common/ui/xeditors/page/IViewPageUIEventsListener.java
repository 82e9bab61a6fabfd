package com.ellelia.xtest.common.ui.xeditors.page;

import java.util.EventListener;

/**
 * The two callbacks come in pairs; focusLost is the permanent loss of focus, not a temporary one
 * such as while a popup is shown.
 */
public interface IViewPageUIEventsListener extends EventListener {

  /**
   * Invoked when an page or any of it's descendants obtains the keyboard
   * focus via the widget is having been clicked into or tabbed into.
   */
  void focusGained();

  /**
   * Invoked when an page or one of it's descendants permanently loses the
   * keyboard focus. This will occur if a window containing a page's
   * descendant is deactivated or if the focus of that page or one of it's
   * descendants change to a widget that is not on this page.
   */
  void focusLost();
}
