/*
 * Abstract handle to a variable, keyed by an integer table identifier. Subclasses bind and look up
 * its Region and accept reference visitors.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IReferenceVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.language.api.IModelMethod;

public abstract class LocalizedReference {

  protected LocalizedReference( int simpleLValueTableIdentifier ) {
    _simpleLValueTableIdentifier = simpleLValueTableIdentifier;
  }

  /**
   * By default there is no simple lvalue, so callers must expect null unless a subclass overrides
   * this.
   */
  public ISimpleLValue getSimpleLValue() {
    return null;
  }

  public int getSimpleLValueTableIdentifier() {
    return _simpleLValueTableIdentifier;
  }

  private final int _simpleLValueTableIdentifier;

  public abstract void accept( IReferenceVisitor visitor );

  public abstract void setRegion( SliceEnvironment.FlatMethodVariables variables, Region referencedRegion );

  public abstract Region getRegion( PathSimulationState state );

  /**
   * Returns method context in which the variable is created.
   * @return method context
   */
  public IModelMethod getMethod() {
    // Returns null by default, as getSimpleLValue does; a subclass may supply the method.
    return null;
  }

  public static final int GLOBAL_VARIABLES_IDENTIFIER = -1;
}
