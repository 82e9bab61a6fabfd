package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg.CompactConstantVariable;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactConstantVariable;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects, for compact data, the global variables a graph uses and the constants it assigns to
 * global variables.
 */
public class CompactGlobalsBuilder {

  /**
   * Both sets keep insertion order and store each entry once.
   */
  private final Set<String> _usedGlobals = new LinkedHashSet<String>();
  private final Set<ICompactConstantVariable> _definedConstants = new LinkedHashSet<ICompactConstantVariable>();

  public Set<String> getUsedGlobalVariables() {
    return _usedGlobals;
  }

  public Set<ICompactConstantVariable> getDefinedConstVariables() {
    return _definedConstants;
  }

  /**
   * Records the global variables among the values the element accesses.
   */
  public void processAccessedValues( IControlFlowElement cfe ) {
    ISimpleExpression[] aValues = cfe.getAccessedValues();
    // A null array means the element accesses no values.
    if( aValues == null ) {
      return;
    }
    for( ISimpleExpression value : aValues ) {
      if( value instanceof GlobalVariable ) {
        _usedGlobals.add( ( (GlobalVariable)value ).getUniqueKey() );
      }
    }
  }

  /**
   * Records the global variables passed to the call.
   */
  public void process( IMethodCall methodCall ) {
    ISimpleExpression[] aParameters = methodCall.getParameters();
    if( aParameters == null ) {
      return;
    }
    // Only parameters that are themselves global variables are recorded.
    for( ISimpleExpression parameter : aParameters ) {
      if( parameter instanceof GlobalVariable ) {
        _usedGlobals.add( ( (GlobalVariable)parameter ).getUniqueKey() );
      }
    }
  }

  /**
   * Records a constant assigned to a global variable.
   */
  public void process( ISimpleAssignment assignment ) {
    if( !( assignment.getDefinedVariable() instanceof GlobalVariable ) ) {
      return;
    }
    GlobalVariable variable = (GlobalVariable)assignment.getDefinedVariable();
    // The defined global counts as used even when the assigned value is not a constant.
    _usedGlobals.add( variable.getUniqueKey() );
    IExpression expression = assignment.getDefiningExpression();
    // Only constant right-hand sides are recorded. A later non-constant assignment does not remove
    // a constant recorded earlier.
    if( expression instanceof Constant ) {
      _definedConstants.add( new CompactConstantVariable( variable.getUniqueKey(), (Constant)expression ) );
    }
  }
}
