/*
 * Feeds an ILValueVisitor the l-values of one path element: first those inside the values its
 * control flow element reads, then those of any variables it defines. A guide decides, separately
 * for the read side and the defined side, whether only parent l-values or all l-values are
 * visited.
 */
package com.ellelia.xtest.flowanalysis.cfg.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

public final class LValueTraverser implements ILValueTraverser {

  /**
   * The left-hand answer is asked once per defined variable, and the right-hand answer once per
   * path element that reads at least one value.
   */
  public interface ILValueTraverserGuide {

    boolean shouldVisitOnlyLhsParentLValues();
    boolean shouldVisitOnlyRhsParentLValues( IPathElement pathElement );
  }

  private final ILValueTraverserGuide _lValueTraverserGuide;

  public LValueTraverser( ILValueTraverserGuide lValueTraverserGuide ) {
    _lValueTraverserGuide = lValueTraverserGuide;
  }

  @Override
  public final void traverse( IPathElement pathElement, ILValueVisitor visitor ) {
    visitAccessedValues( pathElement, visitor );

    // Elements without a definition stop after the read side.
    IDefinition definition = UControlFlowElement.getDefinition( pathElement );
    if( definition != null ) {
      visitDefinedVariable( definition, visitor );
    }
  }

  private void visitAccessedValues( IPathElement pathElement, ILValueVisitor visitor ) {
    IControlFlowElement cfe = pathElement.getCfgElement();
    ISimpleExpression[] aAccessedValues = cfe.getAccessedValues();
    int iAccessedValuesCount = aAccessedValues.length;
    // When nothing is read, nothing is visited on the read side, not even a method call's target
    // object.
    if( iAccessedValuesCount == 0 ) {
      return;
    }

    if( _lValueTraverserGuide.shouldVisitOnlyRhsParentLValues( pathElement ) ) {
      for( int i = 0; i < iAccessedValuesCount; i++ ) {
        aAccessedValues[i].visitParentLValues( visitor );
      }
      // In parent-only mode, a method call's target object is also visited when it is itself an
      // l-value; in all-l-values mode it is not visited separately.
      if( cfe instanceof IMethodCall ) {
        IMethodCall mc = (IMethodCall)cfe;
        ITyped targetObject = mc.getTargetObject();
        if( targetObject instanceof ILValue ) {
          visitor.visit( (ILValue)targetObject );
        }
      }
    }
    else {
      for( int i = 0; i < iAccessedValuesCount; i++ ) {
        aAccessedValues[i].visitAllLValues( visitor );
      }
    }
  }

  private void visitDefinedVariable( IDefinition definition, ILValueVisitor visitor ) {
    ILValue[] aDefinedVariables = definition.getDefinedVariables();
    for( ILValue lValue : aDefinedVariables ) {
      if( _lValueTraverserGuide.shouldVisitOnlyLhsParentLValues() ) {
        lValue.visitParentLValues( visitor );
      }
      else {
        lValue.visitAllLValues( visitor );
      }
    }
  }


  /**
   * Shared traverser that visits all l-values on both sides for every path element.
   */
  public static final ILValueTraverser DEFAULT_INSTANCE = new LValueTraverser( new ILValueTraverserGuide() {

    @Override
    public boolean shouldVisitOnlyLhsParentLValues() {
      return false;
    }

    @Override
    public boolean shouldVisitOnlyRhsParentLValues( IPathElement pathElement ) {
      return false;
    }
  } );
}
