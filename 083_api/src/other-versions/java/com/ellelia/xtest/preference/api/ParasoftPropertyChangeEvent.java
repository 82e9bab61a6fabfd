package com.ellelia.xtest.preference.api;

import java.util.EventObject;

/**
 * Represents a change to a property in a preference stores properties store.
 *
 */
public class ParasoftPropertyChangeEvent extends EventObject {

  private static final long serialVersionUID = -623407660012952220L;
  
  /**
   * Operation codes; each is also its index into OPS, so values and order must stay in step with
   * that array.
   */
  public final static int REMOVE              = 0;
  public final static int CHANGE              = REMOVE + 1;
  public final static int ADD                 = CHANGE + 1;
  public final static int VALID_STATE_CHANGE  = ADD    + 1;

  /**
   * Indexed by the op code in toString; an op outside 0 to 3 throws ArrayIndexOutOfBoundsException
   * there.
   */
  protected static final String OPS[] = {
    "REMOVE",
    "CHANGE",
    "ADD",
    "VALID_STATE_CHANGE"
  };

  protected static final String SEP = ":::";

  /**
   * Operation to take place
   */
  protected int _op;

  /**
   * The given new value of the event.
   */
  private Object _newValue;

  /**
   * The given old value of the event.
   */
  private Object _oldValue;

  /**
   * The property that changed name.
   */
  private String _sPropertyName;

  /**
   * The property name is required; null is rejected here, so getProperty never returns null. Old
   * and new values may be null.
   */
  public ParasoftPropertyChangeEvent(
    int      operation,
    Object   source,
    String   sProperty,
    Object   oldValue,
    Object   newValue)
  {
    super(source);
    if (sProperty == null) {
      throw new IllegalArgumentException();
    }

    _sPropertyName = sProperty;
    _oldValue = oldValue;
    _newValue = newValue;
    _op = operation;
  }

  /**
   *@return the new value of the event.
   */
  public final Object getNewValue() {
    return _newValue;
  }

  /**
   * @return the old value of the event.
   */
  public final Object getOldValue() {
    return _oldValue;
  }

  /**
   *
   * @return the property that changed name
   */
  public final String getProperty() {
    return _sPropertyName;
  }

  /**
   * @return The event descriptor describing what operation is to occur, i.e,
   * remove, change or add.
   */
  public final int getOp() {
    return _op;
  }

  /**
   * Returns a printable representation in the form of
   * "op:::property_name:::new_value".
  */
  public String toString() {
    // For example ADD on key "k" with new value "v" prints "ADD:::k:::v"; a null new value prints
    // as "null".
    return new StringBuilder(OPS[getOp()]).append(SEP).append(getProperty()).append(SEP).append(getNewValue()).toString();
  }
}
