/*
 * Builds a method's control flow graph by trying a list of pluggable builders in order and
 * returning the first non-null graph. It remembers every method it has been asked about, so each
 * method gets at most one build attempt per manager.
 */
package com.ellelia.xtest.flowanalysis.cfg.building.codemodels;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CodeModelCfgBuilderManager {

  private final List<ICodeModelCfgBuilder> _builders;
  private Set<IModelMethod> _methodsToBuild = new HashSet<>();

  public CodeModelCfgBuilderManager(List<ICodeModelCfgBuilder> builders) {
    _builders = builders;
  }

  public IMethodCfg checkAndBuild(IModelMethod method) {
    // A method already seen returns null on every later call, even if its first attempt succeeded.
    // Otherwise each accepting builder is tried in list order, and a null result logs a warning
    // and falls through to the next builder.
    if (!_methodsToBuild.add(method)) {
      return null;
    }
    for (ICodeModelCfgBuilder builder : _builders) {
      if (builder.accepts(method)) {
        IMethodCfg cfg = builder.buildCfg(method);
        if (cfg != null) {
          return cfg;
        } else {
          Logger.INSTANCE.warn("Cannot generate code model cfg for " + method + " using " + builder);
        }
      }
    }
    return null;
  }
}
