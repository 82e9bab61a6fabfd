package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.BooleanConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.DecimalConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IntegerConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NullReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Represents the lack of any information with respect to expression value (states information does not
 * contain out-of-scope IRs so that they return this provider as well).
 */
public class DefaultValueProvider extends AbstractValueProvider {

  /**
   * Stateless singleton; readResolve keeps it a singleton after deserialization.
   */
  private static final long serialVersionUID = -8203697227048424127L;

  private DefaultValueProvider() {}

  @Override
  public String toString() {
    return "DefaultValueProvider"; //$NON-NLS-1$
  }

  @Override
  protected ISimpleExpression getValueInternal( IModelGeneralType type ) {
    // Order matters: booleans and floating point types are checked before the isPrimitive test, and
    // every primitive type that falls through gets integer zero.
    if ( UModelGeneralType.isBoolean(type) ) {
      return BooleanConstant.get(type, false);
    } else if ( UModelGeneralType.isFloatingPointType(type) ) {
      return DecimalConstant.get(type, BigDecimal.ZERO);
    } else if ( !type.isPrimitive() ) {
      return NullReference.INSTANCE;
    }
    return IntegerConstant.get(type, BigInteger.ZERO);
  }

  /**
   * Deserialization returns the shared INSTANCE, so identity comparisons with it keep working.
   */
  protected Object readResolve() {
    return INSTANCE;
  }

  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit(this);
  }

  @Override
  public void processExpression( ICfgProcessor writer ) {
    // Nothing to do
  }

  /**
   * A pre-instantiated and pre-initialized DefaultValueProvider instance.
   */
  public final static DefaultValueProvider INSTANCE = new DefaultValueProvider();
}
