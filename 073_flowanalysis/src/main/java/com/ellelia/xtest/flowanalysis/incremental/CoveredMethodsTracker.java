/*
 * Listens to path growth and records two ordered sets without duplicates: methods whose CFG
 * contains an added path element, and methods targeted by method-call elements. From these it
 * derives the body methods and bodiless methods for coverage snapshots. It uses the method info
 * provider to tell whether a called method has a CFG.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelMethod;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

class CoveredMethodsTracker extends PathGrowthListener {

  private final Set<IModelMethod> _coveredMethods = new LinkedHashSet<>();
  private final Set<IModelMethod> _calledMethods = new LinkedHashSet<>();

  /**
   * Never stops a path; it only observes. Each element adds the method of its containing CFG to
   * the covered set, and a call element with a non-null target also adds that target to the called
   * set.
   */
  @Override
  public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
    IPathElement pathElement = event.getLastAdded().getPathElement();
    IControlFlowElement element = pathElement.getCfgElement();
    if (pathElement instanceof MethodCallPathElement) {
      MethodCallPathElement methodCall = (MethodCallPathElement)pathElement;
      IModelMethod targetMethod = methodCall.getTargetMethod();
      if (targetMethod != null) {
        _calledMethods.add(targetMethod);
      }
    }
    IMethodCfg containingGraph = element.getCfg();
    _coveredMethods.add(containingGraph.getMethod());
    return PathBuildingInstruction.CONTINUE_PATH;
  }

  void clear() {
    _coveredMethods.clear();
    _calledMethods.clear();
  }

  /**
   * Covered methods come first, then called methods that are not covered and have at least one CFG
   * identifier. A called method with no identifiers is left out here.
   */
  IModelMethod[] getBodyMethods(IMethodInfoProvider methodInfoProvider) {
    Set<IModelMethod> result = new LinkedHashSet<>(_coveredMethods);
    for (IModelMethod method : _calledMethods) {
      if (!_coveredMethods.contains(method) && methodInfoProvider.getMethodInfo(method).getCfgIdentifiers().length > 0) {
        result.add(method);
      }
    }
    return UModelMethod.toArray(result);
  }

  /**
   * Keeps the called methods for which hasSingleCfg is false, in insertion order. Covered methods
   * are not consulted.
   */
  IModelMethod[] getBodilessMethods(IMethodInfoProvider methodInfoProvider) {
    Set<IModelMethod> result = new LinkedHashSet<>(_calledMethods.size());
    for (Iterator<IModelMethod> iterator = _calledMethods.iterator(); iterator.hasNext(); ) {
      IModelMethod method = iterator.next();
      if (!UModifiedMethods.hasSingleCfg(method, methodInfoProvider)) {
        result.add(method);
      }
    }
    return UModelMethod.toArray(result);
  }

  /**
   * Takes the union of both sets; entries already present keep their position.
   */
  public void merge(CoveredMethodsTracker other) {
    _coveredMethods.addAll(other._coveredMethods);
    _calledMethods.addAll(other._calledMethods);
  }

}
