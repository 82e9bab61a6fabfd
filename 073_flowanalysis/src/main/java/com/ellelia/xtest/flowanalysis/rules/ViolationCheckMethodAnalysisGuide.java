/*
 * Lets path building pass any method call without entering the called method, because
 * allowPathWithoutMethodEntering returns true for every path and call.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;

public class ViolationCheckMethodAnalysisGuide extends ViolationSearchMethodAnalysisGuide{

  @Override
  public boolean allowPathWithoutMethodEntering(FlowPath path, MethodCallPathElement methodCallPathElement){
    return true;
  }
}
