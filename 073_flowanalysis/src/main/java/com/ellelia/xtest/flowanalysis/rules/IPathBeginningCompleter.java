package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;

import java.util.ArrayList;

/**
 * Completes the paths of violations with a feasible beginning.
 */
public interface IPathBeginningCompleter {

  /**
   * @return the violations whose path could be completed
   */
  ArrayList<IViolation> completePath( Violation[] violations, IPathBuilderListener[] pathBuilderListeners );
}
