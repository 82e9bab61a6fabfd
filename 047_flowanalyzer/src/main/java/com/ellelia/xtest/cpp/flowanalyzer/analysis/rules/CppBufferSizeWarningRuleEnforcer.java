/*
 * Extends the buffer-overflow enforcer to flag writes that can leave a buffer without a zero
 * terminator. After a base match, the usage matcher records a string constant when a call's second
 * argument is a temporary assigned just before the call. The checker reports a write only when the
 * index is one known constant, the recorded string fails the size test, and no later assignment
 * stores zero into the same array. The recorded constant lives in an enforcer field that the
 * matcher resets and the checker reads, so the checker sees whatever the latest match left.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.backward.array.AbstractOutOfBoundsChecker;
import com.ellelia.xtest.flowanalysis.rules.backward.array.BufferOverflowRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.backward.array.IBoundsCheckingRuleExtension;
import com.ellelia.xtest.flowanalysis.rules.backward.array.IUnknownValuesInterval;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

public abstract class CppBufferSizeWarningRuleEnforcer
  extends BufferOverflowRuleEnforcer
{
  protected CppBufferSizeWarningRuleEnforcer( InputStream bufferUsageModel,
                                              IBoundsCheckingRuleExtension strategy,
                                              ParameterizableMap extensionData )
  {
    super( bufferUsageModel, strategy, extensionData );
  }

  /**
   * Shared between the matcher, which writes it, and the checker, which reads it; null means no
   * string constant was found for the current call.
   */
  private StringConstant _stringConstant = null;

  @Override
  protected String getIndexDefinedMessage()
  {
    return Messages.BUFFER_WRITING_OVERFLOW_RULE_SOURCE_INDEX;
  }

  @Override
  protected String getArraySizeKnownMessage()
  {
    return Messages.BUFFER_OVERFLOW_RULE_SOURCE_ARRAY_SIZE;
  }

  @Override
  protected String getIndexTaintedMessage()
  {
    return Messages.BUFFER_WRITING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState( FlowPath startingPath,
                                                                   SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory )
  {
    return new CppBufferSizeWarnRuleState( startingPath, trackedSetFactory );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState ruleState )
  {
    return new CppBufferSizeWarnBufferUsageMatcher( ruleState );
  }

  class CppBufferSizeWarnRuleState
    extends BufferOverflowRuleEnforcer.BufferOverflowRuleState
  {
    CppBufferSizeWarnRuleState( FlowPath startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory )
    {
      super( startingPath, trackedSetFactory, true );
    }

    @Override
    protected AbstractOutOfBoundsChecker customizeChecker( AbstractOutOfBoundsChecker checker )
    {
      // Wraps the base checker so out-of-bounds decisions go through the tests below, with the
      // lower bound checked as well.
      return new CppBufferWarnValueChecker( checker, true );
    }

    class CppBufferWarnValueChecker
      extends BufferOverflowRuleEnforcer.ExcludedValueChecker
    {
      protected CppBufferWarnValueChecker( AbstractOutOfBoundsChecker originalChecker,
                                           boolean shouldCheckLowerBound )
      {
        super( originalChecker, shouldCheckLowerBound );
      }

      @Override
      public boolean isOutOfBounds( IUnknownValuesInterval bounds, ISimulationContext context )
      {
        // A write is reported only when the buffer's high bound is a constant equal to both ends
        // of the possible index interval, that is, one exact index; every other case returns false
        // here.
        IntegerInterval possibleValues = getPossibleIndexesInterval();
        BigInteger highBound = bounds.getHighBound().getConstant();
        if( (highBound != null)
            && (possibleValues != null)
            && highBound.equals( possibleValues.getHigh() ) && highBound.equals( possibleValues.getLow() ) ) {
          // The search for a later terminator starts at the control-flow element of the last
          // simulated path element.
          IPathElement lastElement = getPath().getLastPathElement();
          IControlFlowElement cfgElement = lastElement.getCfgElement();
          if( isConstantSmaller( highBound )
              || isBufferZeroTerminated( cfgElement, highBound, context ) ) {
            // the string fits or the buffer gets zero-terminated later
            return false;
          }
          return true;
        }
        return false;
      }

      /**
       * True when the assignment stores integral constant zero into an element of the array
       * expression this checker tracks, as in buf[i] = 0. Non-simple right-hand sides and targets
       * that are not array elements give false.
       */
      private boolean handleAssignment( ISimpleAssignment assignment, ISimulationContext context )
      {
        if( !(assignment.getDefiningExpression() instanceof ISimpleExpression) ) {
          return false;
        }
        ISimpleExpression expression = (ISimpleExpression)assignment.getDefiningExpression();
        BigInteger value = USimulationState.getConstantValueIfIntegral( expression, context );
        if( BigInteger.ZERO.equals( value ) && assignment.getDefinedVariable() instanceof ArrayElementAccess ) {
          ArrayElementAccess ae = (ArrayElementAccess)assignment.getDefinedVariable();
          if( getArrayExpression().equals( ae.getArray() ) ) {
            return true;
          }
        }
        return false;
      }

      /**
       * Breadth-first walk over every control-flow element reachable after the given one, level by
       * level, looking for a zero store as decided by handleAssignment. checkedElements lets each
       * successor be queued at most once, so cycles in the graph cannot keep the walk going.
       * Running out of elements without a match gives false.
       */
      private boolean isBufferZeroTerminated( IControlFlowElement cfgElement, BigInteger size,
                                              ISimulationContext context )
      {
        Set<IControlFlowElement> nextElements = new HashSet<IControlFlowElement>();
        Set<IControlFlowElement> checkedElements = new HashSet<IControlFlowElement>();
        IControlFlowElement[] aNextElements = cfgElement.getPossibleNextFlowElements();
        while( aNextElements.length > 0 ) {
          for( IControlFlowElement element : aNextElements ) {
            checkedElements.add( element );
            if( element instanceof ISimpleAssignment ) {
              if( handleAssignment( (ISimpleAssignment)element, context ) ) {
                return true;
              }
            }
            for( IControlFlowElement nextElement : element.getPossibleNextFlowElements() ) {
              if( checkedElements.add( nextElement ) ) {
                nextElements.add( nextElement );
              }
            }
          }
          // The gathered successors become the next level, and the set is cleared for reuse.
          aNextElements = nextElements.toArray( new IControlFlowElement[nextElements.size()] );
          nextElements.clear();
        }
        return false;
      }

      /**
       * True when the bound exceeds the string length minus 2. Example: a length of 6 gives a
       * threshold of 4, so a bound of 5 returns true and a bound of 4 returns false. With no
       * recorded string it returns false.
       */
      private boolean isConstantSmaller( BigInteger size )
      {
        if( _stringConstant == null )
          return false;

        int stringSize = _stringConstant.getLength();
        return ((size.compareTo( BigInteger.valueOf( stringSize - 2 ) )) > 0);
      }
    }
  }

  class CppBufferSizeWarnBufferUsageMatcher
    extends BufferOverflowRuleEnforcer.BufferUsageMatcher
  {
    protected CppBufferSizeWarnBufferUsageMatcher( SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      super( ruleState );
      // Clears any string left by an earlier matcher that shares the enclosing enforcer.
      _stringConstant = null;
    }

    @Override
    protected boolean checkSuspiciousPoint( IMethodCall methodCall,
                                            BufferOverflowRuleEnforcer.BufferUsageDescriptor.SingleBufferDescriptor descriptor )
    {
      // Only calls accepted by the base matcher record anything; a rejected call leaves the
      // previous constant in place.
      if( !super.checkSuspiciousPoint( methodCall, descriptor ) ) {
        return false;
      }
      _stringConstant = null;
      ISimpleExpression[] aParameters = methodCall.getParameters();

      // The second argument must be a temporary, and the call must have exactly one predecessor.
      // That predecessor must be a simple assignment defining the temporary, and its right side is
      // then read as a string constant.
      if( (aParameters.length > 1)
          && (aParameters[1] instanceof ILValue)
          && (aParameters[1] instanceof TemporaryVariable) ) {
        TemporaryVariable v = (TemporaryVariable)aParameters[1];
        IControlFlowElement[] prevElems = methodCall.getPreviousFlowElements();
        if( prevElems.length == 1 ) {
          if( prevElems[0] instanceof ISimpleAssignment ) {
            ISimpleAssignment assigment = (ISimpleAssignment)prevElems[0];
            if( v.equals( assigment.getDefinedVariable() ) ) {
              _stringConstant = USimulationState.getStringConstantValue( assigment.getDefiningExpression(),
                                                                         getSimulationContext() );
            }
          }
        }
      }
      return true;
    }
  }
}
