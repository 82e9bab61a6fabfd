/*
 * Declares the double-dispatch contract for expressions. Each expression's accept method calls
 * visit with itself, and overload resolution on its static type selects the method for that kind,
 * as the accept methods of NullReference, UnknownValue and UnknownTypedValue show. There is one
 * visit overload per concrete expression kind, plus two category hooks for value providers and
 * named variables that implementations can call from the specific overloads. VirtualVariable is
 * the only kind with a default, an empty body, so implementers may ignore it. Every other method
 * must be implemented, and AbstractExpressionVisitor implements them all.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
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
 * Adding an abstract overload here requires a matching method in every non-abstract
 * implementation. Subclasses of AbstractExpressionVisitor pick up whatever routing it gives the
 * new kind.
 */
public interface IExpressionVisitor
  {

  void visit( ArrayElementAccess arrayElementAccess );

  void visit( PointerDeref pointerDeref );

  void visit( FieldAccess fieldAccess );

  void visit( ArrayLengthAccess arrayLengthAccess );

  void visit( ArrayInitExpression arrayInitExpression );

  void visit( AllocationExpression allocationExpression );

  void visit( ExtendingCastOperatorExpression extendingCastOperatorExpression );

  void visit( CastOperatorExpression castOperatorExpression );

  void visit( InstanceofOperatorExpression instanceofOperatorExpression );

  void visit( TypeOperatorExpression typeOperatorExpression );

  void visit( BinaryOperatorExpression binaryOperatorExpression );

  void visit( UnaryOperatorExpression unaryOperatorExpression );

  void visit( CharConstant charConstant );

  void visit( IntegerConstant integerConstant );

  void visit( UnknownValueProvider unknownValueProvider );

  void visit( TemporaryVariable temporaryVariable );

  void visit( ThisReference thisReference );

  void visit( BooleanConstant booleanConstant );

  void visit( StringConstant stringConstant );

  void visit( DecimalConstant decimalConstant );

  /**
   * NullReference.accept always passes the single shared instance, so implementations may compare
   * this argument by identity.
   */
  void visit( NullReference nullReference );

  void visit( UnknownTypedValue unknownTypedValue );

  /**
   * Each unknown value is distinct from every other, since its equalValue compares identity.
   */
  void visit( UnknownValue unknownValue );

  void visit( ArrayInitValueProvider arrayInitValueProvider );

  void visit( DefaultValueProvider defaultValueProvider );

  void visit( MethodCall methodCall );

  /**
   * MethodCall and ROMethodCall get separate overloads; AbstractExpressionVisitor maps both onto
   * one hook.
   */
  void visit( ROMethodCall roMethodCall );

  void visit( StaticVariableInitializationGuard staticVariableInitializationGuard );

  void visit( GlobalVariable globalVariable );

  void visit( LocalVariable localVariable );

  void visit( Parameter parameter );

  /**
   * Takes the interface type, so one override can cover all value providers when the specific
   * overloads forward to it, as AbstractExpressionVisitor's do.
   */
  void visitIValueProvider( IValueProvider valueProvider );

  /**
   * Named variables of every kind can be collected here when the specific overloads forward to
   * this hook.
   */
  void visitINamedVariable( INamedVariable namedVariable );

  /**
   * Virtual variables of the deprecated Java rules; visitors that do not care ignore them.
   */
  default void visit( com.ellelia.xtest.flowanalysis.cfg.expression.value.VirtualVariable virtualVariable ) {
  }
}
