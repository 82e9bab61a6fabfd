package com.ellelia.xtest.results.api;

/**
 * A violation of a rule that limits the value of a metric.
 */
public interface IMetricsViolation extends IRuleViolation {

}
