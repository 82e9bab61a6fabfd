/*
 * Declares per-method analysis results: CFGs, their identifiers, a regular flag, per-parameter
 * reassignment flags and complexity; serializable.
 */
package com.ellelia.xtest.flowanalysis.cfg.methodinfo;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

import java.io.Serializable;

public interface IMethodInfo extends Serializable {
  IMethodCfg[] getCfgs();

  ICfgIdentifier[] getCfgIdentifiers();

  boolean isRegular();

  boolean[] getParametersReassigningInformation();

  int getComplexity();
}
