package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;

/**
 * Represent a switch/multi-branch statement with branch criteria defined by
 * a single expression.
 */
public interface ISwitchStatement extends IConditional
{
  /**
   * Returns control flow element representing the 'default' case or null if
   * there is no such element in this switch statement.
   */
  public IControlFlowElement getDefaultFlowElement();

  /**
   * Returns array of case constants used as switch branch conditions or null
   * if there is no explicitly defined case. Usually switch statements use
   * various constant expressions but some languages like Java and C/C++ enforce
   * simplification of used values.
   */
  public SwitchCase[] getCases();

  /**
   * Returns a particular case element associated with the given constant or
   * null if there is no such case in the switch statement.
   */
  public SwitchCase getCase( Constant constant );
}
