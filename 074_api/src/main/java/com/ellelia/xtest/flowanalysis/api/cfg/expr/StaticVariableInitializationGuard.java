package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Represents the variable, that determines dynamic static variable initialization status.
 */
public final class StaticVariableInitializationGuard extends GlobalVariable {

  /**
   * A constructor used for deserialization.
   */
  public StaticVariableInitializationGuard(final ICfgReadProcessor reader) {
    super(reader);
  }

  /**
   * Creates a new variable based on type, variable name and enclosing method.
   * 
   * @param type A type of the guard.
   * @param name A name of the guard.
   * @param enclosingMethod A method which initializes the guard.
   */
  private StaticVariableInitializationGuard(final IModelGeneralType type, final String name,
                                            final IModelMethod enclosingMethod) {
    // The guard is always created with flags set to 8.
    super(type, name, enclosingMethod, 8L);
  }

  /**
   * Gets a static initialization guard variable for specified {@code name} and {@code enclosingMethod}
   * registered among the global variables.
   * 
   * @param type A type of the guard.
   * @param name A name of the guard.
   * @param enclosingMethod A method which initializes the guard.
   * @return The guard variable expression.
   */
  public static GlobalVariable getStaticVariableInitializationGuard(final IModelGeneralType type, final String name,
                                                                    final IModelMethod enclosingMethod) {
    // The new instance is only a lookup key. The registered global variable is returned when one
    // exists, so callers must not rely on getting this object.
    return getGlobalVariable(new StaticVariableInitializationGuard(type, name, enclosingMethod));
  }

  //The enclosing element's name is appended to relate the guard to it
  @Override
  public String getName() {
    // Guards with the same base name stay distinct when their enclosing elements differ. Example:
    // base x in method f gives x$isNotInitialized$f.
    return super.getName() + "$isNotInitialized$" + getEnclosingElement().getName();
  }

  @Override
  protected Object readResolve() {
    // Maps a deserialized copy to the registered global, matching how instances are obtained
    // through the factory.
    return getGlobalVariable(this);
  }

  /**
   * {@inheritDoc }
   *
   */
  @Override
  public void accept(final IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public void processExpression(final ICfgProcessor writer) {
    super.processExpression(writer);
  }

  private static final long serialVersionUID = 1L;

}
