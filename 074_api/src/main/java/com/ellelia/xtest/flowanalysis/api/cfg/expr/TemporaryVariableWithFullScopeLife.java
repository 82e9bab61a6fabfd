package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.LocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Temporary variable used in CFG model. It has the same life as scope where its created.
 */
public class TemporaryVariableWithFullScopeLife extends TemporaryVariable {

  /** Serial version UID. */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor used in serialization.
   * @param in reader
   */
  public TemporaryVariableWithFullScopeLife(ICfgReadProcessor in) {
    // Every field is read by the base class; this subclass adds no state of its own to read.
    super(in);
  }

  /**
   * Create a new temporary variable.
   * @param type Type of this temporary variable
   * @param scope Scope of the variable. Cannot be null.
   * @param location Location of the parent expressions
   */
  public TemporaryVariableWithFullScopeLife(IModelGeneralType type, LocalScope scope, SourceLocation location) {
    super(type, scope, location);
  }

  /**
   * Variables that return true are assumed that is has the same life as scope where they are create.
   * @return true if variable life is equal to scope life
   */
  @Override
  public boolean hasFullScopeLife() {
    // Always true, unlike the base class, so code that asks this treats the variable as living
    // until its scope ends instead of ending with the expression that created it.
    return true;
  }

  /**
   * Passes the expression to the given processor.
   * @param out processor
   */
  @Override
  public void processExpression(ICfgProcessor out) {
    // Only delegates, so the dumped form matches the base class and the reading constructor can
    // restore it.
    super.processExpression(out);
  }
}
