/*
 * Finds pointer-style null hazards for C-like code. The collector walks operator operands and
 * field-access parents, and it adds the array of each element access and the pointer of each
 * dereference, keeping only values that isNullable accepts. isNullable admits pointer-typed values
 * and array-typed parameters, then uses a second visitor to reject those that are a ThisReference,
 * an array-typed field access, or a dereference chain ending in one. Each collection call builds a
 * fresh collector, so returned lists are never shared between calls.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider.npe;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of condition provider for null pointer exception (NPE) which can create
 * conditions in form {@code expr1 != null, expr2 != null, ...} like when
 * {@code expr1, expr1->field2}. In other words it creates conditions which makes
 * sure some expressions can be successfully accesible.
 *
 */
public class CtestNullComparisonConditionCreator extends BaseNullComparisonConditionCreator {

  //=========================================================
  // constructors
  //=========================================================
  public CtestNullComparisonConditionCreator( Argument nullReferenceArgument, IPreconditionSettings settings ) {
    super( nullReferenceArgument, settings );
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
    // Passing this lets the collector call isNullable through the creator, so the override below
    // decides what is kept.
    NullSensitiveVariableCollector collector = new NullSensitiveVariableCollector( this );
    expression.accept( collector );
    return collector._nullSensitiveVariables;
  }

  @Override
  public boolean isNullable( ILValue value ) {
    IModelGeneralType type = value.getType();

    // Only pointers, or arrays that are method parameters, go on to the visitor; for example an
    // int* local qualifies, while an int[] local or a plain int returns false without being
    // visited.
    if( type.isPointer() ||
       (type.isArray() &&
        value instanceof Parameter ) ) {
      // The visitor starts out null-sensitive and only clears the flag for the cases it
      // recognises.
      NullSensitiveVisitor nullSensitiveVisitor = new NullSensitiveVisitor();
      value.accept( nullSensitiveVisitor );
      return nullSensitiveVisitor.isNullSensitive();
    }

    return false;
  }

  //=========================================================
  // Inner classes
  //=========================================================

  private static class NullSensitiveVariableCollector extends AbstractExpressionVisitor {

    private final BaseNullComparisonConditionCreator _creator;
    private final List<ILValue> _nullSensitiveVariables;

    private NullSensitiveVariableCollector( BaseNullComparisonConditionCreator creator ) {
      _nullSensitiveVariables = new ArrayList<ILValue>();
      _creator = creator;
    }

    private void addIfIsNullSensitive( ILValue value ) {
      if( _creator.isNullable( value ) ) {
        _nullSensitiveVariables.add( value );
      }
    }

    @Override
    public void visit( FieldAccess fieldAccess ) {
      // A field access adds nothing itself; only its parent is visited, so a dereference or array
      // access inside the parent is what gets collected.
      fieldAccess.getParent().accept( this );
    }

    @Override
    public void visitOperatorExpression( OperatorExpression expression ) {
      for( ISimpleExpression value : expression.getValues() ) {
        value.accept( this );
      }
    }

    @Override
    public void visit( ArrayElementAccess arrayElementAccess ) {
      // The array base is added without being visited further, so expressions nested inside the
      // array operand are not examined by this visit.
      addIfIsNullSensitive( arrayElementAccess.getArray() );
    }

    @Override
    public void visit( PointerDeref pointerDeref ) {
      // The pointer itself, not the dereferenced value, must be non-null; its own base is
      // visited first so that pointers it is reached through are collected too.
      pointerDeref.getPointer().accept( this );
      addIfIsNullSensitive( pointerDeref.getPointer() );
    }
  }

  private static class NullSensitiveVisitor extends AbstractExpressionVisitor {

    private boolean _bNullSensitive;

    private NullSensitiveVisitor() {
      _bNullSensitive = true;
    }

    public boolean isNullSensitive() {
      return _bNullSensitive;
    }

    @Override
    public void visit( FieldAccess fieldAccess ) {
      // Only array-typed field accesses are rejected; a field access of any other type leaves the
      // flag true, and its parent is not visited.
      IModelGeneralType type = fieldAccess.getType();
      if( type.isArray() ) {
        _bNullSensitive = false;
      }
    }

    @Override
    public void visit( ThisReference thisReference ) {
      _bNullSensitive = false;
    }

    @Override
    public void visit( PointerDeref pointerDeref ) {
      // Follows dereference chains down to their base, so a pointer reached through ThisReference
      // or an array-typed field is also rejected.
      pointerDeref.getPointer().accept( this );
    }
  }


}
