/*
 * Simulates calls of the form a = f(b, x, y, c) that write c elements of source y into destination
 * b from begin index x, reading the four operands at positions 0 to 3. process first tries the
 * cheap outcomes: a zero count, a zero begin index where source and result can be equated, or two
 * constant strings that fold into one constant. If none applies, processArrayElements writes the
 * destination's array elements and an n-ary fact ties the result to all four operands. Apart from
 * the zero-size null-destination case, every path ends in createSimulator, which chooses the value
 * the call returns.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ValueCopyingSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.IModelProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Symbolic executor for functions of the type a = f(b, x, y, c) that behave like
 * replacement of elements between arrays. 
 *
 */
public final class ReplacementProcessor implements IModelProcessor {
  /**
   * The constructor is private, so the INSTANCE field is the only instance and the processor keeps
   * no per-call state.
   */
  private ReplacementProcessor() {
  }

  /**
   * The cases are tried in a fixed order, and the first one that can decide the result returns
   * early. Only the fall-through path builds a formula fact and changes destination elements
   * through processArrayElements.
   */
  @Override
  public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context) {
    PathSimulationState simulationState = context.getSimulationState();
    IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();

    ScalarRegion destRegion = (ScalarRegion) descriptor.getOperandRegion(variables, 0 );
    Value destinationValue = USimulationState.getRegionValue( context, destRegion);
    Value count = descriptor.getOperandValue(3, variables, context);
    // A zero count with a zero destination, when the descriptor asks not to dereference a null
    // pointer for zero size, gives an unknown result. The destination region is never resolved as
    // an array, so nothing is written.
    if ( UConstant.isZero( count) && UConstant.isZero( destinationValue) && descriptor.shouldNotDereferenceNullPtrZeroSize()) { 
      return new NewValueAssignmentSimulator( simulationState.createUnknownValue(), RegionAssignmentInfo.getOrCreate(4L));
    }
    ArrayRegion destArrayRegion = USimulationState.getArrayReferenceTarget(context, destRegion);  

    Value dest = descriptor.getOperandValue(0, variables, context);
    // The simulation direction turns the destination value into the pair used below: index 0 is
    // the destination operand and index 1 is the call's result value.
    Value[] destAndResult =context.getDirection().calculateReplacementOperands( simulationState, destArrayRegion, dest);
    dest = destAndResult[0];
    Value result = destAndResult[1];
    
    Value beginIndex = descriptor.getOperandValue(1, variables, context);

    // With a zero count nothing is replaced, so only the return value is built and no facts are
    // recorded.
    if ( UConstant.isZero( count)) {
      return createSimulator( simulationState, destArrayRegion, variables);
    }
    
    Value source = descriptor.getOperandValue(2, variables, context);
    if(source instanceof IntegerConstant){
      // integer not handled here
    }else
    if ( UConstant.isZero( beginIndex)) {        
      // At begin index 0, when the source's element count as computed by UStringsSimulation equals
      // the count, the whole source is taken, so result and source are merged as equal.
      if( UStringsSimulation.getElementsCount( source, context).equals( count)) {
        USimulationStateMerging.setEquals(source, result, context);
        return createSimulator( simulationState, destArrayRegion, variables);
      }else{
        if ( source instanceof StringConstant && count instanceof IntegerConstant) {
          // A constant source with a constant count that differs from its element count is cut
          // with substring(0, count), and that shortened constant is equated with the result.
          source = ((StringConstant)source).substring( 0, ((IntegerConstant)count).getValue().intValue());
          USimulationStateMerging.setEquals(source, result, context);
          return createSimulator( simulationState, destArrayRegion, variables);
        }else if ( result instanceof StringConstant) {
          // When only the result is a known constant, the equality is asserted the other way
          // round, binding the source to that constant.
          USimulationStateMerging.setEquals(result, source, context);
          return createSimulator( simulationState, destArrayRegion, variables);
        }else{
          // all paths failed
          dest = null;
        }
      }
    }else if (source instanceof StringConstant && dest instanceof StringConstant) {
      // A nonzero begin index with two constant strings is folded into one concatenated constant.
      // A null opResult means the fold was not possible, and the generic path runs instead.
      // A constant begin index inside the destination text cuts the text there.
      StringConstant destConstant = (StringConstant) dest;
      if ( beginIndex instanceof IntegerConstant) {
        int begin = ((IntegerConstant)beginIndex).getValue().intValue();
        // Only a begin strictly inside the destination text cuts it. With a terminator index of 6,
        // begin 2 keeps substring(0, 2), while begin 0 or begin 6 leaves the constant whole before
        // concatenation.
        if ( begin > 0 && begin < UStringsSimulation.getTerminatorIndex( destConstant.getStringValue()).intValue()) {
          destConstant = destConstant.substring( 0, begin);
        }
      }
      Value opResult = UStringsSimulation.processConcatenation( destConstant, (StringConstant) source, count);
      if( opResult != null) {
        // strcat( a, b, a)
        simulationState.setValue( destArrayRegion, opResult);
        return createSimulator( simulationState, destArrayRegion, variables);
      }
    }
    if (!( result instanceof UnknownValue)) {  // stops backward reasoning, it needs to remember result fact somehow
      result = simulationState.createUnknownValue(); 
      Logger.INSTANCE.warn( "Backward reasoning is not supported yet");
    }
    
    // The source operand's region decides whether destination elements are set to one value or
    // copied element by element.
    ScalarRegion sourceReference = (ScalarRegion) descriptor.getOperandRegion( variables, 2);
    processArrayElements( context, destArrayRegion, sourceReference, count, source);
    
    NAryExpression multiExpression = 
      new NAryExpression( new SimulationModelFunction( descriptor), 
          dest, beginIndex, source, count); 
    // The cast relies on the step above, which replaces any result that is not an UnknownValue, so
    // the fact's left side is always a fresh or existing unknown.
    Formula fact = simulationState.createNAryExpressionFact( (UnknownValue) result, multiExpression);
    ISimulationListener listener = context.getListener();
    // Listeners receive the pre-notification before the notification itself, both keyed on the
    // destination array region.
    listener.preFormulaFactFound( destArrayRegion, fact);
    listener.formulaFactFound( destArrayRegion, fact);
    return createSimulator( simulationState, destArrayRegion, variables);
  }

  /**
   * A source that is neither array, pointer nor by-reference, or whose reference value is a
   * constant, is written as a single value into the destination elements. Otherwise the source's
   * elements are copied one by one.
   */
  private void processArrayElements(ISimulationContext context, ArrayRegion destRegion, ScalarRegion sourceReference, Value count, Value source) {
    // in case of array, when source is of varying size, it is not possible to set number of elements to be replaced
    // they are all replaced with a new one
    if (!UModelGeneralType.isArrayOrPointerOrByRef( sourceReference.getType())) {
      setArrayElements(context, destRegion, sourceReference, count, source);
      return;
    }

    SimulationState simulationState = context.getSimulationState();
    if ( simulationState.getValue( sourceReference) instanceof Constant) {
      setArrayElements(context, destRegion, sourceReference, count, source);
      return;
    }

    replaceArrayElements( context, destRegion, sourceReference);
  }

  /**
   * Copies each source element that holds a value into the destination element at the same key,
   * then hands the source's value provider to the destination. If the source reference has no
   * array target, the method returns at once and the destination stays unchanged.
   */
  private static void replaceArrayElements( ISimulationContext context, ArrayRegion destRegion, ScalarRegion sourceReference) {
    ArrayRegion sourceRegion = USimulationState.getArrayReferenceTarget( context, sourceReference);
    if (sourceRegion == null) {
      return;
    }

    SimulationState simulationState = context.getSimulationState();
    for( Entry< Value, Region> entry: sourceRegion.getSubRegionsEntrySet()) {
      Region sourceElement = entry.getValue();

      // Elements with no value are skipped, so the matching destination elements keep what they
      // held before.
      if( simulationState.getValue( sourceElement) != null) {
        IAssignmentSimulator simulator = new ValueCopyingSimulator( sourceElement);
        Region destElement = simulationState.getArrayElementRegion(context, destRegion, entry.getKey());
        simulator.simulate( context, destElement, context.getDirection());
      }
    }

    destRegion.setValueProvider( sourceRegion.getValueProvider());
  }

  /**
   * Assigns the source reference's current value to the chosen destination elements. For a
   * constant count on a one-dimensional array, only existing elements with an integer index below
   * the count are chosen; for any other count or shape, all sub-regions are.
   */
  private static void setArrayElements( ISimulationContext context, ArrayRegion destRegion, ScalarRegion sourceReference, Value count, Value source) {
    SimulationState simulationState = context.getSimulationState();
    Value referenceValue = simulationState.getValue(sourceReference);
    IAssignmentSimulator simulator = new NewValueAssignmentSimulator(referenceValue,
        RegionAssignmentInfo.getOrCreate(4L));

    // assigning value in destRegion - better to assign "true" array elements
    Set<Region> regionsToSimulate = new HashSet<Region>();

    boolean isMultidimensionalArray = destRegion.getLengthsCount() != 1;
    if (count instanceof IntegerConstant && !isMultidimensionalArray) {
      BigInteger numberOfArrayElementsToBeSet = ((IntegerConstant) count).getValue();
      // searching for elements that should be set
      Set<Entry<Value, Region>> subRegions = destRegion.getSubRegionsEntrySet();
      for (Entry<Value, Region> subRegion : subRegions) {
        // With count 3, elements at indexes 0, 1 and 2 are set, while index 3 and any element
        // keyed by a non-integer value are left alone.
        if (subRegion.getKey() instanceof IntegerConstant &&
            ((IntegerConstant) subRegion.getKey()).getValue().compareTo(numberOfArrayElementsToBeSet) < 0) {
          regionsToSimulate.add(subRegion.getValue());
        }
      }

      // An integer source also records values for indexes that have no sub-region yet, by
      // rebuilding the array's init value provider. Values and indexes from an existing
      // ArrayInitValueProvider are carried into new collections, so the old provider's collections
      // are never changed here.
      if(source instanceof IntegerConstant){
        // setting some new zero subregions. It is done by extending FakeValueProvider even it it should not
        // if it is applicable in any way
        Map<Integer, ISimpleExpression> newValues = new HashMap<Integer, ISimpleExpression>();
        List<Integer> newSetIndexes = new ArrayList<Integer>();
        IValueProvider oldValueProvider = destRegion.getValueProvider(); // may be null
        if(oldValueProvider instanceof ArrayInitValueProvider){
          newValues = new HashMap<Integer, ISimpleExpression>(((ArrayInitValueProvider)oldValueProvider).getSetValues());
          newSetIndexes = new ArrayList<Integer>(((ArrayInitValueProvider)oldValueProvider).getSetIndexes());
        }
        // because memset might set the whole array no extending ArrayInitValueProvider would be a bad idea
        // might cause an OutOfMemoryError, setting only parameter number of elements
        BigInteger maxNumberOfNewArraySubregions = BigInteger.valueOf(FAGlobalProperties.INSTANCE.getMaximumNumberOfArrayElementsInFakeValueProvider());
        // The number of recorded indexes is capped by the configured maximum. A count of 1000 with
        // a maximum of 100 records only indexes 0 to 99.
        BigInteger limit = numberOfArrayElementsToBeSet.min(maxNumberOfNewArraySubregions);

        for (int index = 0 ; index < limit.intValue() ; index++){
          // The contains check keeps each index once, even when the old provider already listed
          // it.
          if(!newSetIndexes.contains(index)){
            newSetIndexes.add(index);
          }
          newValues.put(index, source);
        }
        ArrayInitValueProvider newValueProvider = new ArrayInitValueProvider(newValues, newSetIndexes, 
            false, -1, destRegion.getGeneralType().getInitialComponentType());
        destRegion.setValueProvider(newValueProvider);
      }
    } else {
      // if all sub regions should be set (symbolic count or multidimensional array)
      regionsToSimulate.addAll(destRegion.getSubRegions());
    }

    for (Region subRegion : regionsToSimulate) {
      simulator.simulate(context, subRegion, context.getDirection());
    }
  }

  /**
   * The call's value is a reference to the destination array, except for methods whose name
   * contains "snprintf", which get a fresh unknown value instead.
   */
  private static NewValueAssignmentSimulator createSimulator( AbstractSimulationState simulationState, ArrayRegion stringRegion, IMethodVariables variables) {
    if( variables.getMethod().getName().indexOf("snprintf") != -1) {
      return new NewValueAssignmentSimulator( simulationState.createUnknownValue(), RegionAssignmentInfo.getOrCreate(4L));
    }
    return new NewValueAssignmentSimulator( simulationState.createReference( stringRegion), RegionAssignmentInfo.getOrCreate(4L));
  }

  /**
   * The shared instance of this class.
   */
  public final static IModelProcessor INSTANCE = new ReplacementProcessor();  
}
