package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.flowanalysis.rules.util.UIntegerInterval;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the backward rules checking that an index stays inside the allowed indexes of an array
 * (or of a buffer, or the values of an integral type).
 * <p>
 * The suspicious point matcher of a rule finds an access and initializes the
 * {@link BoundsCheckingRuleState} with the index and the array; the index value is then tracked
 * backward. While the path grows backward the simulation tells more of the index value (constants
 * it is assigned, conditions it passed) and of the array length; after every element the
 * {@link BoundsViolationDetector} asks the out of bounds checker whether the index surely lies
 * outside the allowed indexes, and reports the violation when it does. The
 * {@link IBoundsCheckingRuleExtension} of the rule follows the simulation as well and may change
 * the checker (for example for indexes coming from tainted data).
 */
public abstract class BoundsCheckingRuleEnforcer extends BackwardSimulationBasedRuleEnforcer {

  /**
   * Tracked set 0 holds the regions of the index, tracked set 1 the regions of the array.
   */
  private static final String[] _TRACKED_SETS_KEYS = new String[] { "Tracked variables", "Important values" }; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * These are positions in the list of tracked sets, in the order of _TRACKED_SETS_KEYS.
   */
  private static final int _INDEX_TRACKED_SET = 0;
  private static final int _ARRAY_TRACKED_SET = 1;

  /**
   * Used when the dialect gives no byte size or a size of 0 or less.
   */
  private static final int _DEFAULT_SIZE_OF_BYTE = 8;

  /**
   * The extension of the rule.
   */
  protected final IBoundsCheckingRuleExtension _extension;

  protected BoundsCheckingRuleEnforcer( IBoundsCheckingRuleExtension extension, ParameterizableMap parameters ) {
    super( parameters );
    // Without an extension the empty extension is used, so _extension is never null.
    _extension = extension != null ? extension : EmptyBoundsCheckingExtension.INSTANCE;
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Messages.

  /**
   * @return message of the point where the index got its value
   */
  protected abstract String getIndexDefinedMessage();

  /**
   * @return message of the point where the size of the array got known
   */
  protected abstract String getArraySizeKnownMessage();

  /**
   * @return message of the point where the index came from tainted data
   */
  protected abstract String getIndexTaintedMessage();

  /**
   * @return the context deciding the wording of the violation cause
   */
  protected MessageDumpingContext getViolationCauseDumper() {
    return new MessageDumpingContext();
  }

  /**
   * @return the allowed indexes before the array is known
   */
  protected IntegerInterval getInitialAllowedIndexesInterval() {
    // The infinite interval means the allowed span is unknown until the array length is found. A
    // subclass returning a finite interval starts with the span known.
    return UIntegerInterval.INFINITE_INTERVAL;
  }

  /**
   * @return the pattern of the error message of the violation found in the state
   */
  protected String getErrorMessagePattern( BoundsCheckingRuleState state ) {
    return getDescriptor().getErrorMessagePatterns()[0];
  }

  //////////////////////////////////////////////////////////////////////////// 
  // SimulationBasedRuleEnforcer

  @Override
  protected String[] getTrackedSetsKeys() {
    return _TRACKED_SETS_KEYS;
  }

  /**
   * The tracked set of the index regions is the one of the extension.
   */
  @Override
  protected TrackedSet getTrackedSet( int trackedSetNumber, Set<Region> initialSet, RuleState state ) {
    // The index set comes from the extension. The array set and any others are built as usual.
    if( trackedSetNumber == _INDEX_TRACKED_SET ) {
      return _extension.getIndexTrackedSet( initialSet, state );
    }
    return super.getTrackedSet( trackedSetNumber, initialSet, state );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new BoundsCheckingRuleState( startingPath, trackedSetFactory );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new BoundsViolationDetector( state );
  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {
    return _extension.createPresentationProvider( violation );
  }

  /**
   * @return the bounds checking state of the listener
   */
  public static BoundsCheckingRuleState getRuleState( RuleListener listener ) {
    return (BoundsCheckingRuleState)listener.getState();
  }

  /**
   * @return the number of bits of a byte in the language of the state
   */
  protected static int getSizeOfByte( BoundsCheckingRuleState state ) {
    int iSize = state.getLanguageDialect() != null ? state.getLanguageDialect().getSizeOfByte() : 0;
    return iSize > 0 ? iSize : _DEFAULT_SIZE_OF_BYTE;
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Rule state.

  /**
   * State of a bounds checking rule on a path: the index and its interval, the array and the
   * allowed indexes, the checker and the data of the extension.
   */
  public class BoundsCheckingRuleState extends BackwardRuleState {

    private ITyped _indexExpression = null;
    private ILValue _arrayExpression = null;
    private ArrayRegion _arrayRegion = null;
    private UnknownValuesInterval _indexInterval = new UnknownValuesInterval();
    /**
     * These field initializers call the enforcer's getInitialAllowedIndexesInterval when the state
     * is created. A finite result marks the span known from the start.
     */
    private UnknownValuesInterval _allowedIndexes = new UnknownValuesInterval( getInitialAllowedIndexesInterval() );
    private boolean _bIndexKnown = false;
    private boolean _bAllowedIndexSpanKnown = UIntegerInterval.isFinite( getInitialAllowedIndexesInterval() );
    private boolean _bAllowedIndexSpanKnownHere = false;
    private AbstractOutOfBoundsChecker _checker = null;
    private IBoundsCheckingRuleExtension.IStateExtension _stateExtension;

    public BoundsCheckingRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
      // Each state gets its own extension state, which is deep cloned with it.
      _stateExtension = _extension.createState();
    }

    // Initialization.

    /**
     * Starts checking the index against the array.
     */
    public void initialize( ITyped index, ILValue array ) {
      initialize( index, array, null );
    }

    /**
     * Starts checking the index against the array whose reference is held in the region; the
     * region of the array expression is taken when none is given.
     */
    public void initialize( ITyped index, ILValue array, ScalarRegion arrayReferenceRegion ) {
      _arrayExpression = array;
      ISimulationContext context = getSimulationContext();
      ScalarRegion reference = arrayReferenceRegion;
      // The region of the array expression is used when no reference region is given. A region
      // that is not scalar leaves the array unknown.
      if( reference == null && array != null ) {
        Region region = USimulationState.getRegionNoListening( context, array );
        reference = region instanceof ScalarRegion ? (ScalarRegion)region : null;
      }
      if( reference != null ) {
        _arrayRegion = USimulationState.getArrayReferenceTarget( context, reference );
        // The reference region goes into tracked set 1, the set of the array.
        getTrackedSetsArrayList().get( _ARRAY_TRACKED_SET ).add( reference );
      }
      // The index is initialized last, because it checks the index at once and refine needs the
      // array region already set.
      initializeIndex( index );
    }

    /**
     * Starts checking the index against the given allowed values.
     */
    public void initialize( ITyped index, IntegerInterval allowedIndexes ) {
      // The given interval replaces the array bounds. A finite interval marks the span as known at
      // this very element.
      _allowedIndexes = new UnknownValuesInterval( allowedIndexes );
      _bAllowedIndexSpanKnown = UIntegerInterval.isFinite( allowedIndexes );
      _bAllowedIndexSpanKnownHere = _bAllowedIndexSpanKnown;
      initializeIndex( index );
    }

    private void initializeIndex( ITyped index ) {
      _indexExpression = index;
      // The checker is dropped so that it is rebuilt for the new index.
      _checker = null;
      // The index is checked at the access itself, before any element is simulated.
      checkIndexOutOfBoundsViolation();
    }

    /**
     * @return <code>true</code> when the expression may denote an array the rule can check
     */
    boolean checkCanBeInitialized( ILValue array ) {
      Region region = USimulationState.getRegionNoListening( getSimulationContext(), array );
      // A null region gives false.
      return region != null && USimulationStateReading.isOfArrayReferenceOrPointerType( region );
    }

    // Array.

    /**
     * The length of the array got known: the allowed indexes are from 0 to the length (moved by
     * the increment) minus 1.
     * 
     * @param arrayType type of the array (its elements are the elements of the array)
     */
    protected void arrayLengthKnown( RefineableGeneralType arrayRegionType, BigInteger arrayLength,
                                     IModelGeneralType arrayType, BigInteger lengthIncrement ) {
      // The increment moves the length. For example, length 10 with increment 1 allows 0..10,
      // while a null increment leaves 0..9.
      BigInteger length = lengthIncrement != null ? arrayLength.add( lengthIncrement ) : arrayLength;
      _allowedIndexes = new UnknownValuesInterval( IntegerInterval.create( BigInteger.ZERO, length.subtract( BigInteger.ONE ) ) );
      _bAllowedIndexSpanKnown = true;
      _bAllowedIndexSpanKnownHere = true;
      // The checker is dropped, since it was built against the old allowed indexes.
      _checker = null;
    }

    /**
     * @return the number of elements of the array: a constant when known
     */
    protected Value calculateArrayLength( ArrayRegion array ) {
      Value length = array.getLength();
      // The chunk length is used only when the outer length is a constant.
      if( isSolidMemoryChunk() && length instanceof IntegerConstant ) {
        // the elements of nested arrays of known size lie in one chunk of memory
        BigInteger result = ((IntegerConstant)length).getValue();
        RefineableGeneralType componentType = array.getGeneralType().getComponentType();
        while( componentType != null && componentType.isArray() ) {
          int iDimension = componentType.getArrayDimension();
          // An inner dimension of unknown size gives the plain outer length back, never a partial
          // product.
          if( iDimension < 0 ) {
            return length;
          }
          // For example, outer length 3 with inner dimensions 4 and 5 gives 3 * 4 * 5 = 60
          // elements.
          result = result.multiply( BigInteger.valueOf( iDimension ) );
          componentType = componentType.getComponentType();
        }
        // The product keeps the integer type of the outer length.
        return IntegerConstant.get( ((IntegerConstant)length).getType(), result );
      }
      return length;
    }

    /**
     * @return <code>true</code> when the nested arrays of the checked array count as one chunk
     */
    protected boolean isSolidMemoryChunk() {
      return false;
    }

    public ILValue getArrayExpression() {
      return _arrayExpression;
    }

    /**
     * @return type of the elements of the array
     */
    public IModelGeneralType getArrayElementType() {
      // The element type is looked up in order: the type of the array expression, the type of the
      // array region, then the type of the index.
      IModelGeneralType result = null;
      if( _arrayExpression != null ) {
        result = UModelGeneralType.getArrayElementType( _arrayExpression.getType() );
      }
      if( result == null && _arrayRegion != null ) {
        result = _arrayRegion.getGeneralType().getElementType();
      }
      if( result == null && _indexExpression != null ) {
        result = _indexExpression.getType();
      }
      return result;
    }

    /**
     * @return size of an element of the array, at least 1
     */
    public BigInteger getArrayElementSize() {
      IModelGeneralType elementType = getArrayElementType();
      int iSize = elementType != null ? elementType.getSize() : 1;
      // A missing type or a size of 0 or less counts as 1.
      return BigInteger.valueOf( Math.max( iSize, 1 ) );
    }

    // Index.

    public ITyped getIndexExpression() {
      return _indexExpression;
    }

    /**
     * @return the value of the index at the current point of the path
     */
    public Value getIndexValue() {
      // This reads the tracked region of the index at the current point. It may be null while the
      // state knows nothing of it.
      return getSimulationState().getValue( getTrackedRegion() );
    }

    public boolean isConstantIndex() {
      return _indexExpression instanceof Constant;
    }

    public boolean isIndexKnown() {
      return _bIndexKnown;
    }

    /**
     * The index has the value.
     */
    public void setIndexKnown( BigInteger value ) {
      _indexInterval.setKnown( value );
      _bIndexKnown = true;
    }

    /**
     * @return the values the index may have
     */
    public UnknownValuesInterval getIndexInterval() {
      return _indexInterval;
    }

    /**
     * @return the values of the type of the index
     */
    public IntegerInterval getIndexTypeInterval() {
      // Without an index expression its values are unbounded.
      if( _indexExpression == null ) {
        return UIntegerInterval.INFINITE_INTERVAL;
      }
      return UIntegerInterval.getAllowableValuesBySizeAndSign( _indexExpression.getType(), getSizeOfByte( this ) );
    }

    /**
     * @return the extractor finding known index values in the index expression
     */
    protected IConstantExtractor getIndexConstantExtractor() {
      return _INTEGER_CONSTANT_EXTRACTOR;
    }

    // Allowed indexes.

    public IntegerInterval getAllowedIndexes() {
      return _allowedIndexes.asIntegerInterval();
    }

    public boolean isAllowedIndexSpanKnown() {
      return _bAllowedIndexSpanKnown;
    }

    /**
     * @return <code>true</code> when the allowed indexes got known at the current element
     */
    public boolean isAllowedIndexSpanGetsKnownHere() {
      return _bAllowedIndexSpanKnownHere;
    }

    // Checking.

    /**
     * Brings the index interval and the allowed indexes up to date with the simulation state.
     */
    void refine() {
      // Once the index is known it stays known, and it is not read again.
      if( !_bIndexKnown ) {
        // The matcher copies the value of an index variable into the tracked region; a constant
        // index tells its value itself.
        Value indexValue = getIndexValue();
        IConstantExtractor extractor = getIndexConstantExtractor();
        BigInteger knownValue = null;
        // The index expression is tried first, then its tracked value when that is a constant.
        if( extractor != null && _indexExpression instanceof ISimpleExpression ) {
          knownValue = extractor.extract( this, (ISimpleExpression)_indexExpression );
        }
        if( knownValue == null && extractor != null && indexValue instanceof Constant ) {
          knownValue = extractor.extract( this, (Constant)indexValue );
        }
        if( knownValue != null ) {
          setIndexKnown( knownValue );
        } else if( indexValue != null ) {
          _indexInterval.setValue( indexValue, getSimulationState() );
          // Setting a value may narrow the interval to a single known value.
          _bIndexKnown = _indexInterval.isKnown();
        }
      }
      // The allowed span is refined only while it is unknown and the array region is known.
      if( !_bAllowedIndexSpanKnown && _arrayRegion != null ) {
        Value length = calculateArrayLength( _arrayRegion );
        if( length instanceof IntegerConstant ) {
          arrayLengthKnown( _arrayRegion.getGeneralType(), ((IntegerConstant)length).getValue(),
                            _arrayRegion.getGeneralType().getBaseIModelGeneralType(), BigInteger.ZERO );
        } else if( length != null ) {
          // A length that is not constant bounds the indexes from 0 up to that length minus 1,
          // kept symbolically. The span stays unknown, so this is redone at every element until a
          // constant length appears.
          UnknownValuesInterval allowed = new UnknownValuesInterval();
          allowed.addLow( BigInteger.ZERO, true, false );
          allowed.setHighValue( length, BigInteger.ONE.negate(), getSimulationState() );
          _allowedIndexes = allowed;
        }
      }
    }

    /**
     * @return the checker telling whether the index is out of the allowed indexes
     */
    public AbstractOutOfBoundsChecker getOutOfBoundsChecker() {
      if( _checker == null ) {
        // The checker is built lazily for the current index interval and kept until resetChecker,
        // a new array length or a new initialization.
        _checker = customizeChecker( _extension.createOutOfBoundsChecker( customizeIntervalForCheck( _indexInterval ), this ) );
      }
      return _checker;
    }

    /**
     * The checker is created anew when next needed.
     */
    public void resetChecker() {
      _checker = null;
    }

    protected AbstractOutOfBoundsChecker customizeChecker( AbstractOutOfBoundsChecker checker ) {
      return checker;
    }

    protected IUnknownValuesInterval customizeIntervalForCheck( IUnknownValuesInterval interval ) {
      return interval;
    }

    /**
     * Reports the violation when the index surely lies outside the allowed indexes.
     */
    protected void checkIndexOutOfBoundsViolation() {
      RuleListener listener = getRuleListener();
      // At most one violation per listener. Without an index there is nothing to check.
      if( listener == null || listener.hasViolation() || _indexExpression == null ) {
        return;
      }
      // refine runs first so the check uses what was learnt at the current element.
      refine();
      if( _allowedIndexes.getLowBound().isEmpty() && _allowedIndexes.getHighBound().isEmpty() ) {
        // nothing is known of the allowed indexes yet
        return;
      }
      if( getOutOfBoundsChecker().isOutOfBounds( _allowedIndexes, getSimulationContext() ) ) {
        // Cause and point messages are set on the state before the listener records the violation.
        setCauseMessage( _extension.getCauseMessage( this, BoundsCheckingRuleEnforcer.this ) );
        setViolationPointMessage( _extension.getPointMessage( this, BoundsCheckingRuleEnforcer.this ) );
        listener.violate( BoundsCheckingRuleEnforcer.this, getErrorMessagePattern( this ) );
      }
    }

    /**
     * @return <code>true</code> when the search on the path cannot learn more: the index and the
     *         allowed indexes are known
     */
    boolean isSearchFinished() {
      // The detector finishes the path once this holds.
      return _bIndexKnown && _bAllowedIndexSpanKnown;
    }

    // Others.

    /**
     * @return <code>true</code> when tainted data assigned to the region makes the index tainted:
     *         the region is one of the index
     */
    public boolean shouldTaintedDataAssignmentTriggerViolation( Region region ) {
      return getTrackedSetsArrayList().get( _INDEX_TRACKED_SET ).contains( region );
    }

    /**
     * @return <code>true</code> when all values of the tracked regions are shown
     */
    public boolean showAllValues() {
      IFlowPathElementPointer pointer = getPath().getFirstElementPointer();
      boolean bInsideLoop = pointer != null && pointer.getPathElement().getCfgElement().getLoopDescriptor() != null;
      return _extension.showAllTrackedRegions( bInsideLoop );
    }

    public IBoundsCheckingRuleExtension.IStateExtension getStateExtension() {
      return _stateExtension;
    }

    /**
     * @return name of the function the violation is reported for: the called function at a call,
     *         the function holding the access otherwise
     */
    public String getFunctionNameMessageParam( IViolation violation ) {
      IFlowPathElementPointer end = violation.getEnd();
      IPathElement element = end != null ? end.getPathElement() : getPath().getLastPathElement();
      // At a method entering the called method is named, otherwise the method holding the element.
      // An empty string is returned when there is no method.
      IModelMethod method = element instanceof MethodEntering ? ((MethodEntering)element).getTargetMethod()
        : element.getCfgElement().getCfg().getMethod();
      return method != null ? method.getName() : ""; //$NON-NLS-1$
    }

    void startElement() {
      // Cleared at the start of every element, so the flag tells only about the element being
      // simulated.
      _bAllowedIndexSpanKnownHere = false;
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      BoundsCheckingRuleState clone = (BoundsCheckingRuleState)super.deepClone( clones );
      // Regions, intervals, checker and extension state are cloned, so each copy of the path
      // refines its own values. The expressions are shared between clones.
      clone._arrayRegion = UDeepCloning.tryClone( clones, _arrayRegion );
      clone._indexInterval = UDeepCloning.getClone( clones, _indexInterval );
      clone._allowedIndexes = UDeepCloning.getClone( clones, _allowedIndexes );
      clone._checker = _checker != null ? UDeepCloning.getClone( clones, _checker ) : null;
      clone._stateExtension = UDeepCloning.tryClone( clones, _stateExtension );
      return clone;
    }
  }

  private static final IConstantExtractor _INTEGER_CONSTANT_EXTRACTOR = new IConstantExtractor() {
    @Override
    public BigInteger extract( BoundsCheckingRuleState state, ISimpleExpression expression ) {
      // Only literal integer constants give a value.
      return expression instanceof IntegerConstant ? ((IntegerConstant)expression).getValue() : null;
    }
  };

  //////////////////////////////////////////////////////////////////////////// 
  // Violation detector.

  /**
   * Detector following the index and the array backward, checking after every element whether the
   * index is out of bounds, and passing the simulation events to the extension.
   */
  protected class BoundsViolationDetector extends FactsPropagationDeclaringDetector {

    protected BoundsViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      BoundsCheckingRuleState state = getRuleState( this );
      // The flag is cleared before the extension sees the element.
      state.startElement();
      _extension.preSimulation( element, state );
      // The last element holds the checked access itself, which would match its own array and
      // index.
      if( element != getPath().getLastPathElement() ) {
        ILValueVisitor checker = getRepeatedAccessChecker();
        if( checker != null ) {
          LValueTraverser.DEFAULT_INSTANCE.traverse( element, checker );
        }
      }
      return super.preSimulation( element );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      // The base class and the extension simulate first, so the check sees the values of this
      // element.
      super.postSimulation( element );
      BoundsCheckingRuleState state = getRuleState( this );
      _extension.postSimulation( element, state );
      state.checkIndexOutOfBoundsViolation();
      // A path holding a violation is left to the violation. Otherwise it is finished when nothing
      // more can be learnt.
      if( !hasViolation() && ( _extension.shouldStopSearching( state ) || state.isSearchFinished() ) ) {
        // nothing more can be learnt of the index on this path
        getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
      }
    }

    @Override
    public void regionAssignment( Region region, Value previousValue, RegionAssignmentInfo assignmentInfo ) {
      super.regionAssignment( region, previousValue, assignmentInfo );
      _extension.regionAssignment( region, previousValue, getRuleState( this ) );
    }

    @Override
    public void regionCopy( Region source, Region target ) {
      super.regionCopy( source, target );
      _extension.regionCopy( source, target, getState() );
    }

    @Override
    public void formulaFactFound( Region lhsRegion, Formula formula ) {
      super.formulaFactFound( lhsRegion, formula );
      _extension.formulaFactFound( lhsRegion, formula, getRuleState( this ) );
    }

    @Override
    public void assignmentInLoopFound( Region lhsRegion, UnknownDependencyInLoop dependency, boolean simpleAssignment ) {
      super.assignmentInLoopFound( lhsRegion, dependency, simpleAssignment );
      // A dependency found in a loop reaches the extension as a formula fact.
      _extension.formulaFactFound( lhsRegion, dependency, getRuleState( this ) );
    }

    @Override
    public void methodModelSimulation( MethodCallPathElement methodCall ) {
      super.methodModelSimulation( methodCall );
      _extension.methodModelSimulation( methodCall, getRuleState( this ) );
    }

    /**
     * @return visitor of the lvalues of the elements met before the access, finishing the path when
     *         the same access is repeated there (it is checked at its own point), or
     *         <code>null</code>
     */
    protected ILValueVisitor getRepeatedAccessChecker() {
      final BoundsCheckingRuleState state = getRuleState( this );
      final ILValue array = state.getArrayExpression();
      final Value indexValue = state.getIndexValue();
      // Without an array expression or an index value there is nothing to compare, so no check is
      // made.
      if( array == null || indexValue == null ) {
        return null;
      }
      return new ILValueVisitor() {
        @Override
        public void visit( ILValue lvalue ) {
          if( lvalue instanceof ArrayElementAccess && array.equals( ((ArrayElementAccess)lvalue).getArray() )
              && ((ArrayElementAccess)lvalue).getIndex() instanceof ISimpleExpression ) {
            Value value = USimulationState.getValue( getSimulationContext(),
                                                     (ISimpleExpression)((ArrayElementAccess)lvalue).getIndex() );
            // Indexes are compared by simulated value, so a different index expression with the
            // same value also finishes the path.
            if( indexValue.equals( value ) ) {
              getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
            }
          }
        }
      };
    }
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Presentation.

  /**
   * Presentation of the violations of bounds checking rules: the error and cause messages come
   * from the information builder.
   */
  public static class BoundsCheckingPresentationProvider extends TwoPassesPresentationProvider {

    private final BoundsCheckingInfoBuilder _infoBuilder;

    public BoundsCheckingPresentationProvider( BoundsCheckingInfoBuilder infoBuilder ) {
      super( infoBuilder );
      _infoBuilder = infoBuilder;
    }

    @Override
    public String getErrorMessage( IViolation violation, Map<String, String> trackedVariables ) {
      return _infoBuilder.getErrorMessage( violation );
    }

    @Override
    public String getCauseMessage( IViolation violation ) {
      return _infoBuilder.getCauseMessage();
    }
  }
}
