package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariable;

/**
 * Basic implementation of a variable definition.
 */
public abstract class AbstractVariable implements IVariable {

  /**
   * All fields are set once in the constructor and have no setters.
   */
  private String _sName;
  private String _sDescription;
  private String _sExampleUsage;
  /**
   * Only stored and reported by isIgnoreCase. This class does no case matching itself.
   */
  private boolean _bIgnoreCase;

  /**
   * Creates new variable definition.
   * @param sName name of the variable.
   * @param sDescription description of the variable.
   * @param sExampleUsage example usage of the variable.
   * @param bIgnoreCase whether variable should be registered ignoring letters case or not.
   */
  protected AbstractVariable( String sName,
                              String sDescription,
                              String sExampleUsage,
                              boolean bIgnoreCase ) {
    _sName = sName;
    _bIgnoreCase = bIgnoreCase;
    _sDescription = sDescription;
    _sExampleUsage = sExampleUsage;
  }

  /**
   * Returns the description of the variable.
   */
  public String getDescription() {
    return _sDescription;
  }

  /**
   * Returns the example usage of the variable.
   */
  public String getExample() {
    return _sExampleUsage;
  }

  /**
   * Returns whether given variable ignores letters case.
   */
  public boolean isIgnoreCase() {
    return _bIgnoreCase;
  }

  /**
   * Returns the name of the variable.
   */
  public String getName() {
    return _sName;
  }
}
