/*
 * Read-only view of one recommended locator with its term and numeric scores.
 */
package com.ellelia.selenic.session.processor;

public interface ILocatorRecommendation {

    String getLocator();

    String getTerm();

    double getStability();

    double getWeight();

    double getConfidence();

}
