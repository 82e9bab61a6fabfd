package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Defines what operation is performed on right hand side of this fact.
 */
public abstract class Formula extends AbstractDependency {

  /**
   * Null until set once; the setter refuses a second assignment, so the type stays fixed for the
   * life of this formula.
   */
  private IModelGeneralType _lhsType = null;

  protected Formula( Value leftHandSide ) {
    super( leftHandSide );
  }

  public abstract Operator getOperator();

  public IModelGeneralType getLhsType() {
    return _lhsType;
  }

  public void setLhsType( IModelGeneralType lhsType ) {
    // The left-hand type may be assigned only once; any later call throws even if it passes the
    // same type or null.
    if( _lhsType != null ) {
      throw new IllegalStateException( "lhsType is already set" );
    }
    _lhsType = lhsType;
  }

  /**
   * Replaces value of this fact.
   * 
   * @param replacements
   *          Container for all modifications.
   * @param oldValue
   *          Old value
   * @param newValue
   *          New value
   * @param context
   *          Context
   * @return true if oldValue was replaced with newValue
   */
  @Override
  public final boolean replaceValue( Modifications replacements,
                                     UnknownValue oldValue,
                                     Value newValue,
                                     ISimulationContext context )
  {
    // The subclass replacer gets the first try; the inherited replacement runs only when it
    // reports that nothing was replaced, because || short-circuits.
    return getReplacer( replacements, context ).replace( oldValue, newValue ) || super.replaceValue( replacements,
                                                                                                     oldValue,
                                                                                                     newValue,
                                                                                                     context );
  }

  /**
   * Each call builds a fresh replacer bound to the given modifications and context.
   */
  protected abstract FactValueReplacer getReplacer( Modifications replacements, ISimulationContext context );

  /**
   * Equality and hash are the inherited ones, so the left-hand type plays no part in them.
   */
  @Override
  public boolean equals( Object obj ) {
    return super.equals( obj );
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
