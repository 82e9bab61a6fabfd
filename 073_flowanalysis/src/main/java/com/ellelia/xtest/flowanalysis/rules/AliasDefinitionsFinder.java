package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;

/**
 * Finds the definitions that bind the parameters of a called method to other variables (aliases)
 * when the call is entered or left.
 */
public class AliasDefinitionsFinder {

  /**
   * Shared instance; the constructor is protected so that subclasses can still be made.
   */
  public static final AliasDefinitionsFinder INSTANCE = new AliasDefinitionsFinder();

  /**
   * An empty array has no elements to change, so this one instance is returned on every call.
   */
  private static final IDefinition[] _NONE = new IDefinition[0];

  protected AliasDefinitionsFinder() {
  }

  /**
   * Returns the alias definitions of the parameters of the call; the graphs built so far define no
   * parameter aliases, so none are returned.
   */
  public IDefinition[] getParameterAliasDefinitions( IMethodCall methodCall ) {
    return _NONE;
  }

  /**
   * Forgets what was found for the analysed graphs; nothing is kept between calls.
   */
  public void clear() {
  }
}
