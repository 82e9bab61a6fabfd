package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named;

import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Guard designed to control whether or not a method needs to initialize a given static variable.
 */
public final class StaticVariableInitializationGuard extends GlobalVariable
{
  private static final long serialVersionUID = 1L;

  public StaticVariableInitializationGuard( ICfgReadProcessor reader )
  {
    super( reader );
  }

  /**
   * Always static (flag 8) and keyed by the enclosing method, so each method gets its own guard
   * for a given variable.
   */
  private StaticVariableInitializationGuard( IModelGeneralType type, String name,
                                             IModelMethod enclosingMethod )
  {
    super( type, name, enclosingMethod, 8L );
  }

  /**
   * Returns a static variable guard for a given static variable. If guard has been previously created for that static
   * variable, then that guard will be returned.
   */
  public static GlobalVariable getStaticVariableInitializationGuard( IModelGeneralType type,
                                                                    String name,
                                                                    IModelMethod enclosingMethod )
  {
    // Goes through the shared cache, so asking for the same variable and method twice returns the
    // same guard.
    return getGlobalVariable( new StaticVariableInitializationGuard( type, name, enclosingMethod ) );
  }

  @Override
  public String getName()
  {
    // The reported name depends on the enclosing method, so it stays unique when one variable has
    // guards in several methods. Example: variable count in method init gives
    // count$isNotInitialized$init.
    return super.getName() + "$isNotInitialized$" + getEnclosingElement().getName();
  }

  @Override
  protected Object readResolve()
  {
    // Restated so a deserialized guard resolves to the interned instance, like its superclass.
    return getGlobalVariable( this );
  }

  @Override
  public void accept( IExpressionVisitor visitor )
  {
    visitor.visit( this );
  }

  @Override
  public void processExpression( ICfgProcessor writer )
  {
    super.processExpression( writer );
  }
}
