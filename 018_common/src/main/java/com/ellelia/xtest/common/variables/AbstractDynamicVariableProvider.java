package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;

/**
 * Represents abstract implementation of IDynamicVariableProvider.
 */
public abstract class AbstractDynamicVariableProvider implements IDynamicVariableProvider {

  /**
   * All four values are fixed at construction. The name is what the variable is registered under.
   * The example may be null, as the providers in this package pass it.
   */
  private final String                   _sVariableName;
  private final String                   _sVariableDescription;
  private final String                   _sVariableExample;
  private final IDynamicVariableResolver _resolver;

  /**
   * Creates provider for given variable.
   * @param sVariableName - name of variable.
   * @param sVariableDescription - description of variable.
   * @param sVariableExample - example value of variable.
   * @param resolver - resolver used to resolve value of variable.
   */
  protected AbstractDynamicVariableProvider( String sVariableName,
                                             String sVariableDescription,
                                             String sVariableExample,
                                             IDynamicVariableResolver resolver ) {
    _sVariableName = sVariableName;
    _sVariableDescription = sVariableDescription;
    _sVariableExample = sVariableExample;
    // getResolver hands this resolver out as is, and it produces the value each time the variable
    // is used.
    _resolver = resolver;
  }

  /**
   * @see com.ellelia.xtest.common.api.variables.IDynamicVariableProvider#getVariableName()
   */
  public String getVariableName() {
    return _sVariableName;
  }

  /**
   * @see com.ellelia.xtest.common.api.variables.IDynamicVariableProvider#getDescription()
   */
  public String getDescription() {
    return _sVariableDescription;
  }

  /**
   * @see com.ellelia.xtest.common.api.variables.IDynamicVariableProvider#getExampleUsage()
   */
  public String getExampleUsage() {
    return _sVariableExample;
  }

  /**
   * @see com.ellelia.xtest.common.api.variables.IDynamicVariableProvider#getResolver()
   */
  public IDynamicVariableResolver getResolver() {
    return _resolver;
  }
}
