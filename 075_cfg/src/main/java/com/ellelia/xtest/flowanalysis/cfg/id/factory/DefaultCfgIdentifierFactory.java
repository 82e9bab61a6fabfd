/*
 * Builds CFG identifiers either from a method graph or from explicit parts, passes each through
 * UCfgIdentifier.getCached and returns what that call yields. The private CfgIdentifier holds the
 * method's repository identifier, the graph version and an element count. Its equality and hash
 * code use the identifier and version only, so the element count does not distinguish two
 * identifiers.
 */
package com.ellelia.xtest.flowanalysis.cfg.id.factory;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfgIdentifier;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.UMethods;

public class DefaultCfgIdentifierFactory implements ICfgIdentifierFactory {

  @Override
  public ICfgIdentifier create(IMethodCfg graph) {
    CfgIdentifier cfgIdentifier = new CfgIdentifier(graph);
    return UCfgIdentifier.getCached(cfgIdentifier);
  }

  @Override
  public ICfgIdentifier create(String methodIdentifier, String version, int numOfElements) {
    CfgIdentifier cfgIdentifier = new CfgIdentifier(methodIdentifier, version, numOfElements);
    return UCfgIdentifier.getCached(cfgIdentifier);
  }

  private static final class CfgIdentifier implements ICfgIdentifier {
    private final String _methodIdentifier;
    private final String _sGraphVersion;
    private final int _numElements;

    private static final long serialVersionUID = 1L;

    /**
     * @param graph graph which identifier will be created
     */
    CfgIdentifier(IMethodCfg graph) {
      _methodIdentifier = UMethods.getRepositoryIdentifier(graph.getMethod());
      _sGraphVersion = graph.getCfgVersion();
      // The count is the length of the graph's element array at the moment of creation.
      _numElements = graph.getElements().length;
    }

    CfgIdentifier(String methodIdentifier, String version, int numOfElements) {
      _methodIdentifier = methodIdentifier;
      _sGraphVersion = version;
      _numElements = numOfElements;
    }

    @Override
    public String getMethodIdentifier() {
      return _methodIdentifier;
    }

    @Override
    public String getVersion() {
      return _sGraphVersion;
    }

    @Override
    public int getNumOfElements() {
      return _numElements;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      // Only CfgIdentifier instances can be equal; other ICfgIdentifier implementations compare
      // unequal.
      if (!(obj instanceof CfgIdentifier)) {
        return false;
      }
      CfgIdentifier other = (CfgIdentifier)obj;
      // Element count is not compared: method "m", version "v1" with 10 elements equals "m", "v1"
      // with 12 elements.
      return _methodIdentifier.equals(other._methodIdentifier) && UString.equals(_sGraphVersion, other._sGraphVersion);
    }

    @Override
    public int hashCode() {
      return _methodIdentifier.hashCode() ^ _sGraphVersion.hashCode();
    }

    @Override
    public String toString() {
      // The printed form joins identifier and version with a colon and leaves out the element
      // count.
      return _methodIdentifier + ":" + _sGraphVersion;
    }
  }

  /**
   * Shared instance; the factory keeps no fields.
   */
  public static final DefaultCfgIdentifierFactory INSTANCE = new DefaultCfgIdentifierFactory();
}
