package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Creates instances of {@link ICfgIdentifier}.
 */
public interface ICfgIdentifierFactory {
  /**
   * Creates cfg identifier for given CFG.
   * @param graph the CFG for which the identifier should be created
   * @return created cfg identifier
   */
  public ICfgIdentifier create(IMethodCfg graph);

  /**
   * Creates cfg identifier for given CFG.
   * @param methodIdentifier fully qualified method name
   * @param version version of CFG which this identifier identifies
   * @param numOfElements number of elements in CFG for which identifier is
   *        created
   * @return created cfg identifier
   */
  public ICfgIdentifier create(String methodIdentifier, String version, int numOfElements);
}
