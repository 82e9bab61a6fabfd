/*
 * Checks C++ string buffer accesses against the known buffer size, on top of the buffer overflow
 * enforcer. The enforcer reads one boolean option from the model and creates a detector that
 * shares the rule state. The detector's violateIfNeeded runs its checks in order. It first drops
 * accesses to buffers holding a terminated string constant, unless the option is on. It then
 * reports an index of exactly zero where the buffer cannot take zero. Otherwise it compares an
 * adjusted array interval with the index interval. Report text comes from descriptor patterns: 2
 * for the zero case, 0 or 1 from constructMessage.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.backward.array.BufferOverflowRuleEnforcer;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;
import java.math.BigInteger;

public
class 
NewCppSizeStringRuleEnforcer 
extends 
NewBufferOverflowRuleEnforcer
{
  /**
   * Model key of the option that, when true, keeps reporting accesses that would otherwise be
   * skipped as uses of a terminated string constant.
   */
  public static final String REPORT_ON_SAFE_USAGES = "reportOnSafeUsagesOfZeroTerminatedString";
  
  /**
   * Set once in the constructor and read by the inner detector, which is non-static so it can
   * reach this field.
   */
  private boolean _isReportOnSafeUsagesOfZeroTerminatedStringEnabled;
  
  public 
  NewCppSizeStringRuleEnforcer( 
  		InputStream isPointerSizeModel
  		, InputStream isStringSizeModel
  		, ParameterizableMap model
  		, IRuleDescriptor descriptor )
  {
    super(isPointerSizeModel, isStringSizeModel, model, descriptor);
    // A missing option yields null and so false; only an explicit true turns reporting of such
    // accesses on.
    _isReportOnSafeUsagesOfZeroTerminatedStringEnabled = 
      null != model.getBooleanValue( REPORT_ON_SAFE_USAGES ) ? model.getBooleanValue( REPORT_ON_SAFE_USAGES ).booleanValue() : false;
  }

  @Override
  protected 
  ViolationDetector 
  createViolationDetector( 
  		SimulationBasedRuleEnforcer.RuleState ruleState )
  {
    return new NewCppSizeStringViolationDetector( ruleState );
  }

  private
  class 
  NewCppSizeStringViolationDetector
  extends
  NewBufferOverflowViolationDetector
  {
    protected 
    NewCppSizeStringViolationDetector( 
    		SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      super(ruleState);
    }
    
    /**
     * Renders the array and index expressions and derives the buffer length and byte size from the
     * array bounds. It picks message pattern 0 or 1 by comparing that length with the index's
     * upper bound.
     */
    private
    String
    constructMessage( 
    		ILValue array
    		, ISimpleExpression index
    		, long pointerSize
    		, ArrayOverflowRuleEnforcer.Interval arrayInterval
    		, ArrayOverflowRuleEnforcer.Interval indexInterval
    		, boolean isArrayIndexOutOfBounds
    		, IModelGeneralType bufferElementType
    		, String sMethodName )
    {
      String sArrayExpression = _expressionDumper.getPresentationForExpression( getPath(), array );
      String sIndexExpression = _expressionDumper.getPresentationForExpression( getPath(), index );
      String sIndexMessage = getStringIndexInterval( arrayInterval, indexInterval, index );
      
      // Both bounds are cast to IntegerConstant, so the interval passed in must have constant
      // bounds; violateIfNeeded checks isFullyDetermined before calling.
      int arrayMin = ArrayOverflowRuleEnforcer.getInt((IntegerConstant)arrayInterval._lowIndex );
      int arrayMax = ArrayOverflowRuleEnforcer.getInt((IntegerConstant)arrayInterval._highIndex );
      
      String sArrayLengthMessage;
      String sArraySizeMessage;
      // An inverted interval means an empty buffer, shown as length and size 0.
      if (arrayMax < arrayMin)
      {
        sArrayLengthMessage = "0";
        sArraySizeMessage = "0";
      }
      else if (arrayMin != 0)
      {
        // A non-zero low bound is shown as a range: bounds 2 and 5 with pointer size 4 give
        // "2...5" and size (5-2+1)*4 = 16.
        sArrayLengthMessage = String.valueOf(arrayMin) + "..." + String.valueOf(arrayMax);
        sArraySizeMessage = String.valueOf((arrayMax - arrayMin + 1) * pointerSize);
      }
      else
      {
        // Zero-based bounds give a plain length: high bound 9 with pointer size 8 gives "10" and
        // size 80.
        sArrayLengthMessage = String.valueOf(arrayMax + 1);
        sArraySizeMessage = String.valueOf((arrayMax + 1) * pointerSize);
      }
      
      int number = 0;
      
      Integer arrayLength = (arrayMax < arrayMin ? 0 : arrayMax - arrayMin + 1);
      if (!(indexInterval._highIndex instanceof UnknownValue))
      {
        // The upper bound is read back from its printed form, which must parse as an int.
        Integer indexMax = new Integer(_expressionDumper.getStringRepresentation(indexInterval._highIndex));
        // Pattern 1 when the buffer is at least as long as the highest index: length 10 with
        // highest index 10 gives 1, highest index 12 gives 0; an unknown bound leaves 0.
        number = (arrayLength.compareTo(indexMax) >= 0) ? 1 : 0;
      }
      
      // Arguments: {0} array text, {1} element type name, {2} length, {3} index message, {4} size,
      // {5} index text, {6} method name.
      return UFormat.format(
      		getDescriptor().getErrorMessagePatterns()[ number ]
      		, new Object[]{
      				sArrayExpression
      				, UModelGeneralType.getArrayElementType( array.getType() ).getName()
      				, sArrayLengthMessage
      				, sIndexMessage
      				, sArraySizeMessage
      				, sIndexExpression
      				, sMethodName
            } );
    }
    
    @Override
    protected
    void
    violateIfNeeded( 
    		BufferOverflowRuleEnforcer.BufferUsageDescriptor.SingleBufferDescriptor bufferDescriptor
        , MethodEntering funcEntering
        , ILValue arrayExpression
        , ArrayOverflowRuleEnforcer.Interval indexInterval
        , ISimpleExpression index
        , IMethodCall methodCall )
    {
      Region arrayRegion = USimulationStateReading.getRegion( getState().getSimulationState(), arrayExpression );
      if ( isSafeUsageOfZeroTerminatedStringAndShouldExclude( bufferDescriptor, arrayRegion ) ) {
    	  return;
      }
      
      // An index known to be exactly zero is decided here alone, with no interval comparison.
      if (indexInterval.equals( ArrayOverflowRuleEnforcer.Interval.ZERO_ZERO ))
      {
        if (bufferDescriptor.isZeroNotPossible())
        {
          // Pattern 2 gets only the called method's name, as {6}; every other slot is null.
          violateAndContinueFlow(
              UFormat.format( getDescriptor().getErrorMessagePatterns()[2]
                  , new Object[]{
                      null
                      , null
                      , null
                      , null
                      , null
                      , null
                      , funcEntering.getTargetMethod().getName() } )
                  , index
                  , 1
                  , null );
        }
        return;
      }
      
      long pointerSize = getPointerSizeShallowForMultidimensionalArray( arrayExpression );
      
      ArrayOverflowRuleEnforcer.Interval arrayInterval = getArrayInterval( arrayExpression, true ).getFirst();
      // The overflow test uses this interval, adjusted by the element's component size and the
      // pointer size, while the raw interval feeds the message.
      ArrayOverflowRuleEnforcer.Interval updatedArrayInterval =
          getUpdatedArrayInterval( arrayInterval, UModelGeneralType.getArrayComponentSize( bufferDescriptor.getBufferElementType(methodCall)),
              pointerSize );
      
      // constructMessage casts the raw bounds to constants, so an interval that is not fully
      // determined produces no report.
      if (!arrayInterval.isFullyDetermined())
      {
        return;
      }
      // Both tests must pass; the second receives the adjusted interval with UNKNOWN as its other
      // interval.
      if (shouldViolate( updatedArrayInterval, indexInterval, false, false )
          && isViolationNeeded( funcEntering, arrayExpression, index, updatedArrayInterval, ArrayOverflowRuleEnforcer.Interval.UNKNOWN, false ))
      {
        violateAndContinueFlow(
            constructMessage( arrayExpression, index, pointerSize, arrayInterval, indexInterval, false,
                bufferDescriptor.getBufferElementType(methodCall), 
                funcEntering.getTargetMethod().getName()),
            index,
            1,
            null );
      }
    }
    
    /**
     * Returns true only while the option is off and the descriptor allows exclusion. The region's
     * value must then be a string constant with a terminator index other than -1, or the region it
     * references must pass the same test, followed recursively.
     */
    private boolean
    isSafeUsageOfZeroTerminatedStringAndShouldExclude( 
    		BufferOverflowRuleEnforcer.BufferUsageDescriptor.SingleBufferDescriptor bufferDescriptor
    		, Region region ) 
    {
    	PathSimulationState simulationState = getState().getSimulationState();
    	
  		if ( !_isReportOnSafeUsagesOfZeroTerminatedStringEnabled && bufferDescriptor.canBeExcluded() ) 
  		{
  			Value value = USimulationStateReading.getRegionValue( simulationState, region );
  			if ( value instanceof StringConstant ) {
  				StringConstant str = (StringConstant) value;
  				
  				// An empty string constant in an array region is not excluded, and its reference
  				// target is not checked.
  				if ( region instanceof ArrayRegion && str.getLength() == 0 ) {
  					return false;
  				}
  				else {
  					// ignore usages like "ABCDEF" [i]
  					BigInteger terminatorIndex = UStringsSimulation.getTerminatorIndex( (String) str.getValueObject() );
  					// -1 from getTerminatorIndex means no terminator, so this value does not
  					// exclude the access.
  					if ( terminatorIndex.intValue() != -1 ) {
  						return true;
  					}
  				}
  			}

  			// check the referenced region
  			Region referenceTarget = USimulationStateReading.getReferenceTarget( simulationState, region );
  			if ( referenceTarget != null && isSafeUsageOfZeroTerminatedStringAndShouldExclude( bufferDescriptor, referenceTarget ) )
  			{
  				return true;
  			}
  		}
  		
  		return false;
    }
  }
}
