package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.language.api.IModelMethod;

import java.io.Serializable;

/**
 * What an analysis of one graph depended on: the methods whose bodies were walked (with the
 * versions of their graphs), the called methods that had no body, and the call data. A later run
 * compares it with the current state to decide whether stored results are still valid.
 */
public class CoverageInformation implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String _cfgLanguage;
  private final int _cfgLanguageVersion;
  private final IModelMethod[] _bodyMethods;
  /**
   * Parallel to _bodyMethods: entry i is the graph version of body method i.
   */
  private final byte[][] _bodyMethodsVersions;
  private final IModelMethod[] _bodilessMethods;
  private final MethodCallsData _methodCallsData;

  public CoverageInformation( String cfgLanguage, int cfgLanguageVersion, IModelMethod[] bodyMethods,
                              byte[][] bodyMethodsVersions, IModelMethod[] bodilessMethods,
                              MethodCallsData methodCallsData ) {
    _cfgLanguage = cfgLanguage;
    _cfgLanguageVersion = cfgLanguageVersion;
    _bodyMethods = bodyMethods;
    _bodyMethodsVersions = bodyMethodsVersions;
    _bodilessMethods = bodilessMethods;
    // Null call data is replaced by the shared EMPTY instance, so getMethodCallsData never returns
    // null.
    _methodCallsData = methodCallsData == null ? MethodCallsData.EMPTY : methodCallsData;
  }

  public String getCfgLanguage() {
    return _cfgLanguage;
  }

  public int getCfgLanguageVersion() {
    return _cfgLanguageVersion;
  }

  public IModelMethod[] getBodyMethods() {
    return _bodyMethods;
  }

  /**
   * @return versions of the graphs of the body methods, index by index
   */
  public byte[][] getBodyMethodsVersions() {
    return _bodyMethodsVersions;
  }

  public IModelMethod[] getBodilessMethods() {
    return _bodilessMethods;
  }

  public MethodCallsData getMethodCallsData() {
    return _methodCallsData;
  }
}
