/*
 * Collects model attributes attached to a method, its parameters and its return into a
 * SimulationModelDescriptor. interpret on the method element picks the operator and flags.
 * interpret on parameters and the return fills operand slots, each recording its source and a
 * value accessor looked up by name. end assembles the descriptor if an operator was found and
 * otherwise returns no descriptors; clearState prepares the instance for the next method. Operator
 * and accessor names resolve through two static tables whose accessors are shared instances.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.models;

import com.ellelia.xtest.common.collections.RandomAccessList;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.SimulationModelDescriptor.IOperandValueAccessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.ModelOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.StringOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.models.IMethodElement.Method;
import com.ellelia.xtest.language.api.models.IMethodElement.Parameter;
import com.ellelia.xtest.language.api.models.IMethodElement.Return;
import com.ellelia.xtest.language.api.models.IMethodElement.This;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.interpreters.AbstractModelInterpreter;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimulationModelInterpreter extends AbstractModelInterpreter {

  /**
   * Maps the "operation" property to an operator. Names absent from the table resolve to null, and
   * end then produces no descriptor.
   */
  private static final Map<String, Operator> _OPERATORS = new HashMap<String, Operator>();
  static {
    _OPERATORS.put( "compare", StringOperator.COMPARE );
    _OPERATORS.put( "replace", StringOperator.REPLACE );
    _OPERATORS.put( "convert", StringOperator.CONVERT );
    _OPERATORS.put( "set", StringOperator.SET );
    _OPERATORS.put( "allocation", Operator.NEW );
    _OPERATORS.put( StringOperator.LENGTH.getPresentationId(), StringOperator.LENGTH );
    _OPERATORS.put( "equals", Operator.EQUALS );
    _OPERATORS.put( "reallocation", ModelOperator.REALLOCATION );

  }
  /**
   * Maps the "value" property of a pass-to-operation attribute to a reader. A missing property is
   * looked up under the empty key, which gives the plain value reader.
   */
  private static final Map<String, SimulationModelDescriptor.IOperandValueAccessor> _ACCESSORS =
    new HashMap<String, SimulationModelDescriptor.IOperandValueAccessor>();
  static {
    _ACCESSORS.put( "", new ValueAccessor() );
    _ACCESSORS.put( "string", new StringValueAccessor() );
    _ACCESSORS.put( "0", new ZeroProvider() );
    _ACCESSORS.put( StringOperator.LENGTH.getPresentationId(), new StringLengthAccessor() );
  }

  /**
   * Parallel lists indexed by operand slot: this one holds the source (a parameter index, or -1
   * for the return), and the next holds the accessor for the same slot.
   */
  private List<Integer> _operands = null;

  private List<IOperandValueAccessor> _accessors = null;
  private Operator _operator = null;
  private boolean _shouldAddTrailingNull = false;
  private boolean _shouldNotDereferenceNullPtrZeroSize = false;
  private boolean _thisValueIsAffected = false;
  private boolean _bConstructor = false;

  public SimulationModelInterpreter() {

    initOperands();
  }

  /**
   * Resets per-method state between models; note that the constructor flag is not reset here.
   */
  public void clearState() {

    _operator = null;
    _thisValueIsAffected = false;
    initOperands();
  }

  /**
   * Replaces both slot lists with fresh ones and clears the trailing-null and zero-size flags;
   * both the constructor and clearState rely on it.
   */
  private void initOperands() {

    _operands = new RandomAccessList();
    _accessors = new RandomAccessList();
    _shouldAddTrailingNull = false;
    _shouldNotDereferenceNullPtrZeroSize = false;
  }

  public boolean match( final Method method, final ModelAttribute attr ) {

    return true;
  }

  public void interpret( final Method method, final ModelAttribute attr ) throws ModelException {

    // An unrecognised or missing operation name leaves the operator null, which makes end return
    // no descriptor for this method.
    _operator = getOperator( attr.getProperty( "operation" ) );

    final String shouldAddTrailingNull = attr.getProperty( "shouldAddTrailingNull" );
    if( shouldAddTrailingNull != null ) {
      _shouldAddTrailingNull = Boolean.parseBoolean( shouldAddTrailingNull );
    }

    final String shouldNotDereferenceNullPtrZeroSize =
      attr.getProperty( "shouldNotDereferenceNullPtrZeroSize" );
    if( shouldNotDereferenceNullPtrZeroSize != null ) {
      _shouldNotDereferenceNullPtrZeroSize = Boolean.parseBoolean( shouldNotDereferenceNullPtrZeroSize );
    }

    final String sConstructor = attr.getProperty( "constructor" );
    if(  sConstructor != null ) {
      // Unlike the other flags, the constructor flag is assigned on every call, so a method
      // without the property resets it to false.
      _bConstructor = Boolean.valueOf( sConstructor );
    }else {
      _bConstructor = false;
    }
  }

  public boolean match( final Parameter paramElement, final ModelAttribute attr ) {

    return "pass-to-operation".equals( attr.getAttributeName() );
  }

  public void interpret( final Parameter paramElement, final ModelAttribute attr ) throws ModelException {

    // The "param" property is 1-based and names the operand slot; without it, the slot equals the
    // parameter's own index. For example, param="2" on the parameter at index 0 sets slot 1 to
    // source 0.
    final String sOperandIndex = attr.getProperty( "param" );

    int operandIndex;
    if( sOperandIndex != null ) {
      operandIndex = Integer.parseInt( sOperandIndex ) - 1; // index begins from 0
    }
    else {
      operandIndex = paramElement.getIndex();
    }
    // Each slot may be defined once per method. A second definition is reported through
    // throwRedefinitionException.
    if( _operands.get( operandIndex ) != null ) {
      throwRedefinitionException( paramElement, attr );
    }

    _operands.set( operandIndex, Integer.valueOf( paramElement.getIndex() ) );
    _accessors.set( operandIndex, getAccessor( attr.getProperty( "value" ) ) );
  }

  public boolean match( final Return returnElement, final ModelAttribute attr ) {

    return "pass-to-operation".equals( attr.getAttributeName() );
  }

  /**
   * match records that this is affected as a side effect, whatever attribute is being matched and
   * even when it returns false.
   */
  public boolean match( final This thisElement, final ModelAttribute attr ) {

    _thisValueIsAffected = true;
    return "pass-to-operation".equals( attr.getAttributeName() );
  }

  public void interpret( final Return returnElement, final ModelAttribute attr ) throws ModelException {

    final String sOperandIndex = attr.getProperty( "param" );

    // The return element has no fallback index, so "param" is required here. A missing value makes
    // Integer.parseInt throw NumberFormatException.
    final int operandIndex = Integer.parseInt( sOperandIndex ) - 1; // index begins from 0
    if( _operands.get( operandIndex ) != null ) {
      throwRedefinitionException( returnElement, attr );
    }

    // -1 marks the slot as fed by the returned region, matching the check in
    // SimulationModelDescriptor.
    _operands.set( operandIndex, Integer.valueOf( -1 ) );
    _accessors.set( operandIndex, getAccessor( attr.getProperty( "value" ) ) );
  }

  public IModelDescriptor[] end() throws ModelException {

    if( _operator != null ) {
      final int operandsCount = _operands.size();
      final int[] aOperands = new int[operandsCount];
      for( int i = 0; i < operandsCount; i++ ) {
        // Slots never defined keep the int default of 0 in the descriptor's array.
        if( _operands.get( i ) != null ) {
          aOperands[i] = _operands.get( i ).intValue();
        }
      }

      // One descriptor is built per method. The accessor list is converted in slot order, so it
      // lines up index for index with aOperands.
      return new IModelDescriptor[]{new SimulationModelDescriptor(
        _operator,
        aOperands,
        _accessors.toArray( new IOperandValueAccessor[_accessors.size()] ),
        _shouldAddTrailingNull,
        _shouldNotDereferenceNullPtrZeroSize,
        _thisValueIsAffected,
        _bConstructor )};
    }

    return IModelDescriptor.EMPTY;
  }

  //
  // Private
  //

  private static IOperandValueAccessor getAccessor( String sAccessorId ) {

    // A missing "value" property selects the default entry. An unknown id returns null from the
    // map.
    if( sAccessorId == null ) {
      sAccessorId = "";
    }

    return _ACCESSORS.get( sAccessorId );
  }

  private static Operator getOperator( final String sOpetation ) {

    return _OPERATORS.get( sOpetation );
  }

  private static class ValueAccessor implements IOperandValueAccessor {

    ValueAccessor() {
      // Empty
    }

    public Value getValue( final Region reference, final ISimulationContext context ) {

      return USimulationState.getRegionValue( context, reference );
    }
  }

  private static class StringValueAccessor implements IOperandValueAccessor {

    StringValueAccessor() {
      // Empty
    }

    /**
     * Reads the region's value. When the region is a scalar referencing an array, and that value
     * is neither a string constant nor a null reference, the string is rebuilt from the array's
     * contents with UStringsSimulation. Otherwise the raw value is returned.
     */
    public Value getValue( final Region reference, final ISimulationContext context ) {

      final Value value = USimulationStateReading.getRegionValue( context.getSimulationState(), reference );

      final ArrayRegion stringRegion = //
        (reference instanceof ScalarRegion)
          ? USimulationState.getArrayReferenceTarget( context, (ScalarRegion)reference )
          : null;
      if( stringRegion != null ) {
        if( !(value instanceof StringConstant) && !(value instanceof NullReference) ) {
          return UStringsSimulation.getStringValue( context.getSimulationState(), stringRegion );
        }
      }
      return value;
    }
  }

  private static class StringLengthAccessor implements IOperandValueAccessor {

    StringLengthAccessor() {
      // Empty
    }

    /**
     * Casts the reference to ScalarRegion and returns the element count UStringsSimulation
     * computes for the array it points to.
     */
    public Value getValue( final Region reference, final ISimulationContext context ) {

      final ArrayRegion stringRegion = //
        USimulationState.getArrayReferenceTarget( context, (ScalarRegion)reference );
      return UStringsSimulation.getElementsCount( stringRegion, context );
    }
  }

  private static class ZeroProvider implements IOperandValueAccessor {

    ZeroProvider() {
      // Empty
    }

    /**
     * Ignores the region and returns the constant zero in the context's language dialect.
     */
    public Value getValue( final Region reference, final ISimulationContext context ) {

      return UConstant.get( BigInteger.ZERO, context.getLanguageDialect() );
    }
  }
}
