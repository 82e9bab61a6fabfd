/*
 * Rule description whose only meaningful values are the fixed id "PreConditionFinder" and an empty
 * default-parameter map. Every other getter returns null, zero, false or the zero character, so
 * callers that read category, scope, attributes or body must cope with null.
 */
package com.ellelia.xtest.flowanalysis.rules.parser;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.RuleScope;

import java.util.Collections;
import java.util.Map;

public class PreConditionDescription implements IRuleDescription
{

  @Override
  public String getRuleId()
  {
    return "PreConditionFinder";
  }

  public String getCategoryId()
  {
    return null;
  }

  public String getProviderId()
  {
    return null;
  }

  public String getAnalyzerId()
  {
    return null;
  }

  public String getHeader()
  {
    return null;
  }

  public int getSeverity()
  {
    return 0;
  }

  public RuleScope getScope()
  {
    return null;
  }

  public boolean hasQuickfix()
  {
    return false;
  }

  @Override
  public char getSeparator()
  {
    // The separator is the zero character, not a printable delimiter.
    return 0;
  }

  public Map<String, String> getAttributes()
  {
    return null;
  }

  public IRuleDescriptionBody getBody()
  {
    return null;
  }

  @Override
  public Map<String, String> getDefaultParameters()
  {
    // An empty map is returned rather than null, so callers can iterate the defaults without a
    // null check.
    return Collections.emptyMap();
  }

}
