package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.DispatchPtr;

/**
 * Jawin dispatch proxy for one checkout of a VSS item, reached through IVSSCheckouts.getItem.
 */
public class IVSSCheckout extends DispatchPtr {

  public IVSSCheckout() {
    super();
  }

  /**
   * Wraps the given COM pointer to a checkout object.
   */
  public IVSSCheckout(COMPtr ptr) throws COMException {
    super(ptr);
  }
}
