package com.ellelia.xtest.results.api;

import java.util.List;

/**
 * An accessibility rule.
 */
public interface IAxeRule {

  public String getRuleId();

  public String getName();

  public String getDescription();

  public String getCategory();

  public String getImpact();

  public String getReferenceInfo();

  public String getTags();

  /**
   * Each element is one criterion checked by this rule, with its own label and url.
   */
  public List<ISuccessCriterion> getSuccessCriteria();

}
