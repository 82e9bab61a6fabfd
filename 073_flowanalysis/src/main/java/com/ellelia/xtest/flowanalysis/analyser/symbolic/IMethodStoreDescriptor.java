package com.ellelia.xtest.flowanalysis.analyser.symbolic;

/**
 * Describes which values of a method flow into fields.
 */
public interface IMethodStoreDescriptor {

  /**
   * Returns true if the given method parameter is stored in a field.
   * @param parameterIndex   Zero-based index of the parameter
   * @return                    True if the parameter value is stored in a field
   */
  public boolean isParameterValueStored( int parameterIndex );

  /**
   * Returns true if the method return value is stored in a field.
   */
  public boolean isReturnValueStored();
}
