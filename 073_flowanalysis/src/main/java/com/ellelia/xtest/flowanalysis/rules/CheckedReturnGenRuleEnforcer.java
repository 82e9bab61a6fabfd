package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UElementInfo;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Checks if the result of a called method is checked.
 */
public final class CheckedReturnGenRuleEnforcer extends CheckedReturnRuleEnforcer {
  public static final String USER_METHODS = "userMethods"; //$NON-NLS-1$
  public static final String USER_METHODS_EXCLUDED = "userMethodsExcluded"; //$NON-NLS-1$
  public static final String LIBRARY_METHODS = "libraryMethods"; //$NON-NLS-1$

  private IMethodCallMatcher<ModelMethodDescriptor> _checkReturnMatcher = null;

  private List<Violation> _violationsList = null;
  private IPathElement _suspiciousPoint = null;
  private boolean _bCheckedOnAnyPath = false;
  private FlowPath _possibleViolationPath = null;

  private boolean _bLibraryMethods = false;
  private IModelMethod _startMethod = null;
  private AbstractMethodMatcher<?> _userMethodMatcher = null;
  private AbstractMethodMatcher<?> _userMethodExcludedMatcher = null;

  public CheckedReturnGenRuleEnforcer( InputStream model, ParameterizableMap mapParameters, IRuleDescriptor descriptor ) {
    super( mapParameters, descriptor );
    final IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( new InputStream[]{model},
        new IModelInterpreter[]{
            new SingleAffectedValueInterpreter( ModelAspectId.CHECK_RETURN_MODEL, "checkRet" )} ); //$NON-NLS-1$

    _checkReturnMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                                                                       builder.getModeler( ModelAspectId.CHECK_RETURN_MODEL ) );

    _bLibraryMethods = mapParameters.getBooleanValue( LIBRARY_METHODS );

    final List<IElementInfo> userMethods = mapParameters.getListValue( USER_METHODS );
    _userMethodMatcher = UElementInfo.composeMethodMatcher( ModelAspectId.USER_METHODS, userMethods, null, "user", //$NON-NLS-1$
                                                            FAExtensions.getXmlModelElementFactory() );

    final List<IElementInfo> userMethodsExcluded = mapParameters.getListValue( USER_METHODS_EXCLUDED );
    _userMethodExcludedMatcher = UElementInfo.composeMethodMatcher( ModelAspectId.USER_METHODS_EXCLUDED,
                                                                    userMethodsExcluded, null, "userExclude", FAExtensions.getXmlModelElementFactory() ); //$NON-NLS-1$
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
    return new CheckedReturnGenSPMatcher( state );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new CheckedReturnGenViolationDetector( state );
  }

  // adds another violated path
  private void addViolation( FlowPath violationPath ) {
    // Only called after a suspicious point has been matched, so _startMethod names the called
    // method whose result is being tracked; the message pattern takes that name as its only
    // argument.
    final String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[]{_startMethod.getName()} );
    // Each violation starts at the path's own beginning pointer, so several paths from the same
    // suspicious point can be kept side by side in the list.
    _violationsList.add( new Violation( violationPath, violationPath.getViolationBeginningPointer(), this, sMessage, 'P' ) );
  }

  // unless the value was checked on some path, report the first found violation
  protected void postBuildPaths() {
    // The base class builds the paths first; the flags and lists read below are set while those
    // paths are simulated.
    super.postBuildPaths();
    // no violation
    if( _bCheckedOnAnyPath ) {
      // A single path that checks, returns or throws the value suppresses the report for every
      // other path.
      return;
    }
    // When no path used the value, the path stored at the suspicious point is reported instead, so
    // an ignored result is still flagged.
    if( _violationsList.isEmpty() ) {
      // there is a possible violation, but violation is not yet found
      addViolation( _possibleViolationPath );
    }
    // At most one violation is reported: the loop returns after its first element.
    for( Iterator iterator = _violationsList.iterator(); iterator.hasNext(); ) {
      Violation violation = (Violation)iterator.next();
      reportViolation( violation );
      return;
    }
  }

  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider( violation, null, violation.getBeginning().getPathElement() );
  }

  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    if( element instanceof MethodExit ) {
      final MethodExit methodExit = (MethodExit)element;
      // Only calls whose result is assigned to a variable can be suspicious; with no defined
      // variable there is nothing to track.
      return methodExit.getMethodCall().getDefinedVariable() != null;
    }
    return false;
  }

  private final class CheckedReturnGenSPMatcher extends ForwardSuspiciousPointMatcher {

    protected CheckedReturnGenSPMatcher( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void postSimulation( IPathElement element ) {

      if( !(element instanceof MethodExit) ) {
        super.postSimulation( element );
        return;
      }

      final MethodExit methodExit = (MethodExit)element;

      // Null when the result is discarded; the element is then never suspicious and goes straight
      // to the base handling.
      final ILValue value = methodExit.getMethodCall().getDefinedVariable();

      boolean bSuspicious = false;

      if( value != null ) {
        // 1. here we check if return-check-model contains this method
        if( _bLibraryMethods ) {
          // The library model is consulted only when library methods are enabled; a non-null
          // descriptor means the model requires this method's result to be checked.
          final IMethodDescriptor model = _checkReturnMatcher.getAssociatedObject( methodExit.getMethodCall(),
                                                                                   methodExit.getTargetMethod(),
                                                                                   getState().getSimulationState() );
          if( model != null ) {
            bSuspicious = true;
          }
        }

        // 2. here we include user methods
        if( !bSuspicious ) {
          // User methods are matched only when the library model did not already mark the call.
          if( _userMethodMatcher.match( methodExit.getTargetMethod() ) ) {
            bSuspicious = true;
          }
        }
        // 3. but here we exclude the excluded user methods
        if( bSuspicious ) {
          // Exclusion is applied last, so it overrides both the library model and the user list.
          if( _userMethodExcludedMatcher.match( methodExit.getTargetMethod() ) ) {
            bSuspicious = false;
          }
        }

      }

      if( bSuspicious ) {
        // we have found a possible violation path
        addTracked( USimulationState.getRegion( getSimulationContext(), value ) );

        // some violation can already be checked as nonViolation, but the current case could check on tracked region
        _bCheckedOnAnyPath = false;

        // Store the path for later use in the worst case scenario.
        _possibleViolationPath = getPath().clone();
        _startMethod = methodExit.getTargetMethod();
        // if we already reported the suspicious point, don't recreate the violation list and continue collecting violation paths
        if( !element.equals( _suspiciousPoint ) ) {
          _suspiciousPoint = element;
          _violationsList = new ArrayList<Violation>();
        }
      }

      super.postSimulation( element );
    }

  }

  private final class CheckedReturnGenViolationDetector extends ForwardViolationDetector {

    protected CheckedReturnGenViolationDetector( RuleState state ) {
      super( state );
      // we don't enter methods to check their return values
      getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.DONT_ENTER );
      getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {

      // check if a violation path ends on an already found violation
      for( Violation violatedPath : _foundViolations ) {
        if( element.equals( violatedPath.getPath().getFlowPath().getLastPathElement() ) ) {
          violate( CheckedReturnGenRuleEnforcer.this, violatedPath.getErrorMessagePattern() );
          return super.preSimulation( element );
        }
      }

      // initial analysis for a new non-violation path
      if( isTrackedRegionChecked( getState(), getSimulationContext(), element ) ) {
        // the return value is checked, stop tracking it
        getState().getDefaultTrackedSet().clear();
        // some remaining paths will not violate, as soon as a tracked region is not affected
        _bCheckedOnAnyPath = true;
      }
      // then for the violation case
      else if( isTrackedRegionUsed( getState(), getSimulationContext(), element ) ) {
        // report, that the return of the function is ignored
        addViolation( getPath().clone() );
        // Clearing the tracked set stops the same path from adding further violations for this
        // value.
        getState().getDefaultTrackedSet().clear();
      }
      // the tracked value is returned or thrown, so it is passed on to the caller
      else if( isTrackedRegionReturned( getState(), getSimulationContext(), element ) ) {
        // stop tracking the value
        getState().getDefaultTrackedSet().clear();
        // some remaining paths will not violate, as soon as a tracked region is not affected
        _bCheckedOnAnyPath = true;
      }

      // add the variable assigned from tracked values to tracked set
      addAffectedToTracked( getState(), getSimulationContext(), element );

      return super.preSimulation( element );
    }

  }
}
