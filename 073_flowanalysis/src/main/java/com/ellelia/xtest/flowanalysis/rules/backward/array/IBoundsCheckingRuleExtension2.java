package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;

/**
 * Adds message presentation and a tracked region id to the bounds-checking extension.
 */
public interface IBoundsCheckingRuleExtension2 extends IBoundsCheckingRuleExtension {

  /**
   * Returns presentation provider for use in printing violation messages.
   *
   * @param violation describing the violation
   * @return presentation provider which can be used e.g. to describe a type of a class, if it is an
   *     inner class.
   */
  IPresentationProvider createPresentationProvider(IViolation violation);

  /**
   * Returns the id of the region tracked by this bounds-checking rule.
   */
  String getTrackedRegionId();
}
