/*
 * Supplies null checks for a C-like model in which null is the integer constant 0. A collector
 * visitor walks the expression through field accesses and operator operands, and at each array
 * element access or pointer dereference it takes the array or pointer as a candidate. A candidate
 * is kept only if it is pointer-typed or is an array-typed parameter. A second visitor then
 * rejects it when it is, or dereferences down to, the this reference or an array-typed field.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider;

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
import com.ellelia.xtest.flowanalysis.precondition.IArgument;
import com.ellelia.xtest.flowanalysis.precondition.IntegerConstantArgument;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.List;

public class CtestNullComparisonConditionProvider extends BaseNullComparisonConditionProvider {
  
  @Override
  public IArgument getNullReferenceArgument() {
    // Null is compared as the integer 0 rather than as a null object, so the conditions read like
    // "p != 0".
    return new IntegerConstantArgument(0);
  }
  
  
  @Override
  public List<ILValue> collectValuesCanCauseNullPointerException(IExpression expression) {
    NullSensitiveVariableCollector collector = new NullSensitiveVariableCollector();
    expression.accept( collector );
    // A fresh collector is created for each call, so results from separate expressions never mix.
    return collector._nullSensitiveVariables;
  }
  
  private static class NullSensitiveVariableCollector extends AbstractExpressionVisitor {
    // Collected variables to make into preconditions.
    private List<ILValue> _nullSensitiveVariables = new ArrayList<ILValue>();
    
    private void addIfIsNullSensitive( ILValue value ) {
      // only pointers and array parameters are considered
      if( value.getType().isPointer() 
          || (value.getType().isArray() && (value instanceof Parameter)) ) {
        NullSensitiveVisitor nullSensitiveVisitor = new NullSensitiveVisitor();
        value.accept( nullSensitiveVisitor );
        if( nullSensitiveVisitor.isNullSensitive() ) {
          _nullSensitiveVariables.add( value );
        }
      }
    }

    public void visit( FieldAccess fieldAccess ) {
      // Only the parent is walked; the accessed field itself is never a candidate, but a
      // dereference or element access inside the parent is.
      fieldAccess.getParent().accept(this);
    }
    
    public void visitOperatorExpression(OperatorExpression expression) {
      for (ISimpleExpression value : expression.getValues()) {
        value.accept(this);
      }
    }
    
    public void visit(ArrayElementAccess arrayElementAccess) {
      // Only the array base is checked; the index expression is not walked.
      addIfIsNullSensitive(arrayElementAccess.getArray());
    }
    
    public void visit( PointerDeref pointerDeref ) {
      addIfIsNullSensitive(pointerDeref.getPointer());
    }
  }

  private static class NullSensitiveVisitor extends AbstractExpressionVisitor {

    /**
     * Starts true, so anything the visits below do not reject counts as null sensitive.
     */
    private boolean _bNullSensitive = true;

    public boolean isNullSensitive() {
      return _bNullSensitive;
    }

    public void visit( FieldAccess fieldAccess ) {
      IModelGeneralType type = fieldAccess.getType();
      if( type.isArray() ) {
        _bNullSensitive = false;
      }
    }

    public void visit( ThisReference thisReference ) {
      _bNullSensitive = false;
    }
    
    public void visit( PointerDeref pointerDeref ) {
      // Recurses through nested dereferences, so "**pp" is judged by what pp finally is.
      pointerDeref.getPointer().accept(this);
    }
  }

}
