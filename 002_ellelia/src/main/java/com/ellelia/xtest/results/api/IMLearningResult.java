package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.attributes.ILanguageAttributes;

import java.util.Map;

/**
 * Data about a piece of code collected for machine learning: values by id.
 */
public interface IMLearningResult extends IAttributedResult {

  public ITestableInput getTestableInput();

  public ISourceRange getSourceRange();

  /**
   * Keys and values are boxed Integer; a missing id makes get return null, and unboxing that null
   * to int throws.
   */
  public Map<Integer, Integer> getValueMap();

  public ILanguageAttributes getLanguageAttributes();

}
