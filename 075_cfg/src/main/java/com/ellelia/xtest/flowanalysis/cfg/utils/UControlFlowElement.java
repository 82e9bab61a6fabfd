package com.ellelia.xtest.flowanalysis.cfg.utils;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;

import java.util.Collection;

/**
 * Control flow node methods.
 */
public final class UControlFlowElement {

  /**
   * Shared zero-length result handed out by toArray for empty input, so callers must not expect a
   * fresh array on each call.
   */
  public static final IControlFlowElement[] EMPTY = new IControlFlowElement[0];

  private UControlFlowElement() {
    // Utility class
  }

  /**
   * Returns definition element for the given element.
   */
  public static IDefinition getDefinition( IPathElement element ) {
    IControlFlowElement cfe = element.getCfgElement();
    if( cfe instanceof IDefinition ) {
      IDefinition definition = (IDefinition)cfe;
      // A definition that defines no variables counts as no definition, so callers see null in
      // both cases.
      return definition.getDefinedVariables().length == 0 ? null : definition;
    }
    return null;
  }

  /**
   * Returns true if control flow element is a terminal element.
   */
  public static boolean isMethodTerminal( IControlFlowElement element ) {
    // Membership is decided by UArrays.contains over the graph's terminals, so an element from
    // another graph is never reported as terminal.
    return UArrays.contains( element.getCfg().getTerminals(), element );
  }

  /**
   * Returns true if control flow element is a leader element of its control flow graph.
   */
  public static boolean isMethodLeader( IControlFlowElement element ) {
    return element.equals( element.getCfg().getLeader() );
  }

  /**
   * Returns true if this element is a CFG leader that either has a source location or belongs
   * to a top level statement graph.
   */
  public static boolean isInterestingMethodLeader( IControlFlowElement element ) {
    // Leaders without a source location are still accepted when their graph is a top level
    // statement graph.
    return isMethodLeader( element ) &&
           (element.getSourceLocation() != null || UCfgFlags.isTopLevelStatement( element.getCfg()));
  }

  /**
   * Checks if all previous flow elements are valid - listed as possible next elements of this
   * flow element.
   */
  public static boolean arePreviousFlowElementsOk( IControlFlowElement cfe ) {
    // Consistency check for back links: every predecessor must list this element among its
    // possible successors, and the first mismatch returns false.
    IControlFlowElement[] aPreviousCfes = cfe.getPreviousFlowElements();
    for( IControlFlowElement previousCfe : aPreviousCfes ) {
      IControlFlowElement[] aNextCfes = previousCfe.getPossibleNextFlowElements();
      if( !UArrays.contains( aNextCfes, cfe ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if all next flow elements are valid - they must have this flow element on the list
   * of their previous elements.
   */
  public static boolean areNextFlowElementsOk( IControlFlowElement cfe ) {
    // Mirror of arePreviousFlowElementsOk: every successor must list this element as a
    // predecessor, so running both checks covers both directions of each edge.
    IControlFlowElement[] nextCfes = cfe.getPossibleNextFlowElements();
    for( IControlFlowElement nextCfe : nextCfes ) {
      IControlFlowElement[] aPreviousCfes = nextCfe.getPreviousFlowElements();
      if( !UArrays.contains( aPreviousCfes, cfe ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if the element is a leader of a case clause block in the switch statement.
   */
  public static boolean isCaseClauseLeader( ISwitchStatement switchStatement, IControlFlowElement cfe ) {
    SwitchCase[] aCases = switchStatement.getCases();
    for( SwitchCase aCase : aCases ) {
      // Compared by identity, not equals, so only the exact element stored in a case counts as its
      // leader.
      if( aCase.getFlowElement() == cfe ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if element's flags contain the specified flag.
   */
  public static boolean checkFlag( IControlFlowElement element, long flag ) {
    // True if any bit of flag is set, so a mask of several flags passes when only one of them
    // matches.
    return (element.getFlags() & flag) != 0;
  }

  /**
   * Returns an array filled with elements from the collection.
   */
  public static IControlFlowElement[] toArray( Collection<? extends IControlFlowElement> collection ) {
    int size = collection.size();
    // An empty collection yields the shared EMPTY array instead of a new one.
    return size == 0 ? EMPTY : collection.toArray( new IControlFlowElement[size] );
  }

  /**
   * Returns a formal parameter type that uses the function declaration at <code>paramNumber</code> 
   * position.
   */
  public static IModelGeneralType getFormalParameterType( IMethodCall methodCall, int paramNumber ) {
    // Determine the type of the parameter from the declaration.
    IModelMethod targetMethod = methodCall.getTargetMethod();
    // Index paramNumber is taken as zero based into both the declared types and the actual
    // parameters.
    IModelGeneralType[] aParameterTypes = targetMethod.getParameterGeneralTypes();
    // Check the case when variable arguments are used.
    if( UFlags.isVarargs( targetMethod.getFlags() ) && aParameterTypes.length <= paramNumber ) {
      // Variable arguments case - the type is taken from the actual parameter.
      ISimpleExpression parameter = methodCall.getParameters()[paramNumber];
      // Past the last declared slot of a varargs method, no declared type exists for the index, so
      // the actual argument is cast to ITyped for its type.
      return ((ITyped)parameter).getType();
    }
    else {
      return aParameterTypes[paramNumber];
    }
  }

  public static IIfStatement getLoopIfStatement( IControlFlowElement element ) {
    IIfStatement ifStatement = getIfStatement( element );
    // Null when the element does not lead to an if-statement or the if-statement lacks the loop
    // flag.
    return ifStatement != null && isLoopIfStatement( ifStatement ) ? ifStatement : null;
  }

  public static boolean isLoopIfStatement( IIfStatement ifStatement ) {
    return checkFlag( ifStatement, UCfeFlags.LOOP_BRANCH );
  }

  /**
   * Checks if the current method call is a constructor called to instantiate the temporary
   * variable, that this method was called on.
   * @param methodCall
   *          the checked method call
   *
   * @return true if the method is a constructor and the target object is a temporary variable
   *         without source location
   */
  public static boolean isTmpVarAllocationViaConstructor( IMethodCall methodCall ) {
    ITyped targetObject = methodCall.getTargetObject();
    // All three conditions must hold; a temporary with a source location or a non-constructor call
    // gives false.
    return targetObject instanceof TemporaryVariable &&
           ( (TemporaryVariable)targetObject ).getSourceLocation() == null &&
           methodCall.getTargetMethod().isConstructor();
  }

  /**
   * Returns parameters object types for given method call.
   *
   * @param methodCall method call.
   * @return parameters object types for given method call.
   */
  public static IModelGeneralType[] getMethodParametersTypes( IMethodCall methodCall ) {
    ISimpleExpression[] parameters = methodCall.getParameters();
    IModelGeneralType[] parametersTypes = new IModelGeneralType[parameters.length];
    for( int i = 0; i < parameters.length; i++ ) {
      // Arguments that carry their own type take precedence; the declared parameter type at the
      // same index is used only for untyped ones.
      if( parameters[i] instanceof ITyped ) {
        parametersTypes[i] = ((ITyped)parameters[i]).getType();
      }
      else {
        parametersTypes[i] = methodCall.getTargetMethod().getParameterGeneralTypes()[i];
      }
    }
    return parametersTypes;
  }

  /**
   * Iterates forward from the given element and returns the first source location found,
   * or null if no element has a source location.
   */
  public static SourceLocation findSourceLocationForward( IControlFlowElement cfe ) {
    // Sequential forward walk starting at cfe itself, so cfe's own location is returned if it has
    // one.
    FlowGraphIterator it = SequentialFlowGraphIterator.forwardIterator( cfe );
    while( it.hasNext() ) {
      IControlFlowElement current = it.next();
      if( current.getSourceLocation() != null ) {
        return current.getSourceLocation();
      }
    }
    return null;
  }

  /**
   * Checks if a statement indicated by preceding flow element is inside of a loop block.
   * @param element
   *          The preceding element of the statement for which loop inclusion is checked.
   */
  public static boolean isInsideLoop( IControlFlowElement element ) {
    return isInsideLoop( element.getFlags() );
  }

  /**
   * Checks if a statement indicated by the preceding flow element flags is inside of a loop block.
   * @param loopFlags
   *          The preceding element flags of the statement for which loop inclusion is checked.
   * @see #isInsideLoop(IControlFlowElement)
   */
  public static boolean isInsideLoop( long loopFlags ) {
    // Any one of the bits in this mask is enough to mark the statement as inside a loop.
    return (loopFlags & UCfeFlags.INSIDE_LOOP_FLAGS) != 0;
  }

  /**
   * Checks if the statement as if-statement is a part of Do-while loop.
   */
  public static boolean isDoWhile( IIfStatement ifStatement ) {
    return UCfeFlags.testFlag( ifStatement, UCfeFlags.LOOP_POST_CONDITION );
  }

  /**
   * Checks if the element is field default definition.
   */
  public static boolean isFieldDefaultDefinition( IControlFlowElement element ) {
    if( UCfeFlags.testFlag( element, UCfeFlags.DECLARATION ) &&
        UCfeFlags.testFlag( element, UCfeFlags.DEFAULT_DEFINITION ) ) {
      // The cast assumes that elements carrying both flags always implement IDefinition.
      ILValue[] definedValues = ((IDefinition)element).getDefinedVariables();
      if( definedValues.length == 0 ) {
        return false;
      }
      // Only the first defined value is examined, and it must be a field access or a global
      // variable.
      ILValue value = definedValues[0];
      return value instanceof FieldAccess || value instanceof GlobalVariable;
    }
    return false;
  }

  /**
   * Returns the scope of the nearest enclosing scope block of the element. If the element is not
   * inside any scope block, <code>null</code> is returned.
   * @param cfgElement
   *          CFG element.
   */
  public static VariableVisibilityScope getElementScope( IControlFlowElement cfgElement ) {
    // Walks outward through containing blocks and stops at the first scope block, so the innermost
    // scope wins.
    IExceptionBlock block = cfgElement.getContainingBlock();
    while( block != null ) {
      if( block instanceof IScopeBlock ) {
        return ((IScopeBlock)block).getScope();
      }
      block = block.getContainingBlock();
    }
    return null;
  }

  /**
   * Checks if two elements have the same or enclosing scopes.
   */
  public static boolean hasSameOrEnclosedScope( IControlFlowElement element1,
                                                IControlFlowElement element2 ) {
    VariableVisibilityScope element1Scope = getElementScope( element1 );
    VariableVisibilityScope element2Scope = getElementScope( element2 );

    // Asymmetric: element1's scope must equal or enclose element2's, and an element1 outside any
    // scope block always gives false.
    return element1Scope != null &&
           (element1Scope.equals( element2Scope ) || isParentOf( element1Scope, element2Scope ));
  }

  /**
   * Returns a control flow element id. If <code>cfe</code> is <code>null</code>, -1 is returned.
   */
  public static int getCfeId( IControlFlowElement cfe ) {

    if( cfe == null ) {
      return -1;
    }
    // Index within the element's own graph, so ids from different graphs are not comparable.
    return cfe.getCfg().getCfeIndex( cfe );
  }

  private static boolean isParentOf( VariableVisibilityScope parent, VariableVisibilityScope child ) {
    if( child == null || parent == null ) {
      return false;
    }
    // Starts one level up, so a scope is never counted as its own parent; equality is checked
    // separately by the caller.
    do {
      child = child.getEnclosingScope();
      if( child == null ) {
        return false;
      }
    } while( !parent.equals( child ) );
    return true;
  }

  private static IIfStatement getIfStatement( IControlFlowElement cfe ) {
    if( cfe instanceof IIfStatement ) {
      return (IIfStatement)cfe;
    }
    else if( cfe instanceof ISimpleFlowElement && checkFlag( cfe, UCfeFlags.LOOP_CONDITION ) ) {
      // Simple elements carrying the loop condition flag are skipped by recursion along the next
      // element until an if-statement or another element is reached.
      return getIfStatement( ((ISimpleFlowElement)cfe).getNextFlowElement() );
    }
    return null;
  }

  /**
   * Returns the lvalue parameters of the call that the descriptor marks as affected (directly or
   * through a dereference), followed by the target object when it is an lvalue and the
   * descriptor marks "this" as affected. Never returns null.
   */
  public static Collection<ILValue> getLValueParametersAndTargetObjectFromMethodDescriptor(
      IMethodCall methodCall, com.ellelia.xtest.language.api.models.IMethodDescriptor descriptor ) {
    java.util.List<ILValue> result = new java.util.ArrayList<ILValue>();
    if( methodCall == null || descriptor == null ) {
      return result;
    }
    ISimpleExpression[] aParameters = methodCall.getParameters();
    for( int i = 0; i < aParameters.length; i++ ) {
      if( aParameters[ i ] instanceof ILValue && isAffected( descriptor.getParameterDescriptor( i ) ) ) {
        result.add( (ILValue)aParameters[ i ] );
      }
    }
    ITyped targetObject = methodCall.getTargetObject();
    if( targetObject instanceof ILValue && isAffected( descriptor.getThisValueDescriptor() ) ) {
      result.add( (ILValue)targetObject );
    }
    return result;
  }

  private static boolean isAffected( com.ellelia.xtest.language.api.models.IMethodDescriptor.LValueDescriptor descriptor ) {
    return descriptor != null && descriptor.areAnyAffected();
  }
}
