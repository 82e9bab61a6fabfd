package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reports accesses to arrays with indexes lying out of the array, found on all paths from the
 * method leader. The interval of the index is taken from its simulated value (a constant, or the
 * bounds the inequalities of the path give to an unknown value) and the interval of the array from
 * its length: the declared or allocated length of the array, or the number of bytes given to the
 * allocating function (pointer size model) divided by the size of the elements.
 */
public class ArrayOverflowRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Interval of integers whose bounds are values of the simulation: constants, or unknown values
   * when the bound is not known.
   */
  public static final class Interval implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Value _lowIndex;
    public final Value _highIndex;

    public Interval( Value lowIndex, Value highIndex ) {
      _lowIndex = lowIndex;
      _highIndex = highIndex;
    }

    /**
     * @return <code>true</code> when both bounds are constants
     */
    public boolean isFullyDetermined() {
      // Only integer constants count as known bounds.
      return _lowIndex instanceof IntegerConstant && _highIndex instanceof IntegerConstant;
    }

    @Override
    public boolean equals( Object obj ) {
      if( !( obj instanceof Interval ) ) {
        return false;
      }
      Interval other = (Interval)obj;
      return equalBounds( _lowIndex, other._lowIndex ) && equalBounds( _highIndex, other._highIndex );
    }

    /**
     * Constants are compared by numeric value, so two distinct constants holding the same number
     * match. Other values are compared with equals, and null matches only null.
     */
    private static boolean equalBounds( Value first, Value second ) {
      if( first instanceof IntegerConstant && second instanceof IntegerConstant ) {
        return ((IntegerConstant)first).getValue().equals( ((IntegerConstant)second).getValue() );
      }
      return first == null ? second == null : first.equals( second );
    }

    @Override
    public int hashCode() {
      // Non-constant bounds hash to 0. Equal intervals therefore always hash alike, as equals
      // needs.
      return ( _lowIndex instanceof IntegerConstant ? ((IntegerConstant)_lowIndex).getValue().hashCode() : 0 ) * 31
             + ( _highIndex instanceof IntegerConstant ? ((IntegerConstant)_highIndex).getValue().hashCode() : 0 );
    }

    @Override
    public String toString() {
      return "[" + _lowIndex + ", " + _highIndex + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** The interval holding 0 alone. */
    public static final Interval ZERO_ZERO = new Interval( constant( 0 ), constant( 0 ) );

    /** The interval nothing is known of. */
    public static final Interval UNKNOWN = new Interval( new UnknownValue(), new UnknownValue() );
  }

  /**
   * @return the value of the constant as an int (saturated to the int range)
   */
  public static int getInt( IntegerConstant constant ) {
    // Saturates rather than wrapping, e.g. 2^40 gives Integer.MAX_VALUE and -2^40 gives
    // Integer.MIN_VALUE.
    BigInteger value = constant.getValue();
    if( value.compareTo( BigInteger.valueOf( Integer.MAX_VALUE ) ) > 0 ) {
      return Integer.MAX_VALUE;
    }
    if( value.compareTo( BigInteger.valueOf( Integer.MIN_VALUE ) ) < 0 ) {
      return Integer.MIN_VALUE;
    }
    return value.intValue();
  }

  private static IntegerConstant constant( long lValue ) {
    return constant( BigInteger.valueOf( lValue ) );
  }

  private static IntegerConstant constant( BigInteger value ) {
    // Constants built here carry no type.
    return IntegerConstant.get( (IModelGeneralType)null, value );
  }

  /**
   * Matches the allocating functions: their "size" parameter gives the number of bytes the
   * returned pointer points to; <code>null</code> without a model.
   */
  private final MethodCallMatcher<ModelMethodDescriptor> _pointerSizeMatcher;

  /**
   * <code>true</code> when the accesses to array elements are not checked (only the subclasses'
   * own checks run).
   */
  private final boolean _bSkipArrayAccesses;

  /**
   * Array accesses already reported for the current suspicious point.
   */
  private final Set<Object> _reported = new HashSet<Object>();

  public ArrayOverflowRuleEnforcer( InputStream pointerSizeModel, ParameterizableMap parameters, IRuleDescriptor descriptor,
                                    boolean bSkipArrayAccesses ) {
    super( parameters, descriptor );
    _bSkipArrayAccesses = bSkipArrayAccesses;
    // Without a model no allocating function is ever matched, and the allocated sizes stay empty.
    if( pointerSizeModel != null ) {
      IModelersBuilder<ModelMethodDescriptor> builder =
        UModels.buildModel( new InputStream[] { pointerSizeModel },
                            new IModelInterpreter[] { new SimpleModelAspectInterpreter( ModelAspectId.ALLOCATED_PTR, "size" ) } ); //$NON-NLS-1$
      _pointerSizeMatcher = new MethodCallMatcher<ModelMethodDescriptor>( builder.getModeler( ModelAspectId.ALLOCATED_PTR ) );
    } else {
      _pointerSizeMatcher = null;
    }
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new ArrayOverflowViolationDetector( state );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new ArrayOverflowRuleState( startingPath, trackedSetFactory );
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    // Reported accesses are forgotten per suspicious point, so the same access can be reported
    // again for the next point.
    _reported.clear();
  }

  /**
   * State of the rule on a path: the number of bytes of the memory allocated by the modeled
   * allocating functions.
   */
  protected class ArrayOverflowRuleState extends RuleState {

    /**
     * Keyed by region identity, not by equals.
     */
    private Map<Region, Value> _allocatedBytes = new IdentityHashMap<Region, Value>();

    public ArrayOverflowRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      ArrayOverflowRuleState clone = (ArrayOverflowRuleState)super.deepClone( clones );
      // The copy maps each region to its clone when the region was cloned in this pass, otherwise
      // to the original region. The sizes are put in as they are.
      clone._allocatedBytes = new IdentityHashMap<Region, Value>();
      for( Map.Entry<Region, Value> entry : _allocatedBytes.entrySet() ) {
        Object region = clones.get( entry.getKey() );
        clone._allocatedBytes.put( region instanceof Region ? (Region)region : entry.getKey(), entry.getValue() );
      }
      return clone;
    }
  }

  /**
   * Helper dumping expressions and values of the violation messages.
   */
  protected static final class ExpressionDumper {

    public String getPresentationForExpression( FlowPath path, ISimpleExpression expression ) {
      String sResult = UExpressionDumper.getPresentationForExpression( path, expression );
      // Falls back to String.valueOf, which gives "null" for a null expression.
      return sResult != null ? sResult : String.valueOf( expression );
    }

    /**
     * @return the integer of a constant, "?" for a value not known
     */
    public String getStringRepresentation( Value value ) {
      if( value instanceof IntegerConstant ) {
        return ((IntegerConstant)value).getValue().toString();
      }
      return "?"; //$NON-NLS-1$
    }
  }

  /**
   * Checks the array accesses of the simulated elements.
   */
  public class ArrayOverflowViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected final ExpressionDumper _expressionDumper = new ExpressionDumper();

    public ArrayOverflowViolationDetector( RuleState state ) {
      super( state );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation( element );
      // Recorded after the exit is simulated, so the defined variable already holds the returned
      // pointer.
      if( element instanceof MethodExit ) {
        recordAllocatedBytes( (MethodExit)element );
      }
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      // Checked before the superclass simulates the element, so indexes and arrays are read from
      // the state before the element. Elements coming from macros are never checked.
      if( !_bSkipArrayAccesses && !UCfeFlags.testFlag( element.getCfgElement(), UCfeFlags.MACROS ) ) {
        checkArrayAccesses( element );
      }
      return super.preSimulation( element );
    }

    /**
     * The modeled allocating function returns a pointer to as many bytes as its size parameter
     * says.
     */
    private void recordAllocatedBytes( MethodExit methodExit ) {
      // Only calls whose result is stored in a variable can bind a size to the returned array.
      if( _pointerSizeMatcher == null || methodExit.getDefinedVariable() == null ) {
        return;
      }
      IMethodCall call = methodExit.getMethodCall();
      IMethodDescriptor descriptor = _pointerSizeMatcher.getAssociatedObject( call, methodExit.getTargetMethod(),
                                                                           getState().getSimulationState() );
      if( descriptor == null ) {
        return;
      }
      ISimpleExpression[] aParameters = call.getParameters();
      // The first parameter the model marks as affected is taken as the size. The method returns
      // after it even when nothing could be recorded.
      for( int i = 0; i < aParameters.length; i++ ) {
        IMethodDescriptor.LValueDescriptor parameterDescriptor = descriptor.getParameterDescriptor( i );
        if( parameterDescriptor != null && parameterDescriptor.isAffected() ) {
          Value size = USimulationState.getValue( getSimulationContext(), aParameters[i] );
          Region region = USimulationState.getRegion( getSimulationContext(), methodExit.getDefinedVariable() );
          // Only a scalar holding a reference to an array region gets a size.
          if( region instanceof ScalarRegion && size != null ) {
            ArrayRegion target = USimulationState.getArrayReferenceTarget( getSimulationContext(), (ScalarRegion)region );
            if( target != null ) {
              ((ArrayOverflowRuleState)getState())._allocatedBytes.put( target, size );
            }
          }
          return;
        }
      }
    }

    private void checkArrayAccesses( final IPathElement element ) {
      LValueTraverser.DEFAULT_INSTANCE.traverse( element, new ILValueVisitor() {
        @Override
        public void visit( ILValue lvalue ) {
          if( lvalue instanceof ArrayElementAccess ) {
            checkArrayAccess( element, (ArrayElementAccess)lvalue );
          }
        }
      } );
    }

    private void checkArrayAccess( IPathElement element, ArrayElementAccess access ) {
      ITyped index = access.getIndex();
      // Indexes that are not simple expressions are not checked.
      if( !( index instanceof ISimpleExpression ) ) {
        return;
      }
      ILValue array = access.getArray();
      Interval arrayInterval = getArrayInterval( array, true ).getFirst();
      Interval indexInterval = getValueInterval( (ISimpleExpression)index );
      // Only arrays of known length are checked, and only indexes surely out of them (bPossible
      // false); an index that only may lie out is not reported here.
      if( !arrayInterval.isFullyDetermined() || !shouldViolate( arrayInterval, indexInterval, true, false ) ) {
        return;
      }
      // A pair of element and access is reported at most once per suspicious point.
      if( !_reported.add( new Pair<Object, Object>( element.getCfgElement(), access ) ) ) {
        return;
      }
      // The element size goes into the message as the size in bytes.
      long elementSize = getPointerSizeShallowForMultidimensionalArray( array );
      String sMessage = constructArrayMessage( array, (ISimpleExpression)index, elementSize, arrayInterval, indexInterval );
      violateAndContinueFlow( sMessage, (ISimpleExpression)index, 0, null );
    }

    private String constructArrayMessage( ILValue array, ISimpleExpression index, long elementSize, Interval arrayInterval,
                                          Interval indexInterval ) {
      int iLow = getInt( (IntegerConstant)arrayInterval._lowIndex );
      int iHigh = getInt( (IntegerConstant)arrayInterval._highIndex );
      // e.g. [0, 9] gives length 10. An empty array, [0, -1], gives 0.
      int iLength = iHigh < iLow ? 0 : iHigh - iLow + 1;
      IModelGeneralType elementType = UModelGeneralType.getArrayElementType( array.getType() );
      return UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                             _expressionDumper.getPresentationForExpression( getPath(), array ),
                             elementType != null ? elementType.getName() : "", //$NON-NLS-1$
                             String.valueOf( iLength ),
                             getStringIndexInterval( arrayInterval, indexInterval, index ),
                             String.valueOf( iLength * elementSize ),
                             _expressionDumper.getPresentationForExpression( getPath(), index ),
                             getPath().getLastPathElement().getCfgElement().getCfg().getMethod().getName() );
    }

    /**
     * @return the interval of the values of the expression at the current element
     */
    protected Interval getValueInterval( ISimpleExpression expression ) {
      Value value = USimulationState.getValue( getSimulationContext(), expression );
      if( value instanceof IntegerConstant ) {
        // A constant is the interval holding that value alone.
        return new Interval( value, value );
      }
      if( value instanceof UnknownValue ) {
        SimulationState state = getSimulationContext().getSimulationState();
        // A bound the inequalities do not give stays the unknown value itself, e.g. only a lower
        // bound 0 gives [0, value], which is not fully determined.
        BigInteger low = state.getInequalitiesGraph().getHighestLowerBound( (UnknownValue)value );
        BigInteger high = state.getInequalitiesGraph().getLowestUpperBound( (UnknownValue)value );
        return new Interval( low != null ? constant( low ) : value, high != null ? constant( high ) : value );
      }
      // Any other value, null included, gives an interval with no known bound.
      return Interval.UNKNOWN;
    }

    /**
     * @return the interval of the indexes of the array (from 0 to the length minus 1) and the
     *         region of the array, <code>null</code> when not found
     * @param bUseAllocatedSize <code>true</code> when the size given to the allocating function
     *          counts when the length of the array is not known
     */
    protected Pair<Interval, Region> getArrayInterval( ILValue arrayExpression, boolean bUseAllocatedSize ) {
      ISimulationContext context = getSimulationContext();
      Region reference = USimulationState.getRegionNoListening( context, arrayExpression );
      if( !( reference instanceof ScalarRegion ) ) {
        return new Pair<Interval, Region>( Interval.UNKNOWN, null );
      }
      ArrayRegion array = USimulationState.getArrayReferenceTarget( context, (ScalarRegion)reference );
      if( array == null ) {
        return new Pair<Interval, Region>( Interval.UNKNOWN, null );
      }
      Value length = array.getLength();
      // With the length unknown, the allocated bytes divided by the element size give it, e.g. 40
      // bytes of 4-byte elements give 10 and 10 bytes give 2 (integer division).
      if( !( length instanceof IntegerConstant ) && bUseAllocatedSize ) {
        Value bytes = ((ArrayOverflowRuleState)getState())._allocatedBytes.get( array );
        long elementSize = getPointerSizeShallowForMultidimensionalArray( arrayExpression );
        if( bytes instanceof IntegerConstant ) {
          length = constant( ((IntegerConstant)bytes).getValue().divide( BigInteger.valueOf( elementSize ) ).longValue() );
        }
      }
      if( length instanceof IntegerConstant ) {
        // The indexes run from 0 to length - 1, so a length of 0 gives [0, -1] and every index
        // lies out.
        return new Pair<Interval, Region>( new Interval( constant( 0 ),
                                                         constant( ((IntegerConstant)length).getValue()
                                                                     .subtract( BigInteger.ONE ).longValue() ) ), array );
      }
      // An unknown length still gives a known lower bound of 0, but the interval is not fully
      // determined.
      return new Pair<Interval, Region>( new Interval( constant( 0 ), new UnknownValue() ), array );
    }

    /**
     * @return size in bytes of the elements of the first dimension of the array, at least 1
     */
    protected long getPointerSizeShallowForMultidimensionalArray( ILValue arrayExpression ) {
      IModelGeneralType elementType = UModelGeneralType.getArrayElementType( arrayExpression.getType() );
      // An unknown element type counts as 1 byte. The result is at least 1, so the division by it
      // above never divides by zero.
      long size = elementType != null ? UModelGeneralType.getArrayComponentSize( elementType ) : 1;
      return Math.max( size, 1 );
    }

    /**
     * @return the interval of the array indexes in elements of the component size instead of
     *         elements of the pointer size
     */
    protected Interval getUpdatedArrayInterval( Interval arrayInterval, long componentSize, long pointerSize ) {
      // Returned unchanged when a bound is unknown, the component size is not positive, or both
      // sizes are the same.
      if( !arrayInterval.isFullyDetermined() || componentSize <= 0 || componentSize == pointerSize ) {
        return arrayInterval;
      }
      BigInteger low = ((IntegerConstant)arrayInterval._lowIndex).getValue();
      BigInteger high = ((IntegerConstant)arrayInterval._highIndex).getValue();
      // Converts through bytes, e.g. [0, 9] with 4-byte pointers covers bytes 0 to 40. With 2-byte
      // components that gives [0, 19], with 8-byte components [0, 4].
      BigInteger bytesLow = low.multiply( BigInteger.valueOf( pointerSize ) );
      BigInteger bytesEnd = high.add( BigInteger.ONE ).multiply( BigInteger.valueOf( pointerSize ) );
      BigInteger component = BigInteger.valueOf( componentSize );
      return new Interval( constant( bytesLow.divide( component ).longValue() ),
                           constant( bytesEnd.divide( component ).subtract( BigInteger.ONE ).longValue() ) );
    }

    /**
     * @param bIndex <code>true</code> when the values are indexes, <code>false</code> when they
     *          are numbers of elements
     * @param bPossible <code>true</code> when a value that may lie out of the array is reported,
     *          <code>false</code> when only values surely out of it are
     * @return <code>true</code> when the values lie out of the array
     */
    protected boolean shouldViolate( Interval arrayInterval, Interval valueInterval, boolean bIndex, boolean bPossible ) {
      if( !arrayInterval.isFullyDetermined() ) {
        return false;
      }
      BigInteger arrayLow = ((IntegerConstant)arrayInterval._lowIndex).getValue();
      BigInteger arrayHigh = ((IntegerConstant)arrayInterval._highIndex).getValue();
      // e.g. an array [0, 9] becomes [0, 10]: a count of up to 10 elements fits.
      if( !bIndex ) {
        // a number of elements fits when it is at most the length
        arrayHigh = arrayHigh.subtract( arrayLow ).add( BigInteger.ONE );
        arrayLow = BigInteger.ZERO;
      }
      BigInteger low = valueInterval._lowIndex instanceof IntegerConstant ? ((IntegerConstant)valueInterval._lowIndex).getValue() : null;
      BigInteger high = valueInterval._highIndex instanceof IntegerConstant ? ((IntegerConstant)valueInterval._highIndex).getValue() : null;
      // e.g. against [0, 9]: values [5, 12] may lie out but not surely; values [10, 12] lie out
      // surely. Unknown bounds are ignored in both cases.
      if( bPossible ) {
        return ( high != null && high.compareTo( arrayHigh ) > 0 ) || ( low != null && low.compareTo( arrayLow ) < 0 );
      }
      return ( low != null && low.compareTo( arrayHigh ) > 0 ) || ( high != null && high.compareTo( arrayLow ) < 0 );
    }

    /**
     * @return <code>false</code> when the access was already reported with the same array interval
     *         on the current suspicious point
     */
    protected boolean isViolationNeeded( IPathElement element, ILValue arrayExpression, ISimpleExpression index,
                                         Interval arrayInterval, Interval previousArrayInterval, boolean bIndex ) {
      // The key here is the array expression, whereas checkArrayAccess keys on the access; the two
      // keys share one set.
      if( arrayInterval.equals( previousArrayInterval ) ) {
        return false;
      }
      return _reported.add( new Pair<Object, Object>( element.getCfgElement(), arrayExpression ) );
    }

    /**
     * @return the values of the index for the message: one value, or the lowest and highest
     */
    protected String getStringIndexInterval( Interval arrayInterval, Interval indexInterval, ISimpleExpression index ) {
      String sLow = _expressionDumper.getStringRepresentation( indexInterval._lowIndex );
      String sHigh = _expressionDumper.getStringRepresentation( indexInterval._highIndex );
      // e.g. "5" for a single known value, "3...?" with an unknown upper bound, and the index text
      // itself when both bounds are unknown.
      if( indexInterval.isFullyDetermined() && sLow.equals( sHigh ) ) {
        return sLow;
      }
      if( "?".equals( sLow ) && "?".equals( sHigh ) ) { //$NON-NLS-1$ //$NON-NLS-2$
        return _expressionDumper.getPresentationForExpression( getPath(), index );
      }
      return sLow + "..." + sHigh; //$NON-NLS-1$
    }
  }
}
