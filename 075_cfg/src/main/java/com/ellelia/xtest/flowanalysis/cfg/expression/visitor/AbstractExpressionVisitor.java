/*
 * Provides a default IExpressionVisitor that routes each concrete expression kind to a few broad
 * hooks, so a subclass overrides only the hooks it needs. Constants, values, temporaries,
 * this-references, access expressions and virtual variables go to visitISimpleExpression.
 * Operator, cast, type and allocation expressions go to visitOperatorExpression. Both method call
 * kinds go to visitIMethodCall, and value providers go to visitIValueProvider. Named variables go
 * first to visitISimpleExpression and then to visitINamedVariable. Every hook has an empty body,
 * so without overrides a visit does nothing. A subclass that overrides a specific visit method
 * bypasses the hook unless its override calls it.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.CharConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.ExtendingCastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;

/**
 * Declares no abstract methods and implements every method of IExpressionVisitor, so a subclass
 * compiles with no overrides at all.
 */
public abstract class AbstractExpressionVisitor implements IExpressionVisitor
  {

  /**
   * Overrides the interface's empty default, so virtual variables also reach the simple-expression
   * hook.
   */
  @Override
  public void visit( com.ellelia.xtest.flowanalysis.cfg.expression.value.VirtualVariable virtualVariable ) {
    visitISimpleExpression( virtualVariable );
  }

  /**
   * Access expressions, including array length, count as simple expressions here, not as operator
   * expressions.
   */
  @Override
  public void visit( ArrayElementAccess arrayElementAccess )
    {
    visitISimpleExpression( arrayElementAccess );
    }

  @Override
  public void visit( ArrayLengthAccess arrayLengthAccess )
    {
    visitISimpleExpression( arrayLengthAccess );
    }

  @Override
  public void visit( PointerDeref pointerDeref )
    {
    visitISimpleExpression( pointerDeref );
    }

  @Override
  public void visit( FieldAccess fieldAccess )
    {
    visitISimpleExpression( fieldAccess );
    }

  /**
   * Array initialization and allocation go to the operator hook, together with the casts,
   * instanceof, type, unary and binary operators below. They compile only because each is an
   * OperatorExpression.
   */
  @Override
  public void visit( ArrayInitExpression arrayInitExpression )
    {
    visitOperatorExpression( arrayInitExpression );
    }

  @Override
  public void visit( AllocationExpression allocationExpression )
    {
    visitOperatorExpression( allocationExpression );
    }

  @Override
  public void visit( ExtendingCastOperatorExpression extendingCastOperatorExpression )
    {
    visitOperatorExpression( extendingCastOperatorExpression );
    }

  @Override
  public void visit( CastOperatorExpression castOperatorExpression )
    {
    visitOperatorExpression( castOperatorExpression );
    }

  @Override
  public void visit( InstanceofOperatorExpression instanceofOperatorExpression )
    {
    visitOperatorExpression( instanceofOperatorExpression );
    }

  @Override
  public void visit( TypeOperatorExpression typeOperatorExpression )
    {
    visitOperatorExpression( typeOperatorExpression );
    }

  @Override
  public void visit( BinaryOperatorExpression binaryOperatorExpression )
    {
    visitOperatorExpression( binaryOperatorExpression );
    }

  @Override
  public void visit( UnaryOperatorExpression unaryOperatorExpression )
    {
    visitOperatorExpression( unaryOperatorExpression );
    }

  @Override
  public void visit( CharConstant charConstant )
    {
    visitISimpleExpression( charConstant );
    }

  @Override
  public void visit( IntegerConstant integerConstant )
    {
    visitISimpleExpression( integerConstant );
    }

  @Override
  public void visit( TemporaryVariable temporaryVariable )
    {
    visitISimpleExpression( temporaryVariable );
    }

  @Override
  public void visit( ThisReference thisReference )
    {
    // Named variables call the simple-expression hook and then the named-variable hook, once each.
    visitISimpleExpression( thisReference );
    visitINamedVariable( thisReference );
    }

  @Override
  public void visit( BooleanConstant booleanConstant )
    {
    visitISimpleExpression( booleanConstant );
    }

  @Override
  public void visit( StringConstant stringConstant )
    {
    visitISimpleExpression( stringConstant );
    }

  @Override
  public void visit( DecimalConstant decimalConstant )
    {
    visitISimpleExpression( decimalConstant );
    }

  /**
   * Null, unknown and unknown-typed values are routed exactly like the constants, so the
   * simple-expression hook cannot tell them apart by route alone.
   */
  @Override
  public void visit( NullReference nullReference )
    {
    visitISimpleExpression( nullReference );
    }

  @Override
  public void visit( UnknownTypedValue unknownTypedValue )
    {
    visitISimpleExpression( unknownTypedValue );
    }

  @Override
  public void visit( UnknownValue unknownValue )
    {
    visitISimpleExpression( unknownValue );
    }

  /**
   * MethodCall and ROMethodCall are merged into one hook that takes IMethodCall, so a subclass can
   * handle both with a single override.
   */
  @Override
  public void visit( MethodCall methodCall )
    {
    visitIMethodCall( methodCall );
    }

  @Override
  public void visit( ROMethodCall methodCall )
    {
    visitIMethodCall( methodCall );
    }

  /**
   * The three provider kinds are merged into one hook, so handling them separately requires
   * overriding these specific methods.
   */
  @Override
  public void visit( UnknownValueProvider unknownValueProvider )
    {
    visitIValueProvider( unknownValueProvider );
    }

  @Override
  public void visit( ArrayInitValueProvider arrayInitValueProvider )
    {
    visitIValueProvider( arrayInitValueProvider );
    }

  @Override
  public void visit( DefaultValueProvider defaultValueProvider )
    {
    visitIValueProvider( defaultValueProvider );
    }

  @Override
  public void visit( GlobalVariable globalVariable )
    {
    // Same two hooks as for this-references.
    visitISimpleExpression( globalVariable );
    visitINamedVariable( globalVariable );
    }

  /**
   * Local variables and parameters follow the same order: the simple-expression hook first, then
   * the named-variable hook. A subclass overriding both hooks is called once in each for every
   * such visit.
   */
  @Override
  public void visit( LocalVariable localVariable )
    {
    visitISimpleExpression( localVariable );
    visitINamedVariable( localVariable );
    }

  @Override
  public void visit( Parameter parameter )
    {
    visitISimpleExpression( parameter );
    visitINamedVariable( parameter );
    }

  /**
   * The static initialization guard is routed as a named variable, with the same two hooks in the
   * same order.
   */
  @Override
  public void visit( StaticVariableInitializationGuard staticVariableInitializationGuard )
    {
    visitISimpleExpression( staticVariableInitializationGuard );
    visitINamedVariable( staticVariableInitializationGuard );
    }

  /**
   * This hook and visitINamedVariable are part of the interface, so code holding only an
   * IExpressionVisitor can call them. The three hooks below exist only in this class.
   */
  @Override
  public void visitIValueProvider( IValueProvider valueProvider )
    {
    // nothing by default
    }

  @Override
  public void visitINamedVariable( INamedVariable namedVariable )
    {
    // nothing by default
    }

  /**
   * Receives every simple expression, including each named variable before that variable's
   * named-variable hook runs.
   */
  public void visitISimpleExpression( ISimpleExpression simpleExpression )
    {
    // nothing by default
    }

  /**
   * Receives both method call kinds through their shared IMethodCall type.
   */
  public void visitIMethodCall( IMethodCall methodCall )
    {
    // nothing by default
    }

  /**
   * Receives every operator-style expression, from casts and instanceof to allocation and array
   * initialization.
   */
  public void visitOperatorExpression( OperatorExpression operatorExpression )
    {
    // nothing by default
    }
  }
