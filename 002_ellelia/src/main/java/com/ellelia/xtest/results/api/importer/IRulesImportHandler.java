package com.ellelia.xtest.results.api.importer;

import com.ellelia.xtest.results.api.attributes.IRuleAttributes;

/**
 * The rules and rule categories read with imported violations.
 */
public interface IRulesImportHandler {

  /**
   * Returns the attributes of a rule, or <code>null</code> if the rule was not read.
   */
  public IRuleAttributes getRuleAttributes( String sRuleId );

  /**
   * Returns the description of a category, or <code>null</code> if the category was not read.
   */
  public String getCategoryDescription( String sCategoryId );

}
