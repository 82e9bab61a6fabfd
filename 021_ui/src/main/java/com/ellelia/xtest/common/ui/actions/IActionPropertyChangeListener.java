/*
 * Callback that receives an ActionPropertyChangeEvent for a changed action property.
 */
package com.ellelia.xtest.common.ui.actions;

public interface IActionPropertyChangeListener {

  public void propertyChange( ActionPropertyChangeEvent evt );

}
