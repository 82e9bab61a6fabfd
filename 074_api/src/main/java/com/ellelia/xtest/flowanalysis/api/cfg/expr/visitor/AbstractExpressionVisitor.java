/*
 * Gives every IExpressionVisitor overload a default that funnels the concrete expression into one
 * of five coarse hooks: simple expressions, named variables, operator expressions, method calls
 * and value providers. Each hook is empty, so a subclass overrides only the categories it cares
 * about and gets no-op handling for the rest. Named variables reach two hooks,
 * visitISimpleExpression first and visitINamedVariable second, so a subclass overriding both sees
 * such a variable twice. A subclass can still override a single visit overload, which bypasses the
 * hook for that type unless it calls super.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor;

import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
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
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IntegerConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.LocalVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NullReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.OperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Parameter;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.PointerDeref;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.StringConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnknownValue;

public abstract class AbstractExpressionVisitor implements IExpressionVisitor {

  /**
   * Overrides the interface's empty default so a fake return-value parameter is treated like any
   * other simple expression here.
   */
  @Override
  public void visit( com.ellelia.xtest.flowanalysis.api.cfg.expr.ReturnValueFakeParameter fakeParameter ) {
    visitISimpleExpression( fakeParameter );
  }

  /**
   * Likewise replaces the interface's no-op default; virtual variables go only to
   * visitISimpleExpression, not to visitINamedVariable.
   */
  @Override
  public void visit( com.ellelia.xtest.flowanalysis.api.cfg.expr.VirtualVariable virtualVariable ) {
    visitISimpleExpression( virtualVariable );
  }

 
  ////////////////////////////////////////////////////////////////////////////
  // From interface IExpressionVisitor
  
  public void visit(ArrayElementAccess instrElementAccess) {
    // Array element, pointer, field and array-length accesses all count as simple expressions
    // here, not as operator expressions.
    visitISimpleExpression(instrElementAccess);
  }

  public void visit(PointerDeref instrIndirectAcces){
    visitISimpleExpression(instrIndirectAcces);
  }
  
  public void visit(FieldAccess instrFieldAccess){
    visitISimpleExpression(instrFieldAccess);
  }
  
  public void visit(ArrayLengthAccess instrArrayLengthAccess){
    visitISimpleExpression(instrArrayLengthAccess);
  }

	public void visit(ArrayInitExpression arrayInitExpression) {
		// Array initialisers, allocations, casts, instanceof and type tests, binary and unary
		// operators all reach visitOperatorExpression, so one override there covers all of them.
		visitOperatorExpression(arrayInitExpression);
	}

  public void visit(AllocationExpression allocationExpression) {
    // Allocation is classified as an operator expression, not as a simple expression or a method
    // call.
    visitOperatorExpression(allocationExpression);
  }

  public void visit(ExtendingCastOperatorExpression extendingCastOperatorExpression) {
    visitOperatorExpression(extendingCastOperatorExpression);
  }

  public void visit(CastOperatorExpression castOperatorExpression) {
    visitOperatorExpression(castOperatorExpression);
  }

  public void visit(InstanceofOperatorExpression instanceofOperatorExpression) {
    visitOperatorExpression(instanceofOperatorExpression);
  }

  public void visit(TypeOperatorExpression typeOperatorExpression) {
    visitOperatorExpression(typeOperatorExpression);
  }

  public void visit(BinaryOperatorExpression binaryOperatorExpression) {
    visitOperatorExpression(binaryOperatorExpression);
  }

  public void visit(UnaryOperatorExpression unaryOperatorExpression) {
    visitOperatorExpression(unaryOperatorExpression);
  }

  public void visit(CharConstant charConstant) {
    // Constants of every kind go only to visitISimpleExpression.
    visitISimpleExpression(charConstant);
  }
  
  public void visit(IntegerConstant integerConstant) {
    visitISimpleExpression(integerConstant);
  }

  public void visit(TemporaryVariable temporaryVariable){
    // TemporaryVariable goes only to the simple-expression hook, unlike the variable kinds below
    // that also reach visitINamedVariable.
    visitISimpleExpression(temporaryVariable);
  }

  /**
   * Named variables go to both hooks, visitISimpleExpression and then visitINamedVariable, once each.
   */
  public void visit(ThisReference thisReference) {
    visitISimpleExpression(thisReference);
    visitINamedVariable(thisReference);
  }

  public void visit(BooleanConstant booleanConstant) {
    visitISimpleExpression(booleanConstant);
  }

  public void visit(StringConstant stringConstant) {
    visitISimpleExpression(stringConstant);
  }

  public void visit(DecimalConstant decimalConstant) {
    visitISimpleExpression(decimalConstant);
  }

  public void visit(NullReference nullReference) {
    visitISimpleExpression(nullReference);
  }

  public void visit(UnknownTypedValue unknownTypedValue){
    // UnknownTypedValue and UnknownValue both arrive at the simple-expression hook, so a subclass
    // cannot tell them apart there without an instanceof check or an override of the specific
    // overload.
    visitISimpleExpression(unknownTypedValue);
  }
  
  public void visit(UnknownValue unknownValue){
    visitISimpleExpression(unknownValue);
  }

  public void visit(MethodCall methodCall){
    // MethodCall and ROMethodCall share visitIMethodCall, which takes the IMethodCall interface so
    // both forms are handled by one override.
    visitIMethodCall(methodCall);
  }

  public void visit(ROMethodCall methodCall){
    visitIMethodCall(methodCall);
  }

  public void visit(UnknownValueProvider unknownValueProvider) {
    // All three provider kinds funnel to visitIValueProvider, which is also declared on
    // IExpressionVisitor itself, so callers may invoke it directly.
    visitIValueProvider(unknownValueProvider);
  }

  public void visit(ArrayInitValueProvider arrayInitValueProvider) {
    visitIValueProvider(arrayInitValueProvider);
  }

  public void visit(DefaultValueProvider defaultValueProvider) {
    visitIValueProvider(defaultValueProvider);
  }

  /**
   * Same two hooks as for ThisReference.
   */
  public void visit(GlobalVariable globalVariable) {    
    // Because globals reach the named-variable hook, a subclass overriding only
    // visitINamedVariable still sees globals, locals, parameters, this and guards, but no
    // temporaries.
    visitISimpleExpression( globalVariable );
    visitINamedVariable( globalVariable );    
  }

  public void visit(LocalVariable localVariable) {
    visitISimpleExpression( localVariable );
    visitINamedVariable( localVariable );   
  }

  public void visit(Parameter parameter) {
    visitISimpleExpression( parameter );
    visitINamedVariable( parameter );  
  }
  
  public void visit(StaticVariableInitializationGuard guard) {
    // StaticVariableInitializationGuard is handled as a named variable as well, so
    // variable-oriented subclasses will see guards too.
    visitISimpleExpression( guard );
    visitINamedVariable( guard );  
  }


  /**
   * Visits a named variable. By default, this method does nothing,
   * subclasses should override it.
   */
  public void visitINamedVariable(INamedVariable variable) {}

  /**
   * Visits a simple expression. By default, this method does nothing,
   * subclasses should override it.
   */
  public void visitISimpleExpression(ISimpleExpression simpleExpression) {}
  
  /**
   * Visits a method call. By default, this method does nothing,
   * subclasses should override it.
   */
  public void visitIMethodCall(IMethodCall methodCall) {}

  /**
   * Visits an operator expression. By default, this method does nothing,
   * subclasses should override it.
   */
  public void visitOperatorExpression(OperatorExpression operatorExpression) {}

  /**
   * Visits an IValueProvider. By default, this method does nothing,
   * subclasses should override it.
   */
  public void visitIValueProvider(IValueProvider instrValueProvider) {}
}
