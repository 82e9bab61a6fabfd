/*
 * Holds one violation's rule id, message, context source range and annotations, set once in the
 * constructor and returned by getters.
 */
package com.ellelia.xtest.ai.recommendations;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ai.recommendations.IAIViolationData;

import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Represents AI violation data, including annotations, rule ID, violation message,
 * and context source range.
 */
public class ViolationData implements IAIViolationData
{
  /**
   * Maps an integer key to an insertion-ordered set of strings. The constructor stores this map
   * and the getter returns it as given, without a copy, so changes made through either reference
   * are seen by both.
   */
  private final Map<Integer, LinkedHashSet<String>> _codeAnnotations;
  private final String _ruleId;
  private final String _violationMessage;
  private final ISourceRange _ctxSrcRange;

  public ViolationData(String ruleId, String violationMessage, ISourceRange ctxSrcRange,
      Map<Integer, LinkedHashSet<String>> codeAnnotations)
  {
    _ruleId = ruleId;
    _violationMessage = violationMessage;
    _ctxSrcRange = ctxSrcRange;
    _codeAnnotations = codeAnnotations;
  }

  @Override
  public Map<Integer, LinkedHashSet<String>> getAnnotations()
  {
    return _codeAnnotations;
  }

  public String getRuleId()
  {
    return _ruleId;
  }

  @Override
  public String getViolationMessage()
  {
    return _violationMessage;
  }

  @Override
  public ISourceRange getCtxSourceRange()
  {
    return _ctxSrcRange;
  }
}
