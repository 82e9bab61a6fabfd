/*
 * Builds CFG identifiers either from a method graph or from a method identifier, version and
 * element count. Each new identifier is passed through UCfgIdentifier.getCached, and the object
 * that call returns is handed back. Identifiers compare and hash only on the method identifier and
 * the version; the element count is carried but not compared.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.UMethods;

/**
 * Default implementation of cfg identifier factory.
 */
public class DefaultCfgIdentifierFactory implements ICfgIdentifierFactory {

  /**
   * @param graph
   * @return ICfgIdentifier
   */
  public ICfgIdentifier create( IMethodCfg graph ) {
    ICfgIdentifier ret = new CfgIdentifier(graph);
    return UCfgIdentifier.getCached( ret );
  }
  
  /**
   * @param methodIdentifier
   * @param version
   * @param numOfElements
   * @return ICfgIdentifier
   */
  public ICfgIdentifier create( String methodIdentifier, String version, int numOfElements ){
    ICfgIdentifier ret = new CfgIdentifier(methodIdentifier, version, numOfElements);
    return UCfgIdentifier.getCached( ret );
  }
    
  private static final class CfgIdentifier implements ICfgIdentifier {
    /**
     * Constructor.
     * 
     * @param graph 
     */
    CfgIdentifier(IMethodCfg graph){
      // The element count is read from the graph's element array now and is not updated if the
      // graph changes later.
      _methodIdentifier = UMethods.getRepositoryIdentifier(graph.getMethod());
      _sGraphVersion = graph.getCfgVersion();
      _numElements = graph.getElements().length;
    }
    
    /**
     * Constructor used by factory methods
     * 
     * @param methodIdentifier
     * @param version
     * @param numOfElements
     */
    CfgIdentifier( String methodIdentifier, String version, int numOfElements ){
      _methodIdentifier = methodIdentifier;
      _sGraphVersion = version;
      _numElements = numOfElements;
    }
    
    /**
     * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgIdentifier#getMethodIdentifier()
     */
    public String getMethodIdentifier() {
      return _methodIdentifier;
    }
    
    /**
     * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgIdentifier#getVersion()
     */
    public String getVersion() {
      return _sGraphVersion;
    }
    
    /**
     * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgIdentifier#getNumOfElements()
     */
    public int getNumOfElements() {
      return _numElements;
    }
    
    
    
    @Override
    public boolean equals(Object obj) {
      if(this == obj) {
        return true;
      }
      if(!(obj instanceof CfgIdentifier)) {
        return false;
      }
      CfgIdentifier other = (CfgIdentifier)obj;
      // _numElements is left out, so two identifiers for the same method and version are equal
      // even when their counts differ. The method identifier must be non-null; the version may be
      // null.
      return _methodIdentifier.equals(other._methodIdentifier) &&
             UString.equals(_sGraphVersion, other._sGraphVersion);
    }

    @Override
    public int hashCode() {
      // A null version adds 0 to the XOR. The count is left out here as it is in equals, which
      // keeps hashCode consistent with equals.
      return (_methodIdentifier.hashCode() ^ (_sGraphVersion == null ? 0 : _sGraphVersion.hashCode()));
    }
    
    @Override
    public String toString() {
      // For example, identifier "m" with version "2" prints "m:2", and a null version prints
      // "m:null".
      return _methodIdentifier + ":" + _sGraphVersion;
    }
    
    /**
     * Fully qualified method name.
     */
    private final String _methodIdentifier;
    /**
     * Graph version
     */
    private final String _sGraphVersion;
    /** number of elements matching this cfg identifier*/
    private final int _numElements;
    
    private static final long serialVersionUID = 1L;
  }
  
  /** Singleton instance */
  public static final DefaultCfgIdentifierFactory INSTANCE = new DefaultCfgIdentifierFactory();
}
