/*
 * Narrows the inherited NOTEstimator counting to those rule outcomes whose TAG value equals class,
 * ignoring case.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import java.util.Map;

/**
 * NOC metric estimator. Accepts only rule outcomes tagged as class.
 */
public class NOCEstimator extends NOTEstimator {
  private final static String ID = "METRIC.NOC";
  private final static String TAG_CLASS = "class";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  protected boolean denyMetricRuleOutcome(Map<String, String> cwData) {
    String classTag = cwData.get("TAG");
    // A missing TAG only logs a warning; the null then fails the case-insensitive match below, so
    // the outcome is denied.
    if (classTag == null) {
      Logger.getLogger().warn("Missing metric value (TAG)");
    }
    return !TAG_CLASS.equalsIgnoreCase(classTag);
  }

}
