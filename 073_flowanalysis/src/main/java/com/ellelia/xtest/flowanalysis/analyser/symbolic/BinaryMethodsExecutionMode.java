package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.UMethodDescriptor;

/**
 * Container for mode used to simulate binary methods. It
 * allows to define store matcher which will say which parameters or returned value should point to some other
 * variables after method is executed. It also says which parameters and return value should be invalidated by
 * unknown values and decides if user model should be used.
 */
public class BinaryMethodsExecutionMode {

  /**
   * Nullable: null leaves the decision to the caller, as in EXECUTION_MODE_DEFAULT, while TRUE and
   * FALSE force it.
   */
  private final Boolean _assignUnknownValuesToParams;
  private final boolean _useSimulationModel;
  private final IMethodCallMatcher<? extends IMethodDescriptor> _storeMatcher;
  private final IMethodDescriptor _defaultMethodDescriptor;

  /**
   * What should non reference things have assigned when binary method is simulated, is method will affect
   * parameters.
   */
  public BinaryMethodsExecutionMode( Boolean assignUnknownValuesToParams,
    boolean rememberReferenceToParametersAndReturnedValue ) {
    this( assignUnknownValuesToParams, rememberReferenceToParametersAndReturnedValue, true );
  }

  public BinaryMethodsExecutionMode( Boolean assignUnknownValuesToParams,
    boolean rememberReferenceToParametersAndReturnedValue, boolean useSimulationModel ) {
    // The boolean picks a matcher that matches every call or none; EMPTY_DESCRIPTOR is the
    // fallback when the matcher returns null.
    this( assignUnknownValuesToParams, rememberReferenceToParametersAndReturnedValue
      ? IMethodCallMatcher.TRUE_MATCHER
      : IMethodCallMatcher.FALSE_MATCHER, UMethodDescriptor.EMPTY_DESCRIPTOR, useSimulationModel );
  }

  /**
   * @param defaultMethodDescriptor method descriptor used when the store matcher returns <code>null</code>
   */
  public BinaryMethodsExecutionMode( Boolean assignUnknownValuesToParams,
    IMethodCallMatcher<? extends IMethodDescriptor> storeMatcher, IMethodDescriptor defaultMethodDescriptor,
    boolean useSimulationModel ) {
    _assignUnknownValuesToParams = assignUnknownValuesToParams;
    _storeMatcher = storeMatcher;
    _useSimulationModel = useSimulationModel;
    _defaultMethodDescriptor = defaultMethodDescriptor;
  }

  /**
   * Returns the descriptor telling which parameters and whether the returned value are stored by the binary
   * method.
   */
  public IMethodStoreDescriptor getMethodStoreDescriptor(
    final MethodCallPathElement methodElement, PathSimulationState simulationState ) {
    // The profiler is stopped in finally so the timing ends even when the matcher throws.
    try {
      _STORE_PROFILER.start();
      IMethodCall methodCall = methodElement.getMethodCall();
      IMethodDescriptor methodDescriptor = _storeMatcher.getAssociatedObject( methodCall,
        methodElement.getTargetMethod(), simulationState );
      // A null result from the store matcher falls back to the default descriptor, so the returned
      // object never holds a null descriptor.
      final IMethodDescriptor descriptor = methodDescriptor != null
        ? methodDescriptor
        : _defaultMethodDescriptor;

      // The answer is fixed at this call; later changes to the simulation state do not alter it.
      return new IMethodStoreDescriptor() {

        @Override
        public boolean isParameterValueStored( int element ) {
          return descriptor.getParameterDescriptor( element ).isAffected();
        }

        @Override
        public boolean isReturnValueStored() {
          return descriptor.getReturnedValueDescriptor().isAffected();
        }
      };
    }
    finally {
      _STORE_PROFILER.stop();
    }
  }

  /**
   * The path element is ignored; every call gets the same configured value, which may be null.
   */
  public Boolean assignUnknownValuesToParams( MethodCallPathElement methodCallPathElement ) {
    return _assignUnknownValuesToParams;
  }

  public boolean executeSimulationModel() {
    return _useSimulationModel;
  }

  // PREDEFINED CONSTANTS - EXECUTION MODES FOR BINARY METHODS

  public static final BinaryMethodsExecutionMode EXECUTION_MODE_EMPTY_METHODS_DONT_STORE_REFERENCES = new BinaryMethodsExecutionMode(
    Boolean.TRUE, false );

  /**
   * Default mode: references to parameters and returned value are not stored.
   */
  public static final BinaryMethodsExecutionMode EXECUTION_MODE_DEFAULT = new BinaryMethodsExecutionMode(
    null, false );

  // PERFORMANCE PROFILING
  private static final PerformanceMeter _STORE_PROFILER = UProfiler.getMeter( "BinaryMethodsExecutionMode.storeMatcher" );

}
