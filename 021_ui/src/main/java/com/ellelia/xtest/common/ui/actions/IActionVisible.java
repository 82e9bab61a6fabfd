/*
 * Lets an implementer report whether it should be shown.
 */
package com.ellelia.xtest.common.ui.actions;

public interface IActionVisible {

  public boolean isVisible();
}
