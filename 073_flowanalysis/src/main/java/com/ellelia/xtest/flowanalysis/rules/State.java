package com.ellelia.xtest.flowanalysis.rules;

/**
 * A rule state whose messages and penalty are copied field by field when it is cloned.
 */
public class State implements Cloneable {

  private String _violationPointMessage = null;
  private String _causeMessage = null;
  private int _penalty = 0;

  /**
   * This is a shallow copy, so a clone shares the same message strings.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public final void setViolationPointMessage( String message ) {
    _violationPointMessage = message;
  }

  public final void setCauseMessage( String message ) {
    _causeMessage = message;
  }

  public final String getViolationPointMessage() {
    return _violationPointMessage;
  }

  public final String getCauseMessage() {
    return _causeMessage;
  }

  /**
   * This method return impact of this state on total result. 
   * In default implementation this value is 0.<br>
   * @return impact of this state on total path result.
   */
  public int getPenalty() {
    return _penalty;
  }

  public void setPenalty( int penalty ) {
    _penalty = penalty;
  }
}
