/*
 * Carries one named property change with its old and new values, the source being held by
 * EventObject; ActionProxy creates these with itself as the source.
 */
package com.ellelia.xtest.common.ui.actions;

import java.util.EventObject;

/**
 * Action property change event
 */
public class ActionPropertyChangeEvent extends EventObject {
  
  private static final long serialVersionUID = -1L;

  private String _sPropertyName = null;
  private Object _oldValue      = null;
  private Object _newValue      = null;

  /**
   * Any of the values may be null; the fields are set only here.
   */
  public ActionPropertyChangeEvent(Object source, String sPropertyName, Object oldValue, Object newValue) {
    super(source);
    _sPropertyName = sPropertyName;
    _oldValue = oldValue;
    _newValue = newValue;
  }

  public Object getNewValue() {
    return _newValue;
  }

  public Object getOldValue() {
    return _oldValue;
  }

  public String getProperty() {
    return _sPropertyName;
  }

}
