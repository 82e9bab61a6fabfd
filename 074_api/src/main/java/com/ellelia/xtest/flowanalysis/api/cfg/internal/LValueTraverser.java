/*
 * Walks the lvalues that one control flow element on a path reads and writes, and hands each one
 * to a visitor. The right-hand side is walked first, from the element's accessed values. The
 * left-hand side follows, from the variables of the element's definition if it has one. An
 * injected guide decides for each side whether only parent lvalues or all lvalues are visited, so
 * callers choose the depth without changing the walk. The shared default instance always visits
 * all lvalues on both sides.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

/**
 * {@link ILValueTraverser} implementation that traverses lvalues used in cfg elements. It allows one to implement
 * custom traversing algorithms based on {@link ILValueTraverserGuide}.
 */
public final class LValueTraverser implements ILValueTraverser {

  /**
   * Consulted on every traversal: once per element for the right-hand side, and once per defined
   * variable for the left-hand side.
   */
  private final ILValueTraverserGuide _lValueTraverserGuide;

  /**
   * @param lValueTraverserGuide
   *          Controls how {@link LValueTraverser} traverses lvalues.
   */
  public LValueTraverser( ILValueTraverserGuide lValueTraverserGuide ) {
    _lValueTraverserGuide = lValueTraverserGuide;
  }

  /** @inheritDoc */
  @Override
  public final void traverse( IPathElement element, ILValueVisitor visitor ) {
    visitAccessedValues( element, visitor );
    // Definitions are visited after accessed values, so a visitor sees the reads of an element
    // before its writes; an element without a definition stops after its reads.
    IDefinition definition = UControlFlowElement.getDefinition( element );
    if( definition != null ) {
      visitDefinedVariable( definition, visitor );
    }
  }

  private void visitAccessedValues( IPathElement element, ILValueVisitor visitor ) {
    IControlFlowElement cfgElement = element.getCfgElement();
    ISimpleExpression[] aAccessedValues = cfgElement.getAccessedValues();
    // An element with no accessed values returns before the guide is asked anything.
    int length = aAccessedValues.length;
    if( length == 0 ) {
      return;
    }

    if( _lValueTraverserGuide.shouldVisitOnlyRhsParentLValues( element ) ) {
      for( int i = 0; i < length; i++ ) {
        aAccessedValues[ i ].visitParentLValues( visitor );
      }

      // The target object of a method call is visited as an extra lvalue only in parent-only mode,
      // and only when the target is itself an lvalue.
      if( cfgElement instanceof IMethodCall ) {
        IMethodCall methodCall = (IMethodCall)cfgElement;
        ITyped targetObject = methodCall.getTargetObject();
        if( targetObject instanceof ILValue ) {
          visitor.visit( (ILValue)targetObject );
        }
      }
    }
    else {
      for( int i = 0; i < length; i++ ) {
        aAccessedValues[ i ].visitAllLValues( visitor );
      }
    }
  }

  private void visitDefinedVariable( IDefinition definition, ILValueVisitor visitor ) {
    ILValue[] definedVariables = definition.getDefinedVariables();
    for( ILValue definedVariable : definedVariables ) {
      // The guide is asked again for each defined variable and gets no element, so its answer can
      // only depend on its own state.
      if( _lValueTraverserGuide.shouldVisitOnlyLhsParentLValues() ) {
        definedVariable.visitParentLValues( visitor );
      }
      else {
        definedVariable.visitAllLValues( visitor );
      }
    }
  }

  public interface ILValueTraverserGuide {
    boolean shouldVisitOnlyRhsParentLValues( IPathElement element );

    boolean shouldVisitOnlyLhsParentLValues();
  }

  /**
   * Shared traverser whose guide answers false for both sides, so it always walks all lvalues.
   */
  public static final ILValueTraverser DEFAULT_INSTANCE = new LValueTraverser( new ILValueTraverserGuide() {
    public boolean shouldVisitOnlyLhsParentLValues() {
      return false;
    }

    public boolean shouldVisitOnlyRhsParentLValues( IPathElement pathElement ) {
      return false;
    }
  } );
}
