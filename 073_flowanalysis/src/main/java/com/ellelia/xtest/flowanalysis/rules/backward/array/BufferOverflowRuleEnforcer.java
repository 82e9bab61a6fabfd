/*
 * Detects calls that may write or read past the end of a buffer argument, driven by a buffer-usage
 * model read from a stream. BufferUsageInterpreter turns the model's attributes into
 * BufferUsageDescriptor records, and a MethodCallMatcher maps each called method to its record.
 * When the backward analysis reaches a MethodEntering for a modeled call, BufferUsageMatcher
 * creates one SuspiciousPointTransition per buffer argument that passes its checks and branches
 * the rule state over them. Each transition initializes the BufferOverflowRuleState with the
 * buffer, element count and element size, then tracks the region holding the count, or a synthetic
 * string-length region. The state checks indexes through an ExcludedValueChecker wrapped around
 * the base checker, and the element size picks the error message.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UTypes;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.rules.IStateTransition;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.ULanguage;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IMethodElement;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.IncompleteModelException;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelAspectInterpreter;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelRedefinitionException;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the model stream, the bounds-checking extension and the rule parameters
 * through the protected constructor.
 */
public abstract class BufferOverflowRuleEnforcer extends BoundsCheckingRuleEnforcer
{

  /**
   * Built once from the model stream in the constructor; preInitialization asks it for the
   * descriptor of each entered call.
   */
  private final MethodCallMatcher<BufferUsageDescriptor> _bufferUsageMethodsModeler;

  protected BufferOverflowRuleEnforcer( InputStream bufferUsageModel, IBoundsCheckingRuleExtension ext,
                                        ParameterizableMap params )
  {
    super( ext, params );

    // The model is parsed with a new BufferUsageInterpreter, and only the modeler of the
    // BUFFER_USAGE aspect is kept.
    IModelersBuilder<BufferUsageDescriptor> bufferUsageModelersBuilder =
      UModels.buildModel( new InputStream[]{ bufferUsageModel }, new BufferUsageInterpreter() );
    _bufferUsageMethodsModeler =
      new MethodCallMatcher<BufferUsageDescriptor>( bufferUsageModelersBuilder.getModeler( ModelAspectId.BUFFER_USAGE ) );
  }

  /**
   * @return matcher of the calls using buffers, as the buffer usage model describes them
   */
  public static MethodCallMatcher<BufferUsageDescriptor> createBufferUsageMatcher( InputStream bufferUsageModel )
  {
    // Repeats the constructor's parsing without an enforcer instance, so each call parses the
    // stream again and returns an independent matcher.
    IModelersBuilder<BufferUsageDescriptor> bufferUsageModelersBuilder =
      UModels.buildModel( new InputStream[]{ bufferUsageModel }, new BufferUsageInterpreter() );
    return new MethodCallMatcher<BufferUsageDescriptor>( bufferUsageModelersBuilder.getModeler( ModelAspectId.BUFFER_USAGE ) );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState state )
  {
    // The matcher is bound to the given state and reads its simulation state and transitions
    // through getState().
    return new BufferUsageMatcher( state );
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState( FlowPath startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory )
  {
    // States created here always enable lower-bound checking, which ExcludedValueChecker later
    // reports through shouldCheckLowerBound.
    return new BufferOverflowRuleState( startingPath, trackedSetFactory, true );
  }
  
  @Override
  protected String getErrorMessagePattern( BoundsCheckingRuleState state )
  {
  	// The cast holds for states made by createRuleState, which always builds a
  	// BufferOverflowRuleState.
  	BufferOverflowRuleState bufferOverflowRuleState = (BufferOverflowRuleState)state;
  	// Element sizes above one select the second message pattern; for example a buffer of 4-byte
  	// elements gives size 4 and pattern index 1, while the default size ONE falls back to the base
  	// pattern.
  	if (bufferOverflowRuleState._bufferElementSize.compareTo(BigInteger.ONE) > 0)
  	{
  		return getDescriptor().getErrorMessagePatterns()[1];
  	}
  	return super.getErrorMessagePattern( state );
  }

  /**
   * Used both as the index value that ExcludedValueChecker excludes from reports and as the shift
   * of its index type interval.
   */
  final static BigInteger MINUS_ONE = BigInteger.valueOf(-1);
  final static BigInteger ZERO = BigInteger.valueOf(0);
  
  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement pe )
  {
    // Only method entries can be suspicious points, matching preInitialization, which ignores
    // every other path element.
    return pe instanceof MethodEntering;
  }

  /**
   * Turns each entry into a modeled call into state transitions, one per buffer argument that can
   * be tracked.
   */
  protected class BufferUsageMatcher extends BackwardSuspiciousPointMatcher
  {

    protected BufferUsageMatcher( SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      super( ruleState );
    }

    @Override
    public void preInitialization( IPathElement pathElement )
    {
      if( !( pathElement instanceof MethodEntering ) )
        return; // Return if pathElement is not MethodEntering instance
      
      MethodEntering me = (MethodEntering)pathElement;
      IMethodCall methodCall = me.getMethodCall();
      // The lookup uses the call, its target method and the current simulation state; null means
      // the call has no buffer-usage model.
      BufferUsageDescriptor descriptor =
        _bufferUsageMethodsModeler.getAssociatedObject( methodCall, me.getTargetMethod(), getState().getSimulationState() );
      if( descriptor == null )
        return;

      // The descriptor yields one single-buffer view per buffer parameter named in the model.
      Collection<BufferUsageDescriptor.SingleBufferDescriptor> bufferDescriptors = descriptor.getSingleBufferDescriptors( methodCall );
      Collection<IStateTransition> bufferInitializations = new ArrayList<IStateTransition>( bufferDescriptors.size() );
      for( BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor : bufferDescriptors )
      {
        if( checkSuspiciousPoint( methodCall, singleDescriptor ) )
        {
          bufferInitializations.add( createSuspiciousPointTransition( methodCall, singleDescriptor, descriptor ) );
        }
      }
      // Transitions go to the state's transition set only when at least one buffer qualified;
      // otherwise the state is left as it was.
      if( !bufferInitializations.isEmpty() )
      {
        getState().getStateTransitions().branch( getState(), bufferInitializations.toArray( new IStateTransition[ bufferInitializations.size() ] ) );
      }
    }

    /**
     * Three gates: the buffer argument must be an lvalue, its element type must resolve, and the
     * rule state must accept the array.
     */
    protected boolean checkSuspiciousPoint( IMethodCall methodCall, BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor )
    {
      ISimpleExpression bufferExpression = singleDescriptor.getBuffer( methodCall );
      // getSuspiciousRegion later casts the buffer expression to ILValue, so non-lvalue arguments
      // are rejected here.
      if( !( bufferExpression instanceof ILValue ) )
        return false;

      // check that method contains usable method model
      IModelGeneralType elementType = singleDescriptor.getBufferElementType( methodCall );
      // getSuspiciousRegion reads the size of this type, so a null type must stop the point here.
      if( elementType == null )
        return false;

      // check that array is possibly not initialized
      return BoundsCheckingRuleEnforcer.getRuleState( this ).checkCanBeInitialized( (ILValue)bufferExpression );
    }

    /**
     * Overridable factory so subclasses can supply their own transition type.
     */
    protected IStateTransition createSuspiciousPointTransition( IMethodCall methodCall, BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor,
                                                                BufferUsageDescriptor descriptor )
    {

      return new SuspiciousPointTransition( methodCall, singleDescriptor, descriptor );
    }

  }

  /**
   * Adds the buffer element size, the recorded array element type and the lower-bound flag to the
   * bounds-checking state.
   */
  protected class BufferOverflowRuleState extends BoundsCheckingRuleState
  {
    /**
     * Stays ONE until initialize sets it; read by getErrorMessagePattern and by the interval
     * transform in customizeIntervalForCheck.
     */
    private BigInteger _bufferElementSize = BigInteger.ONE;
    /**
     * Set when the array length becomes known; while null, getArrayElementType falls back to the
     * base state.
     */
    private IModelGeneralType _arrayElementType = null;
    private final boolean _shouldCheckLowerBound;

    protected BufferOverflowRuleState( FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory, boolean shouldCheckLowerBound )
    {
      super( path, trackedSetFactory );
      _shouldCheckLowerBound = shouldCheckLowerBound;
    }

    /**
     * Records the element size first, then initializes the base state either per affected scalar
     * region or directly from the array lvalue.
     */
    void initialize( IMethodCall methodCall, ITyped arrayLength, ILValue array, BigInteger bufferElementSize, BufferUsageDescriptor descriptor )
    {
      _bufferElementSize = bufferElementSize;
      // When some buffer parameter is deref-affected, the base state is initialized once per
      // distinct scalar region the call affects; non-scalar regions are skipped, and if none are
      // scalar no initialization happens at all.
      if (descriptor.containDerefAffected()){
      	// initialize once for every scalar region affected through a dereferenced buffer
      	Collection<Region> affectedRegions = BUFFER_TRAVERSER.getAffectedRegions( methodCall, descriptor, getSimulationContext() );
    	List<Region> initializedRegions = new ArrayList<Region>();
    	for (Region region : affectedRegions) {
			// contains uses equals, so two affected regions that compare equal lead to a single
			// initialization.
			if (region instanceof ScalarRegion && !initializedRegions.contains(region)) {
				initializedRegions.add(region);
				super.initialize(arrayLength, array, (ScalarRegion)region);
			}
		}
      }else{
    	  super.initialize( arrayLength, array );
      }
    }

    @Override
    protected void arrayLengthKnown( RefineableGeneralType arrayRegionType, BigInteger arrayLength,
                                     IModelGeneralType arrayElementType, BigInteger lengthIncrement )
    {
      // The type is stored and the checker reset before the base call, so any getArrayElementType
      // call made from super.arrayLengthKnown already sees the new type.
      _arrayElementType = arrayElementType;
      resetChecker();
      
      super.arrayLengthKnown( arrayRegionType, arrayLength, arrayElementType, lengthIncrement );
    }

    @Override
    boolean checkCanBeInitialized( ILValue array )
    {
      if( array instanceof ArrayElementAccess ) { // multidimensional arrays are not supported
        Logger.INSTANCE.debug( "Skip suspicious point. Multidimensional arrays not supported" );
        // The full path is logged only when verbose debug logging is switched on.
        if( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
          Logger.INSTANCE.debug( "Path: " + getPath() );
        }
        return false;
      }
      return super.checkCanBeInitialized( array );
    }

    @Override
    public IModelGeneralType getArrayElementType()
    {
      // Returns the element type derived from the recorded type, not the recorded type itself.
      return _arrayElementType != null ? UModelGeneralType.getElementType( _arrayElementType ) : super.getArrayElementType();
    }

    @Override
    protected Value calculateArrayLength( ArrayRegion array )
    {
      Value length = array.getLength();
      if( length instanceof IntegerConstant ) {
        IntegerConstant arrayLengthValue = (IntegerConstant)length;
        BigInteger arrayLengthValueNumber = arrayLengthValue.getValue();

        RefineableGeneralType componentType = array.getGeneralType().getComponentType();
        while( componentType != null && componentType.isArray() ) {
          int componentLength = componentType.getArrayDimension();
          // A single unknown inner dimension makes the whole flattened length unknown.
          if( componentLength == -1 ) { // length unknown
            return null;
          }
          arrayLengthValueNumber = arrayLengthValueNumber.multiply( BigInteger.valueOf( componentLength ) );
          componentType = componentType.getComponentType();
        }

        // The product keeps the type of the original length constant.
        return IntegerConstant.get( arrayLengthValue.getType(), arrayLengthValueNumber );
      }

      return null;
    }

    @Override
    protected boolean isSolidMemoryChunk()
    {
      return true;
    }

    @Override
    protected AbstractOutOfBoundsChecker customizeChecker( AbstractOutOfBoundsChecker wrappedChecker )
    {
      // Every checker built for this state is wrapped so that index -1 can be excluded and the
      // lower-bound flag applied.
      return new ExcludedValueChecker( wrappedChecker, _shouldCheckLowerBound );
    }

    @Override
    protected IUnknownValuesInterval customizeIntervalForCheck( IUnknownValuesInterval interval )
    {
      // The passed interval is ignored; a new one is built from the index interval, the array
      // element size, the buffer element size and MINUS_ONE.
      return(new TransformedUnknownValuesInterval( getIndexInterval(), getArrayElementSize(), _bufferElementSize, MINUS_ONE ));
    }
    
    /**
     * Used by initialize to collect the regions a call affects through its parameters.
     */
    public final AffectedValuesTraverser BUFFER_TRAVERSER = new AffectedValuesTraverser(true, false, false);
  }

  /**
   * Delegates interval and bound queries to the wrapped checker, but suppresses an out-of-bounds
   * report whenever the limit interval contains -1.
   */
  protected static class ExcludedValueChecker extends AbstractOutOfBoundsChecker
  {
    private AbstractOutOfBoundsChecker _originalChecker = null;
    private final boolean _shouldCheckLowerBound;
    
    protected ExcludedValueChecker( AbstractOutOfBoundsChecker originalChecker, boolean shouldCheckLowerBound )
    {
      // The type interval is the wrapped checker's one shifted by MINUS_ONE.
      super( originalChecker._indexTypeInterval.shift( MINUS_ONE ) );
      _originalChecker = originalChecker;
      _shouldCheckLowerBound = shouldCheckLowerBound;
    }

    @Override
    protected IntegerInterval getPossibleIndexesInterval() {
      // ExcludedValueChecker.this is this same instance; the wrapped checker's possible indexes
      // are restricted by the shifted type interval of this checker.
      return ExcludedValueChecker.this.getIntervalWithTypeRestriction( _originalChecker.getInterval().getPossibleInterval() );
    }

    @Override
    public IntegerInterval[] getOutOfBoundsIntervals( IntegerInterval possibleInterval, AbstractSimulationState path ) {
      return _originalChecker.getOutOfBoundsIntervals( possibleInterval, path );
    }

    @Override
    protected boolean isPossibleIndexesOutOfBounds( IntegerInterval possibleInterval, IntegerInterval indexLimitInterval )
    {
      // With no limit interval the wrapped checker decides alone.
      boolean bOriginal = _originalChecker.isPossibleIndexesOutOfBounds( possibleInterval, indexLimitInterval );
      if( indexLimitInterval == null )
        return bOriginal;
      // A limit interval such as [-1, 10] contains -1, so no report is made even when the wrapped
      // checker would report one.
      return bOriginal && !indexLimitInterval.contains( MINUS_ONE );
    }

    @Override
    protected IUnknownValuesInterval getInterval()
    {
      return _originalChecker.getInterval();
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
    {
      // The clone is registered before the wrapped checker is cloned, so any reference back to
      // this checker inside that graph resolves to the new clone.
      ExcludedValueChecker clone = (ExcludedValueChecker)clone();
      clones.put( this, clone );

      // This reassignment is why _originalChecker is not final.
      clone._originalChecker = UDeepCloning.getClone( clones, this._originalChecker );

      return clone;
    }

    @Override
    protected boolean shouldCheckLowerBound() {
        return _shouldCheckLowerBound;
    }
  }

  /**
   * Model record for one method: parameter indexes for the count and offset (-1 when absent), a
   * map from buffer parameter index to element type name, and flags shared by all buffers of the
   * method.
   */
  public static class BufferUsageDescriptor extends ModelMethodDescriptor
  {
    private static final long serialVersionUID = 2303674297125565466L;
    /**
     * Index of the argument holding the element count; the interpreter refuses to build a
     * descriptor while it is unset.
     */
    private final int _size;
    private final boolean _isSizeStrlen;
    /**
     * Index of the offset argument, or -1 when the model gives none.
     */
    private final int _offset;
    private final boolean _isOffsetStrlen;
    /**
     * Keys are buffer parameter indexes; a value may be null when the model names no element type.
     */
    private final Map<Integer, String> _sBufferElementType;
    private final boolean _zeroNotPossible;
    /**
     * Only key presence matters: getSingleBufferDescriptors passes containsKey, never the stored
     * Boolean.
     */
    private final Map<Integer, Boolean> _canBeExcludedWhenZeroTerminated;
    /**
     * When zero or more, this fixed count replaces the size argument; the interpreter always
     * passes -1.
     */
    private final int _constantNumberOfElements;
    private final boolean _asteriskIgnoresData;

    public BufferUsageDescriptor( ModelAspectId aspect, IMethodDescriptor.LValueDescriptor[] aParametersDescriptor,
                                  int size, boolean isSizeStrlen, int offset, boolean isOffsetStrlen,
                                  Map<Integer, String> sBufferElementType,
                                  boolean zeroNotPossible,
                                  Map<Integer, Boolean> canBeExcludedWhenZeroTerminated,
                                  int constantNumberOfElements,
                                  boolean asteriskIgnoresData )
    {
      super( aspect, aParametersDescriptor, null, null );
      _size = size;
      _isSizeStrlen = isSizeStrlen;
      _offset = offset;
      _isOffsetStrlen = isOffsetStrlen;
      _sBufferElementType = sBufferElementType;
      _zeroNotPossible = zeroNotPossible;
      _canBeExcludedWhenZeroTerminated = canBeExcludedWhenZeroTerminated;
      _constantNumberOfElements = constantNumberOfElements;
      _asteriskIgnoresData = asteriskIgnoresData;
    }

    /**
     * Buffers are numbered from 1 in key iteration order, so buffers at parameters 0 and 2 get
     * numbers 1 and 2 in whatever order the map yields them.
     */
    public Collection<SingleBufferDescriptor> getSingleBufferDescriptors( IMethodCall mc )
    {
      Collection<BufferUsageDescriptor.SingleBufferDescriptor> bufferDescriptors = new ArrayList<SingleBufferDescriptor>();
      int j = 1;
      for( Integer i : _sBufferElementType.keySet() ) {
        bufferDescriptors.add( new SingleBufferDescriptor( i, j, _size, _isSizeStrlen, _offset, _isOffsetStrlen, _sBufferElementType.get( i ),
                                                           _zeroNotPossible, mc, _canBeExcludedWhenZeroTerminated.containsKey( i ),
                                                           _constantNumberOfElements, _asteriskIgnoresData ) );
        j++;
      }
      return bufferDescriptors;
    }
    
    /**
     * True if any buffer parameter's descriptor is deref-affected; with no buffers the loop does
     * not run and the result is false.
     */
    public boolean containDerefAffected() {
    	for( Integer i : _sBufferElementType.keySet() ) {
    		if (getParameterDescriptor(i).isDerefAffected()){
    			return(true);
    		}
    	}
    	return(false);
    }

    /**
     * One buffer argument of one call, with a copy of its descriptor's count, offset and flags.
     */
    public static final class SingleBufferDescriptor implements Serializable
    {
      private static final long serialVersionUID = -2810288042035859123L;

      /**
       * Parameter index of this buffer in the call's argument list.
       */
      private final int _buffer;
      /**
       * Position of this buffer among the method's buffers, counted from 1.
       */
      private final int _bufferNumber;
      private final int _size;
      private final boolean _isSizeStrlen;
      private final int _offset;
      private final boolean _isOffsetStrlen;
      private final String _bufferElementType;

      private final boolean _zeroNotPossible;
      private final IMethodCall _methodCall;
      private final boolean _canBeExcluded;
      private final int _constantNumberOfElements;
      private final boolean _asteriskIgnoresData;

      SingleBufferDescriptor( int buffer, int bufferNumber, int size, boolean isSizeStrlen,
                              int offset, boolean isOffsetStrlen, String bufferElementType,
                              boolean zeroNotPossible, IMethodCall methodCall,
                              boolean canBeExcluded, int constantNumberOfElements,
                              boolean asteriskIgnoresData )
      {
        _buffer = buffer;
        _bufferNumber = bufferNumber;
        _size = size;
        _isSizeStrlen = isSizeStrlen;
        _offset = offset;
        _isOffsetStrlen = isOffsetStrlen;
        _bufferElementType = bufferElementType;
        _zeroNotPossible = zeroNotPossible;
        _methodCall = methodCall;
        _canBeExcluded = canBeExcluded;
        _constantNumberOfElements = constantNumberOfElements;
        _asteriskIgnoresData = asteriskIgnoresData;
      }

      public IMethodCall getMethodCall()
      {
        return _methodCall;
      }

      public boolean isDestanationBuffer()
      {
        // Parameter index 0, the first argument, counts as the destination buffer.
        return _buffer == 0;
      }

      public boolean isSizeStrlen()
      {
        return _isSizeStrlen;
      }

      public boolean isOffsetStrlen()
      {
        return _isOffsetStrlen;
      }

      public ISimpleExpression getNumberOfElements( IMethodCall mc )
      {
        // A fixed count of 16 becomes the constant 16 typed as int in the calling method's
        // language dialect.
        if( _constantNumberOfElements >= 0 ) {
          return( IntegerConstant.get( ULanguage.getInt( mc.getCfg().getMethod().getLanguageDialect() ),
                                       BigInteger.valueOf( _constantNumberOfElements ) ) );
        }
        // Otherwise the count is the size argument, or null if the call has too few arguments.
        return getParameter( mc, _size );
      }

      public ISimpleExpression getBuffer( IMethodCall mc )
      {
        return getParameter( mc, _buffer );
      }

      public ISimpleExpression getOffset( IMethodCall mc )
      {
        // An offset index of -1 means no offset, giving null.
        return _offset >= 0 ? getParameter( mc, _offset ) : null;
      }

      /**
       * Resolves the model's element type name in the caller's project; if that fails, falls back
       * to the element type of the formal buffer parameter, unless the method is incomplete.
       */
      public IModelGeneralType getBufferElementType( IMethodCall mc )
      {
        IModelMethod targetMethod = mc.getTargetMethod();
        long methodFlags = targetMethod.getFlags();
        // Varargs methods skip the missing-name check and go on to the lookup even with a null
        // name.
        if( !UFlags.isVarargs( methodFlags ) ) { // for varargs (...) type may be undefined
          if( _bufferElementType == null ) {
            Logger.INSTANCE.warn( "Element type not defined for method: " + targetMethod );
            return null;
          }
        }
        IModelProject project = getProject( mc );
        if( project == null ) {
          Logger.INSTANCE.warn( "project == null, hotspot ignored" );
          return null;
        }
        IModelGeneralType result;
        try {
          result = project.findGeneralType( _bufferElementType );
        }
        catch( LanguageModelException e ) {
          // a name the model cannot resolve is treated as not found
          result = null;
        }
        if( result == null ) {
          // Complete methods can fall back to their declared parameter type; incomplete ones only
          // log and return null.
          if( !UFlags.isIncomplete( methodFlags ) ) {
            IModelGeneralType parameterType = UControlFlowElement.getFormalParameterType( mc, _buffer );
            return UModelGeneralType.getArrayElementType( parameterType );
          }
          Logger.INSTANCE.warn( "Element type not defined for incomplete method: " + mc.getTargetMethod() );
        }
        return result;
      }

      public boolean isZeroNotPossible()
      {
        return _zeroNotPossible;
      }

      public boolean canBeExcluded()
      {
        return _canBeExcluded;
      }

      private static IModelProject getProject( final IMethodCall mc )
      {
        // Uses the calling method's project, and only when that is null the project of its
        // declaring type.
        IModelMethod m = mc.getCfg().getMethod();
        IModelType declaringType = m.getDeclaringType();
        IModelProject p = m.getProject();
        if( p == null && declaringType != null ) {
          return declaringType.getProject();
        }
        return p;
      }

      public int getBufferNumber() {
        return _bufferNumber;
      }

      public boolean asteriskIgnoresData() {
        return _asteriskIgnoresData;
      }

      private static ISimpleExpression getParameter( IMethodCall methodCall, int index )
      {
        ISimpleExpression[] parameters = methodCall.getParameters();
        // An index past the argument count gives null, for example index 3 on a call with two
        // arguments.
        return parameters.length > index ? parameters[ index ] : null;
      }
    }
  }

  /**
   * Collects one method's attributes across interpret calls, validates them in end, and builds a
   * BufferUsageDescriptor in createMethodDescriptor.
   */
  private final static class BufferUsageInterpreter extends ModelAspectInterpreter
  {
    private int _size = -1;
    private boolean _isSizeStrlen = false;
    private int _offset = -1;
    private boolean _isOffsetStrlen = false;
    private Map<Integer, String> _sBufferElementType = new HashMap<Integer, String>();
    private boolean _zeroNotPossible = false;
    private boolean _asteriskIgnoresData = false;
    private Map<Integer, Boolean> _canBeExcludedWhenZeroTerminated = new HashMap<Integer, Boolean>();

    private static final String _STRLEN = "strlen";
    private static final int _UNINITIALIZED = -1;

    BufferUsageInterpreter()
    {}

    /**
     * Restores every field to its initial default, with new maps so earlier descriptors keep the
     * maps they were given.
     */
    public void clearState()
    {
      super.clearState();
      _size = _UNINITIALIZED;
      _isSizeStrlen = false;
      _offset = _UNINITIALIZED;
      _isOffsetStrlen = false;
      _sBufferElementType = new HashMap<Integer, String>();
      _zeroNotPossible = false;
      _asteriskIgnoresData = false;
      _canBeExcludedWhenZeroTerminated = new HashMap<Integer, Boolean>();
    }

    /**
     * Accepts every parameter attribute; interpret silently ignores names other than buffer, size
     * and offset.
     */
    public boolean match( IMethodElement.Parameter param, ModelAttribute attr )
    {
      return true;
    }

    public void interpret( IMethodElement.Parameter param, ModelAttribute attr ) throws ModelException
    {
      String attrName = attr.getAttributeName();
      if( "buffer".equals( attrName ) ) {
        super.interpret( param, attr );

        int bufferIndex = param.getIndex();
        // A buffer attribute given twice for the same parameter index is a redefinition error.
        if( _sBufferElementType.containsKey( bufferIndex ) ) {
          throwRedefinitionException( param, attr );
        }
        // The element type name may be absent, leaving null for getBufferElementType to handle.
        _sBufferElementType.put( bufferIndex, attr.getProperty( "elementType" ) );
      }
      else if( "size".equals( attrName ) ) {
        // getIndex rejects a second size attribute; object "strlen" marks the count as a string
        // length, and any other non-null value is an error.
        _size = getIndex( param, attr, _size );

        String arg = attr.getProperty( "object" );
        if( _STRLEN.equals( arg ) ) {
          _isSizeStrlen = true;
        }
        else if( arg != null ) {
          throw new IllegalArgumentException( "Improper value of 'object' attribute for method" + getMethod() + " : " + arg );
        }
      }
      else if( "offset".equals( attrName ) ) {
        // Same rules as size: one offset only, and object may only be "strlen" or absent.
        _offset = getIndex( param, attr, _offset );

        String arg = attr.getProperty( "object" );
        if( _STRLEN.equals( arg ) ) {
          _isOffsetStrlen = true;
        }
        else if( arg != null ) {
          throw new IllegalArgumentException( "Improper value of 'object' attribute for method" + getMethod() + " : " + arg );
        }
      }
    }

    public boolean match( IMethodElement.Method m, ModelAttribute attr )
    {
      return true;
    }

    public void interpret( IMethodElement.Method m, ModelAttribute attr ) throws ModelException
    {
      // Only asteriskIgnoresData is read; when absent the earlier value stays, and parseBoolean
      // yields false for anything but "true" in any letter case.
      String asteriskIgnoresData = attr.getProperty( "asteriskIgnoresData" );
      if (asteriskIgnoresData != null){
        _asteriskIgnoresData = Boolean.parseBoolean( asteriskIgnoresData );
      }
    }

    public IModelDescriptor[] end() throws ModelException
    {
      // A method without buffer attributes yields no descriptor even if size was given; one with
      // buffers but no size is rejected.
      if( _sBufferElementType.isEmpty() ) {
        return IModelDescriptor.EMPTY;
      }
      if( _size == _UNINITIALIZED ) {
        throw new IncompleteModelException( "Property 'size' should be defined" );
      }
      return super.end();
    }

    protected ModelMethodDescriptor createMethodDescriptor( ModelAspectId aspect, AffectedElementsCollector aec )
      throws ModelException
    {
      // The fixed count is always -1 here, and this interpreter never sets the zero flag or the
      // exclusion map, so they stay false and empty.
      return new BufferUsageDescriptor( aspect, aec.getParametersDescriptors(),
                                        _size, _isSizeStrlen, _offset, _isOffsetStrlen,
                                        _sBufferElementType, _zeroNotPossible, _canBeExcludedWhenZeroTerminated,
                                        -1, _asteriskIgnoresData );
    }

    private int getIndex( IMethodElement.Parameter param, ModelAttribute attr, int oldValue ) throws ModelRedefinitionException
    {
      // Any value other than _UNINITIALIZED means the attribute was already seen for this method.
      if( oldValue != _UNINITIALIZED ) {
        throwRedefinitionException( param, attr );
      }
      return param.getIndex();
    }

    protected ModelAspectId getAspect( ModelAttribute attr )
    {
      return ModelAspectId.BUFFER_USAGE;
    }

    protected String getAttributeName()
    {
      return "buffer";
    }

    protected IMethodDescriptor.LValueDescriptor getLValueDescriptor( ModelAttribute attr )
    {
      return super.getLValueDescriptor( attr );
    }

    protected IMethodDescriptor.LValueDescriptor getDefaultValueDescriptor()
    {
      // Parameters without an explicit descriptor default to AFFECTED.
      return IMethodDescriptor.LValueDescriptor.AFFECTED;
    }
  }

  /**
   * Applied when the state branches at a buffer call: initializes the rule state for one buffer
   * and starts tracking the value that limits it.
   */
  protected static class SuspiciousPointTransition implements IStateTransition
  {
    private static final long serialVersionUID = 703532393863027597L;

    private final IMethodCall _methodCall;
    private final BufferUsageDescriptor.SingleBufferDescriptor _singleDescriptor;
    private final BufferUsageDescriptor _descriptor;

    protected SuspiciousPointTransition( IMethodCall methodCall, BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor,
                                         BufferUsageDescriptor descriptor )
    {
      _methodCall = methodCall;
      _singleDescriptor = singleDescriptor;
      _descriptor = descriptor;
    }

    /**
     * Gets the count's region, replacing it for strlen-sized buffers of unknown length by a
     * synthetic region, tracks it, and then may start the violation search.
     */
    public void apply( SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      Region region = getSuspiciousRegion( _methodCall, _singleDescriptor, _descriptor, ruleState );
      if( region != null ) {
        // For a strlen count, an unknown length L becomes a new unknown bound to L + 1; with a
        // strlen offset of unknown length M it becomes (L + 1) + M.
        if( _singleDescriptor.isSizeStrlen() && region instanceof ScalarRegion ) {
          ISimulationContext context = ruleState.getSimulationContext();
          PathSimulationState path = ruleState.getSimulationState();
          Value stringLength = UStringsSimulation.getStringLength( context, (ScalarRegion)region );
          boolean isUnknownStringLength = stringLength instanceof UnknownValue;
          // A known string length leaves the scalar region itself tracked.
          if( isUnknownStringLength ) {
            IModelGeneralType intType = UTypes.getIntegerType( ruleState.getLanguageDialect() );
            UnknownValue resultIndex = path.createUnknownValue();
            BinaryExpression be = new BinaryExpression( BinaryOperator.PLUS, (UnknownValue)stringLength, UConstant.getOne( intType ) );
            path.createBinaryExpressionFact( resultIndex, be );
            
            ISimpleExpression offsetExpr = _singleDescriptor.getOffset( _methodCall );
            if( offsetExpr instanceof ILValue ) {
              Region offsetRegion = USimulationState.getRegion( context, (ILValue)offsetExpr );
              if( _singleDescriptor.isOffsetStrlen() && offsetRegion instanceof ScalarRegion ) {
                Value offsetLength = UStringsSimulation.getStringLength( context, (ScalarRegion)offsetRegion );

                BinaryExpression offsetBe = new BinaryExpression( BinaryOperator.PLUS, resultIndex, offsetLength );
                resultIndex = path.createUnknownValue();
                path.createBinaryExpressionFact( resultIndex, offsetBe );
              }
            }

            // The synthetic region wraps the final unknown index so it can be tracked like a real
            // one.
            region = FakeRegionsFactory.create( resultIndex, intType, path );
          }
        }
        ruleState.getRuleListener().addTracked( region );
      }

      // The listener is the BufferUsageMatcher created for this state; the search starts once a
      // suspicious point is found and no violation has yet been recorded.
      if( ( (SuspiciousPointMatcher)ruleState.getRuleListener() ).suspiciousPointFound() ) {
        if( !ruleState.getRuleListener().hasViolation() ) {
          ruleState.activateViolationSearch();
        }
      }
    }

    /**
     * Keeps no state of its own, so unsharing needs no action.
     */
    public final void simulationStateUnshared( SimulationBasedRuleEnforcer.RuleState ruleState )
    {}

    /**
     * Initializes the rule state as a side effect even when it returns null, which happens when
     * the count is not an lvalue and nothing gets tracked.
     */
    protected Region getSuspiciousRegion( final IMethodCall methodCall, BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor,
                                          BufferUsageDescriptor descriptor, SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      ISimpleExpression numberOfElements = singleDescriptor.getNumberOfElements( methodCall );
      ISimpleExpression bufferExpression = singleDescriptor.getBuffer( methodCall );

      IModelGeneralType elementType = singleDescriptor.getBufferElementType( methodCall );
      // Element size 0 is raised to 1; the casts that follow rely on checkSuspiciousPoint having
      // accepted the buffer and its type.
      BigInteger elementSize = BigInteger.valueOf( Math.max( elementType.getSize(), 1 ) ); // protection from size = 0
      ( (BufferOverflowRuleState)ruleState ).initialize( methodCall, (ITyped)numberOfElements, (ILValue)bufferExpression, elementSize, descriptor );

      if( numberOfElements instanceof ILValue ) {
        // The count's region is fetched without registering a listener.
        return USimulationState.getRegionNoListening( ruleState.getSimulationContext(), (ILValue)numberOfElements );
      }
      
      return null;
    }
  }


}
