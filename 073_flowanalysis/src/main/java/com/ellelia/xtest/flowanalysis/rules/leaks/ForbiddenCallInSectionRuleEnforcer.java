package com.ellelia.xtest.flowanalysis.rules.leaks;

import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.CommonLockRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.models.ILanguageModelProvider;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.nls.IResourceProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reports a call of a forbidden method (a method having one of the given model aspects) made while
 * a lock is held: the section begins where a lock method of the mutex models acquires the lock and
 * ends where a release method releases it. A path leaving the section or ending inside it is not a
 * violation of this rule.
 */
public abstract class ForbiddenCallInSectionRuleEnforcer extends ResourceLeaksRuleEnforcer {

  /**
   * The matcher for forbidden methods, built from the models of the forbidden aspects.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _forbiddenCallMatcher;

  /**
   * Methods that are never forbidden calls (try locks, unless they are to be reported).
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _allowedCallMatcher;

  /**
   * The forbidden calls are the lock acquisitions of the parameters' models (aspect
   * {@link ModelAspectId#DOUBLE_LOCK}).
   */
  protected ForbiddenCallInSectionRuleEnforcer( MultithreadingRuleParameters params, ParameterizableMap parameters ) {
    this( params, parameters, UModels.getResourceProviderForLanguageModel( ILanguageModelProvider.JAVA ),
          ModelAspectId.DOUBLE_LOCK );
  }

  /**
   * @param resourceProvider the resources of the language models
   * @param aForbiddenAspects the model aspects of the forbidden methods
   */
  protected ForbiddenCallInSectionRuleEnforcer( MultithreadingRuleParameters params, ParameterizableMap parameters,
                                                IResourceProvider resourceProvider, ModelAspectId... aForbiddenAspects ) {
    // The superclass is built on the mutex models, which give the lock and release methods. The
    // forbidden and allowed matchers use a separate builder loaded from the forbidden aspects'
    // models.
    super( params.getModelersBuilder( UModels.getXmlModels( ModelAspectId.MUTEX_MODEL ), resourceProvider ), params,
           parameters );
    IModelersBuilder<ModelMethodDescriptor> forbiddenBuilder =
      params.getModelersBuilder( getXmlModels( aForbiddenAspects ), resourceProvider );
    _forbiddenCallMatcher =
      new MethodCallMatcher<ModelMethodDescriptor>( UModels.getModeler( forbiddenBuilder, aForbiddenAspects ) );
    // The allowed methods are taken from the same builder as the forbidden ones, using aspect
    // NO_DLOCK_METHOD_MODEL.
    _allowedCallMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
      UModels.getModeler( forbiddenBuilder, ModelAspectId.NO_DLOCK_METHOD_MODEL ) );
  }

  /**
   * The model streams of all aspects are joined in the given order. No aspects gives an empty
   * array.
   */
  private static InputStream[] getXmlModels( ModelAspectId[] aAspects ) {
    List<InputStream> result = new ArrayList<InputStream>();
    for( ModelAspectId aspect : aAspects ) {
      Collections.addAll( result, UModels.getXmlModels( aspect ) );
    }
    return result.toArray( new InputStream[result.size()] );
  }

  /**
   * @return <code>true</code> when a forbidden call made with any value is reported;
   *         <code>false</code> when only a forbidden call on the held lock itself is
   */
  protected abstract boolean forbiddenCallOnAnyVariable();

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new ForbiddenCallDetector( state );
  }

  /**
   * Leaving the section without releasing the lock is not a violation of this rule.
   */
  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return new PathBuilderListener() {
    };
  }

  @Override
  protected boolean shouldReportOnThreadTerminator() {
    // A thread ending while a lock is held is not reported by this rule either.
    return false;
  }

  /**
   * The error message names the forbidden method.
   */
  @Override
  protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
    return false;
  }

  @Override
  public boolean usesSlices() {
    return true;
  }

  private final class ForbiddenCallDetector extends ResourceLeaksDetector {

    ForbiddenCallDetector( RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( IPathElement pathElement ) {
      // Only one violation is reported per path: after the first, entries go straight to the
      // superclass handling without being checked.
      if( !hasViolation() && (pathElement instanceof MethodEntering) ) {
        MethodEntering entering = (MethodEntering)pathElement;
        Region lock = getHeldLockCalledWith( entering );
        if( lock != null ) {
          String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                                            entering.getTargetMethod().getName() );
          violate( lock, ForbiddenCallInSectionRuleEnforcer.this, sMessage );
          // Returning here skips the superclass handling of the reported entry.
          return false;
        }
      }
      return super.preSimulation( pathElement );
    }

    /**
     * @return the held lock the forbidden call is reported on, or <code>null</code> when the
     *         method entered is not a forbidden call in the section
     */
    private Region getHeldLockCalledWith( MethodEntering entering ) {
      // The default tracked set holds the locks currently held. With none held, no call can be
      // inside a section.
      TrackedSet locks = getState().getDefaultTrackedSet();
      if( locks.isEmpty() ) {
        return null;
      }
      IMethodCall call = entering.getMethodCall();
      ModelMethodDescriptor descriptor =
        _forbiddenCallMatcher.getAssociatedObject( call, entering.getTargetMethod(), getState().getSimulationState() );
      // A method matching the allowed models is never a forbidden call, even when a forbidden
      // model also matches it.
      if( (descriptor == null)
          || _allowedCallMatcher.match( call, entering.getTargetMethod(), getState().getSimulationState() ) ) {
        return null;
      }
      if( forbiddenCallOnAnyVariable() ) {
        // Any held lock is reported here. The set is known to be non-empty, so the first lock in
        // the container's iteration order is always available.
        return locks.getContainer().iterator().next();
      }
      // In this mode, only a held lock that is among the regions affected by the call is reported.
      for( Region region : UResourceLeaks.RESOURCES_TRAVERSER.getAffectedRegions( call, descriptor,
                                                                                  getState().getSimulationContext() ) ) {
        // the holder of a recursive mutex may lock it again
        if( locks.contains( region ) && !CommonLockRuleEnforcer.isRecursive( region ) ) {
          return region;
        }
      }
      return null;
    }
  }
}
