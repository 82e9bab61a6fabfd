package com.ellelia.xtest.flowanalysis.api.cfg.expr;

/**
 * An interface for all variables that can be named.
 */
public interface INamedVariable extends ISimpleLValue {

  /**
   * Gets name of the variable
   */
  String getName();

  /**
   * NamedVariable metadata flags.
   * @see NamedVariable
   */
  long getFlags();
}
