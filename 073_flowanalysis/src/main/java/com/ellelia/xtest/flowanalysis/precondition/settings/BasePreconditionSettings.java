/*
 * Holds the settings every precondition settings variant shares: the input provider passed to the
 * constructor, a null-comparison flag read from the global properties, and a lazily built non-null
 * method argument matcher. Subclasses supply the underlying method matcher through the abstract
 * factory method, which the getter calls only while no matcher is cached.
 */
package com.ellelia.xtest.flowanalysis.precondition.settings;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.NonNullMethodArgumentMatcher;
import com.ellelia.xtest.flowanalysis.precondition.input.IPreconditionInputProvider;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;

public abstract class BasePreconditionSettings implements IPreconditionSettings {

  private boolean _bshouldUtaReduceNullComparison;

  private NonNullMethodArgumentMatcher _nonNullMethoArgumentMatcher;

  private IPreconditionInputProvider _inputProvider;

  public BasePreconditionSettings(IPreconditionInputProvider inputProvider) {
    _inputProvider = inputProvider;
    // The flag is read once here, so later changes to the global properties do not reach an
    // existing settings object.
    _bshouldUtaReduceNullComparison = FAGlobalProperties.INSTANCE.shouldUtaReduceNullComparison();
  }

  public IPreconditionInputProvider getInputProvider() {
    return _inputProvider;
  }

  protected abstract AbstractMethodMatcher cereateNonNullMethodMatcher();

  /**
   * Synchronized so that concurrent first calls build and cache a single matcher; if construction
   * throws, the field stays null and the next call tries again.
   */
  public final synchronized NonNullMethodArgumentMatcher getNonNullMethodArgumentMatcher() {
    if (_nonNullMethoArgumentMatcher == null) {
      _nonNullMethoArgumentMatcher = new NonNullMethodArgumentMatcher(cereateNonNullMethodMatcher());
    }
    return _nonNullMethoArgumentMatcher;
  }

  @Override
  public boolean shouldUtaReduceNullComparison() {
    return _bshouldUtaReduceNullComparison;
  }
}
