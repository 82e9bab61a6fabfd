/*
 * Service that substitutes variables in text, optionally using a given service context, encodes
 * variables inside expressions, and exposes the provider of variable descriptions.
 */
package com.ellelia.xtest.common.api.variables;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public interface IVariablesResolver extends IParasoftService 
{
  
  public String encodeExpressionVariables(String expr, String loc);

  public String encodeExpressionVariables(String expr, String loc, String envExpr);
  
  public String performSubstitution(String text);
  
  public String performSubstitution(String text, IParasoftServiceContext parasoftCtx);
  
  public IVariablesProvider getVariablesProvider();
  
}
