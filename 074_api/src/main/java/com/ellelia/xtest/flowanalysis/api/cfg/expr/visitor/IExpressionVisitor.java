/*
 * Declares one visit overload per concrete expression kind of the control-flow graph, so an
 * expression's accept method can call visitor.visit(this) and Java picks the overload from the
 * static type, as UnknownValue.accept does. Two category hooks, visitIValueProvider and
 * visitINamedVariable, are also part of the contract, letting callers reach a visitor's provider
 * or named-variable handling without knowing the concrete type. ReturnValueFakeParameter and
 * VirtualVariable have empty default overloads, so implementations need only handle the rest;
 * AbstractExpressionVisitor supplies a body for every method.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor;

import com.ellelia.xtest.flowanalysis.api.cfg.building.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.building.DefaultValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.building.MethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.building.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.AllocationExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BooleanConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.CharConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.DecimalConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ExtendingCastOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.FieldAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.GlobalVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.INamedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IntegerConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.LocalVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NullReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Parameter;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ReturnValueFakeParameter;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.PointerDeref;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.StringConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnknownValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.VirtualVariable;

public interface IExpressionVisitor {
  /**
   * No overload takes a supertype such as Value, so callers holding only a general expression
   * reference must go through that expression's accept method.
   */
  public void visit(ArrayElementAccess e);
  
  public void visit(PointerDeref e);
  
  public void visit(FieldAccess e);

  public void visit(ArrayLengthAccess e);

  public void visit(ArrayInitExpression arrayInitExpression);

  public void visit(AllocationExpression allocationExpression);

  public void visit(ExtendingCastOperatorExpression extendingCastOperatorExpression);

  public void visit(CastOperatorExpression castOperatorExpression);

  public void visit(InstanceofOperatorExpression instanceofOperatorExpression);

  public void visit(TypeOperatorExpression typeOperatorExpression);

  public void visit(BinaryOperatorExpression binaryOperatorExpression);

  public void visit(UnaryOperatorExpression unaryOperatorExpression);

  public void visit(CharConstant charConstant);

  public void visit(IntegerConstant integerConstant);

  /**
   * UnknownValueProvider sits among the expression overloads but also falls under
   * visitIValueProvider in AbstractExpressionVisitor.
   */
  public void visit(UnknownValueProvider unknownValueProvider);

  public void visit( TemporaryVariable temporaryVariable );

  public void visit( ThisReference thisReference );

  public void visit( BooleanConstant booleanConstant );

  public void visit( StringConstant stringConstant );

  public void visit( DecimalConstant decimalConstant );

  public void visit( NullReference nullReference );

  public void visit( UnknownTypedValue unknownTypedValue );

  /**
   * UnknownValue and UnknownTypedValue have separate overloads, so a visitor can treat the two
   * differently.
   */
  public void visit( UnknownValue unknownValue );

  public void visit( ArrayInitValueProvider arrayValueProvider );

  public void visit( DefaultValueProvider defaultValueProvider );

  /**
   * MethodCall and ROMethodCall get separate overloads here, unlike the single visitIMethodCall
   * hook of AbstractExpressionVisitor.
   */
  public void visit( MethodCall methodCall );

  public void visit( ROMethodCall methodCall );

  public void visit( StaticVariableInitializationGuard guard );

  /**
   * A new expression type needs a new overload here; since only the last two overloads have
   * defaults, every direct implementation must then add it too, while AbstractExpressionVisitor
   * subclasses pick up whatever body is added there.
   */
  public void visit( GlobalVariable globalVariable );

  public void visit( LocalVariable localVariable );

  public void visit( Parameter parameter );

  /**
   * Category hook through which a visitor can be handed any IValueProvider;
   * AbstractExpressionVisitor routes all three concrete providers to it.
   */
  public void visitIValueProvider(IValueProvider instrValueProvider);

  /**
   * Category hook for named variables; AbstractExpressionVisitor calls it after
   * visitISimpleExpression for this, global, local, parameter and guard.
   */
  public void visitINamedVariable(INamedVariable variable);
  
  /**
   * The fake parameter that carries a returned value; visitors that do not care ignore it.
   */
  public default void visit( ReturnValueFakeParameter fakeParameter ) {
  }

  /**
   * Virtual variables of the deprecated Java rules; visitors that do not care ignore them.
   */
  public default void visit( VirtualVariable virtualVariable ) {
  }
}
