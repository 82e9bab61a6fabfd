/*
 * Supplies null checks for a reference-based model, comparing against a shared null-reference
 * argument. A collector visitor finds the objects an expression dereferences: the target object of
 * a method call, the array behind an element or length access, and the parent of a field access.
 * It also recurses into call parameters and operator operands. Each candidate then passes through
 * a second visitor that drops global variables and the this reference, and every other candidate
 * is kept.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider;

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
import com.ellelia.xtest.flowanalysis.precondition.IArgument;
import com.ellelia.xtest.flowanalysis.precondition.NullReferenceArgument;

import java.util.ArrayList;
import java.util.List;

public class DefaultNullComparisonConditionProvider extends BaseNullComparisonConditionProvider {
  
  @Override
  public IArgument getNullReferenceArgument(){
    // One shared instance stands for null in every condition this provider creates.
    return NullReferenceArgument.INSTANCE;
  }
  
  @Override
  public List<ILValue> collectValuesCanCauseNullPointerException(IExpression expression){
    NullSensitiveVariableCollector collector = new NullSensitiveVariableCollector();
    expression.accept(collector);
    return collector._nullSensitiveVariables;
  }

  private static class NullSensitiveVariableCollector extends AbstractExpressionVisitor{
    // Collected variables to make into preconditions.
    private List<ILValue> _nullSensitiveVariables = new ArrayList<ILValue>();

    public void visitIMethodCall( IMethodCall methodCall ){
      // collect variables for method call.
      IMethodCall.Descriptor descriptor = methodCall. getSourceDescriptor();
      // if method has target object check if it is null sensitive
      ITyped targetObject = descriptor.getTargetObject();
      
      // A null target, or a target that is not an lvalue, adds nothing.
      if (targetObject instanceof ILValue){
        addIfIsNullSensitive((ILValue)targetObject);
      }

      // visit the parameters passed to the called method
      for ( ISimpleExpression parameter : descriptor.getParameters() ) {
        // Parameters are walked rather than added directly, so "foo(a.b)" records a through the
        // field access rule.
        parameter.accept(this);
      }
    }
    
    private void addIfIsNullSensitive( ILValue value ) {
      NullSensitiveVisitor nullSensitiveVisitor = new NullSensitiveVisitor();
      value.accept(nullSensitiveVisitor);
      if (nullSensitiveVisitor.isNullSensitive()){
        _nullSensitiveVariables.add(value);
      }
    }

    public void visitOperatorExpression( OperatorExpression expression ){
      for(ISimpleExpression value : expression.getValues()){
        value.accept( this );
      }
    }
    
    public void visit(ArrayLengthAccess arrayLengthAccess) {
      // Reading the length dereferences the array, so the array is checked just as it is for an
      // element access.
      addIfIsNullSensitive(arrayLengthAccess.getArray());
    }
    
    public void visit(FieldAccess fieldAccess) {
      // Only the direct parent is recorded and it is not walked further, so "a.b.c" yields a.b but
      // not a.
      addIfIsNullSensitive(fieldAccess.getParent());
    }
    
    public void visit(ArrayElementAccess arrayElementAccess) {
      addIfIsNullSensitive(arrayElementAccess.getArray());
    }
  }
  
  private static class NullSensitiveVisitor extends AbstractExpressionVisitor {
    
    /**
     * Starts true, and only the two visits below clear it.
     */
    private boolean _bNullSensitive = true;
    
    public boolean isNullSensitive(){
      return _bNullSensitive;
    }
    
    public void visit( GlobalVariable globalVariable ) {
      _bNullSensitive = false;
    }
    
    
    
    public void visit( ThisReference thisReference ) {
      _bNullSensitive = false;
    }
    
    
  }
  
}
