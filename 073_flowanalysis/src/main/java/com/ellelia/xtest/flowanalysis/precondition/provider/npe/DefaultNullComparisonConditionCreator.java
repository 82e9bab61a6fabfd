/*
 * Finds Java-style null hazards. The collector adds the receiver of non-constructor method calls,
 * the array behind a length or element access and the parent of a field access, and it recurses
 * through operator operands and call parameters. isNullable rejects primitive types, values the
 * injected PreconditionRuleState reports as null-safe, global variables and this references;
 * everything else counts as nullable. Each collection call uses a fresh collector, and it calls
 * back into this creator's isNullable for every candidate.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider.npe;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of condition provider for null pointer exception (NPE) which can create
 * conditions in form {@code expr1 != null, expr2 != null, ...} like when
 * {@code expr1, expr1->field2}. In other words it creates conditions which makes
 * sure some expressions can be successfully accesible.
 *
 */
public class DefaultNullComparisonConditionCreator extends BaseNullComparisonConditionCreator {

  /**
   * Supplied by the caller and queried on every isNullable call, so the answer depends on what the
   * state holds at that moment.
   */
  private PreconditionRuleState _state;

  //=========================================================
  // constructors
  //=========================================================
  public DefaultNullComparisonConditionCreator( Argument nullReferenceArgument, IPreconditionSettings settings,
                                                PreconditionRuleState state ) {
    super( nullReferenceArgument, settings );
    _state = state;
  }

  //=========================================================
  // inherited
  //=========================================================
  /**
   * {@inheritDoc}
   * <p>
   * Condition kind is always set to ConditionKind.DEREFERENCE_NONNULL
   */
  @Override
  public List<ILValue> collectValuesCanCauseNullPointerException( IExpression expression ) {
    NullSensitiveVariableCollector collector = new NullSensitiveVariableCollector( this );
    expression.accept( collector );
    return collector._nullSensitiveVariables;
  }

  @Override
  public boolean isNullable( ILValue value ) {
    IModelGeneralType type = value.getType();

    // Primitive types can never hold null, so they are rejected before the rule state is
    // consulted.
    if( type.isPrimitive() || _state.isNullSafe( value ) ) {
      return false;
    }

    NullSensitiveVisitor nullSensitiveVisitor = new NullSensitiveVisitor();
    value.accept( nullSensitiveVisitor );
    return nullSensitiveVisitor.isNullSensitive();
  }

  //=========================================================
  // Helper classes
  //=========================================================

  private static class NullSensitiveVariableCollector extends AbstractExpressionVisitor {

    private final BaseNullComparisonConditionCreator _creator;
    private List<ILValue> _nullSensitiveVariables = new ArrayList<ILValue>();

    private NullSensitiveVariableCollector( BaseNullComparisonConditionCreator creator ) {
      _creator = creator;
    }

    private void addIfIsNullSensitive( ILValue value ) {
      if( _creator.isNullable( value ) ) {
        _nullSensitiveVariables.add( value );
      }
    }

    @Override
    public void visitIMethodCall( IMethodCall methodCall ) {
      IMethodCall.Descriptor descriptor = methodCall.getSourceDescriptor();
      ITyped targetObject = descriptor.getTargetObject();
      IModelMethod modelMethod = descriptor.getTargetMethod();

      // A receiver is added only when it is an lvalue and the call is not a constructor;
      // parameters are visited in either case.
      if( targetObject instanceof ILValue && (! modelMethod.isConstructor()) ) {
        addIfIsNullSensitive( (ILValue)targetObject );
      }

      // Parameters are visited, not added, so a parameter produces a condition only through the
      // accesses inside it; for example passing a.b as an argument collects a.
      for( ISimpleExpression parameter : descriptor.getParameters() ) {
        parameter.accept( this );
      }
    }

    @Override
    public void visitOperatorExpression( OperatorExpression expression ) {
      for( ISimpleExpression value : expression.getValues() ) {
        value.accept( this );
      }
    }

    @Override
    public void visit( ArrayLengthAccess arrayLengthAccess ) {
      // For an expression like a.length, the array a must be non-null.
      addIfIsNullSensitive( arrayLengthAccess.getArray() );
    }

    @Override
    public void visit( FieldAccess fieldAccess ) {
      // The parent is added without being visited, so bases nested deeper inside the parent are
      // not collected by this visit.
      addIfIsNullSensitive( fieldAccess.getParent() );
    }

    @Override
    public void visit( ArrayElementAccess arrayElementAccess ) {
      addIfIsNullSensitive( arrayElementAccess.getArray() );
    }
  }

  private static class NullSensitiveVisitor extends AbstractExpressionVisitor {

    /**
     * Starts true; only a GlobalVariable or a ThisReference clears it, so every other value
     * reaching the visitor is treated as nullable.
     */
    private boolean _bNullSensitive = true;

    public boolean isNullSensitive() {
      return _bNullSensitive;
    }

    @Override
    public void visit( GlobalVariable globalVariable ) {
      _bNullSensitive = false;
    }

    @Override
    public void visit( ThisReference thisReference ) {
      _bNullSensitive = false;
    }
  }


}
