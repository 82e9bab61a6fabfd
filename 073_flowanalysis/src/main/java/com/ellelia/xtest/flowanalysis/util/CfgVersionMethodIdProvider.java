package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;

/**
 * Identifies a method graph by its method and the version of the language of the graph.
 */
public class CfgVersionMethodIdProvider implements IMethodCfgIdProvider {

  @Override
  public String getId( IMethodCfg graph ) {
    // A null method becomes "null" instead of failing. Language and version are joined with no
    // separator.
    return String.valueOf( graph.getMethod() ) + '#' + graph.getLanguage() + graph.getLanguageVersion();
  }
}
