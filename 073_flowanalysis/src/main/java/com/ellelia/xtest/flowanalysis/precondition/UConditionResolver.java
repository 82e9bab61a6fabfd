/*
 * Derives the set of conditions under which a given flow path can execute. createPathData first
 * walks the path forward, counting method calls by target signature and collecting locally
 * declared variables. createConditions then walks the path backward, adding conditions from
 * branches, parameter bindings, returns and definitions, and folds each new sub-condition into
 * those already collected through evaluate. The PathData built at the start is passed to
 * ConditionFactory and UArgument during the backward walk, and UConditionReducer reduces the final
 * set.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathIterator;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class UConditionResolver {

  /**
   * Throws PreconditionException, for example when a callee parameter's index has no matching
   * argument at the call site.
   */
  public static Set<Condition> createConditions( FlowPath path ) throws PreconditionException {
    Set<Condition> result = new LinkedHashSet<Condition>();
    // Because the walk is backward, this holds the element that follows the current one in path
    // order, such as the scope start entered right after a call.
    IControlFlowElement previousCfgElement = null;
    PathData pathData = createPathData( path );
    for( IPathElement element : path.backward() ) {
      IControlFlowElement cfgElement = element.getCfgElement();
      // The first element visited is the end of the path and has no successor, so only the
      // definition step below applies to it.
      if( previousCfgElement != null ) {
        if( element instanceof MethodEntering ) {
          // Walking backward out of a callee discards the top of the call-argument stack, if the
          // stack has one.
          if( pathData._methodCallArgsStack.size() > 0 ) {
            pathData._methodCallArgsStack.pop();
          }
          if( previousCfgElement instanceof IScopeStart ) {
            IScopeStart scopeStart = (IScopeStart)previousCfgElement;
            MethodEntering methodEntering = (MethodEntering)element;
            IMethodCall methodCall = methodEntering.getMethodCall();
            ISimpleExpression[] aParameters = methodCall.getBinaryDescriptor().getParameters();
            IScopedVariable[] scopedVars = scopeStart.getScope().getMembers();
            // Binds each callee parameter to the call's argument at the same index. For example, a
            // parameter with index 1 in a call foo(a, b) yields the condition parameter == b,
            // which is then folded into the conditions already collected.
            for( IScopedVariable scopedVar : scopedVars ) {
              if( scopedVar instanceof IParameter ) {
                IParameter parameter = (IParameter)scopedVar;
                // For a call foo(a) and a parameter with index 1, the length is 1 and 1 <= 1, so
                // this throws.
                if( aParameters.length == 0 || aParameters.length <= parameter.getIndex() ) {
                  throw new PreconditionException("Cannot find parameter at index: " + parameter.getIndex());
                }
                IArgument left = UArgument.createArgument( parameter, pathData );
                IArgument right = UArgument.createArgument( aParameters[parameter.getIndex()], pathData );
                Condition subCondition = new Condition( left, right, BinaryOperator.EQUAL );
                evaluate( result, subCondition, element );
              }
            }
          }
          previousCfgElement = cfgElement;
        } else if( element instanceof IConditional ) {
          // The factory receives the successor element along with the conditional, and its
          // conditions are added directly, without going through evaluate.
          List<Condition> conditions = ConditionFactory.createConditions( (IConditional)element,
                                                                         previousCfgElement,
                                                                         pathData );
          result.addAll( conditions );
        } else if( cfgElement instanceof IReturnStatement ) {
          IReturnStatement returnStatement = (IReturnStatement)cfgElement;
          ICondition currentCondition = ConditionFactory.createSubCondition( returnStatement, pathData );
          evaluate( result, currentCondition, element );
        }
      }
      // Checked for every element, including the first, after the successor-dependent cases above.
      if( cfgElement instanceof ISingleDefinition ) {
        ISingleDefinition definition = (ISingleDefinition)cfgElement;
        if( !shouldSkipDefinition( definition, pathData ) ) {
          // The null-pointer protection conditions are added first, and then the definition itself
          // is folded into the collected conditions.
          List<Condition> nonNullConditions = ConditionFactory.createNullPointerExceptionProtectionConditions( definition,
                                                                                                               pathData );
          result.addAll( nonNullConditions );
          ICondition currentCondition = ConditionFactory.createSubCondition( definition, pathData );
          evaluate( result, currentCondition, element );
        }
      }
      previousCfgElement = cfgElement;
    }
    result = UConditionReducer.reduce( result );
    return result;
  }

  /**
   * Skips definitions that have no defined variable, as in x = foo(), and copies from a variable
   * that createPathData recorded as a local declaration. For example, b = a is skipped when a was
   * declared as new Foo() on the path, while b = p for a parameter p is kept.
   */
  private static boolean shouldSkipDefinition( ISingleDefinition singleDefinition, PathData pathData ) {
    ILValue definedVariable = singleDefinition.getDefinedVariable();
    if( definedVariable == null ) { // case x=foo()
      return true;
    }
    IExpression expression = singleDefinition.getDefiningExpression();
    if( expression instanceof ILValue ) { // case x=y
      if( pathData.isLocalVariable( (ILValue)expression ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Handles each collected condition in turn. An incomplete sub-condition marks the condition
   * incorrect when the condition involves a value the element reads. Otherwise, when the
   * sub-condition's first argument appears in the condition, its arguments are re-evaluated with
   * an ArgumentEvaluator built from the sub-condition. The loop runs over a copy of the set.
   */
  private static void evaluate( Set<Condition> results, ICondition currentCondition, IPathElement element )
                                                                                                           throws PreconditionException {
    for( Condition condition : new ArrayList<Condition>( results ) ) {
      if( currentCondition.equals( ICondition.NOT_COMPLETED ) && areConnected( condition, element ) ) {
        condition.setIsCorrect( false );
        continue;
      }
      IArgument subConditionFirstArg =
                                     currentCondition instanceof Condition ? ((Condition)currentCondition).getFirstArgument() : null;
      if( subConditionFirstArg != null && condition.contain( subConditionFirstArg ) ) {
        ArgumentEvaluator evaluator = new ArgumentEvaluator( (Condition)currentCondition );
        condition.evaluateArguments( evaluator );
      }
      condition = UConditionSimplifier.tryToSimplify( condition );
    }
  }

  /**
   * Uses List.contains, so matching relies on the equals method of the lvalues.
   */
  private static boolean areConnected( Condition condition, IPathElement element ) {
    List<ILValue> relatedValues = condition.getRelatedLValues();
    for( ISimpleExpression accessedValue : element.getCfgElement().getAccessedValues() ) {
      if( relatedValues.contains( accessedValue ) ) {
        return true;
      }
    }
    return false;
  }

  private static PathData createPathData( FlowPath flowPath ) {
    PathData result = new PathData();
    IFlowPathIterator iterator = flowPath.iterator();
    while( iterator.hasNext() ) {
      IPathElement element = iterator.next();
      // MethodExit elements are skipped entirely, so each call is counted only once, at its call
      // element.
      if( element instanceof MethodExit ) {
        continue;
      }
      IControlFlowElement cfgElement = element.getCfgElement();
      if( cfgElement instanceof IMethodCall ) {
        result.addMethodCall( (IMethodCall)cfgElement );
      }
      if( element instanceof ISimpleAssignment ) {
        ISimpleAssignment assignment = (ISimpleAssignment)element;
        ILValue definedVariable = assignment.getDefinedVariable();
        if( definedVariable == null ) { // case x=foo()
          continue;
        }
        // flag 0x80 marks a declaration
        boolean bIsDeclaration = (assignment.getFlags() & 0x80) == 0x80;
        if( !bIsDeclaration ) {
          continue;
        }
        IExpression expression = assignment.getDefiningExpression();
        // A declaration is recorded only when it allocates a new object or copies a local that is
        // already recorded. For example, Foo a = new Foo(); Foo b = a; records a and then b, while
        // Foo c = param; records nothing.
        if( expression instanceof AllocationExpression ) {
        } else if( result._localDeclaration.contains( expression ) ) {
        } else {
          continue;
        }
        result._localDeclaration.add( definedVariable );
      }
    }
    return result;
  }

  /**
   * Per-path data used during the backward walk: call counts keyed by target method signature, the
   * recorded local declarations in path order, and a stack of method-call arguments.
   */
  public static class PathData {
    private Map<String,Integer>      _methodCalls           = new LinkedHashMap<String,Integer>();

    private List<ILValue>            _localDeclaration      = new ArrayList<ILValue>();

    private Stack<MethodCallArgument> _methodCallArgsStack = new Stack<MethodCallArgument>();

    public void addMethodCall( IMethodCall methodCall ) {
      String signature = methodCall.getBinaryDescriptor().getTargetMethod().getSignature();
      int count = 1;
      if( _methodCalls.containsKey( signature ) ) {
        count = _methodCalls.get( signature ) + 1;
      }
      _methodCalls.put( signature, count );
    }

    /**
     * For a signature that was never added, the map returns null, and unboxing that null to int
     * throws NullPointerException.
     */
    public int getMethodCallCount( IMethodCall methodCall ) {
      String signature = methodCall.getBinaryDescriptor().getTargetMethod().getSignature();
      return _methodCalls.get( signature );
    }

    /**
     * Overwrites the stored count for the call's target signature instead of incrementing it.
     */
    public void setMethodCalCount( IMethodCall methodCall, int count ) {
      String signature = methodCall.getBinaryDescriptor().getTargetMethod().getSignature();
      _methodCalls.put( signature, count );
    }

    public void push( MethodCallArgument methodCallArg ) {
      _methodCallArgsStack.push( methodCallArg );
    }

    /**
     * Returns null instead of throwing when the stack is empty.
     */
    public MethodCallArgument getCurrentMethodCall() {
      if( _methodCallArgsStack.size() == 0 ) {
        return null;
      }
      return _methodCallArgsStack.peek();
    }

    public boolean isLocalVariable( ILValue value ) {
      return _localDeclaration.contains( value );
    }
  }
}
