/*
 * Abstract rule enforcer that reports uses of data whose only definition is a default definition:
 * path elements flagged DEFAULT_DEFINITION and not L_FLAG_INJECTED mark regions as tracked, and
 * the detector subclasses report later uses of those regions. The constructor flag _bNoDefaultInit
 * selects one of two modes. Without it, only non-boolean fields and globals qualify and a plain
 * TrackedSet is used. With it, a NotInitializedRegionsTrackedSet is used, which the NoDefaultInit
 * detectors update on assignments and copies. ConstParamIncorrectUsageDetector also checks, at
 * method exits, whether arguments passed to const parameters refer to not-initialized data.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.rules.RuleListener.EmptyRuleListener;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;
import com.ellelia.xtest.flowanalysis.util.UMethodInfo;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.IModelMemberMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.results.api.PathElementAnnotation;

import java.util.Iterator;
import java.util.Set;

/**
 * Abstract class for rule enforcer detecting incorrect usage of uninitialized data.
 */
public abstract class NotInitializedUsageRuleEnforcer extends IncorrectUsageRuleEnforcer {

  /** No default initialization */
  protected final boolean _bNoDefaultInit;

  /**
   * Reaches only the NotInitializedRegionsTrackedSet built in getTrackedSet, so it has an effect
   * only when _bNoDefaultInit is true.
   */
  private final IModelMemberMatcher _ignoredFieldMatcher;
  /**
   * Built once per enforcer; the completion listener and every detector's
   * getBinaryMethodsExecutionMode return this same instance.
   */
  private final BinaryMethodsExecutionMode _binaryMethodsExecutionMode;
  
  /**
   * Constructor.
   */
  protected NotInitializedUsageRuleEnforcer(IDefaultValuesFactory defaultValuesFactory,
                                            ParameterizableMap params) {  
    // Uses default-initialization mode (bNoDefaultInit false), ignores no fields, and lets the
    // default values factory guide the lvalue traversal.
    this (params, 
          new LValueTraverser(new DefaultInitLValueTraverserGuide(defaultValuesFactory)), 
          IModelMemberMatcher.FALSE_MATCHER, 
          false);
  }

  /**
   * Constructor.
   */
  protected NotInitializedUsageRuleEnforcer(ParameterizableMap params, 
                                            ILValueTraverser lValueTraverser,
                                            IModelMemberMatcher ignoredFieldMatcher,
                                            boolean bNoDefaultInit) {
    // The superclass receives a matcher for method calls described by the initializer model.
    super(params, lValueTraverser,
          new MethodCallMatcher(UModels.getModeler(ModelAspectId.INITIALIZER_MODEL)));
    
    _bNoDefaultInit = bNoDefaultInit;
    _ignoredFieldMatcher = ignoredFieldMatcher;
    _binaryMethodsExecutionMode = new BinaryMethodsExecutionMode(null, true, false);
  }

  /** {@inheritDoc} */
  @Override protected final TrackedSet getTrackedSet(int trackedSetNumber, 
                                                     Set<Region> initialSet, 
                                                     RuleState state) {
    // The tracked-set type follows the mode, and the NoDefaultInit detectors cast the default
    // tracked set to NotInitializedRegionsTrackedSet, so they work only when _bNoDefaultInit is
    // true.
    return _bNoDefaultInit
      ? new NotInitializedRegionsTrackedSet(initialSet, state, _ignoredFieldMatcher)
      : new TrackedSet(initialSet);
  }
  
  /** {@inheritDoc} */
  @Override public RuleListener createCompletionRuleListener(RuleState ruleState) {
    return new EmptyRuleListener(ruleState, true, _binaryMethodsExecutionMode);
  }

  /** {@inheritDoc} */
  @Override public boolean canBeSuspiciousPointImpl(IPathElement pe) {
    return match(pe);
  }
  
  /**
   * Checks if a path element fulfills conditions to mark incorrect point. 
   * @param pe {@link IPathElement}
   * @return true if the element matches
   */
  private boolean match(IPathElement pe) {
    // An element can be a suspicious point only if it has flag DEFAULT_DEFINITION and does not have
    // flag L_FLAG_INJECTED.
    if (!UCfeFlags.testFlag(pe.getCfgElement(), UCfeFlags.DEFAULT_DEFINITION) 
        || UCfeFlags.testFlag(pe.getCfgElement(), UCfeFlags.L_FLAG_INJECTED)) {
      // Non-default definitions and injected elements never start tracking, in either mode.
      return false;
    }

    // In no-default-init mode any non-injected default definition qualifies, whatever kind of
    // variable it defines.
    if (!_bNoDefaultInit) {
      // in case of default initialization, only fields and globals of non-boolean type match
      for (ILValue reg : ((IDefinition)pe).getDefinedVariables()) {
        // Every defined variable must pass: a single local, or a boolean field or global, rejects
        // the whole element. An element with no defined variables passes and returns true.
        if ((reg instanceof FieldAccess || reg instanceof GlobalVariable)) {
          if (UModelGeneralType.isBoolean(reg.getType())) {
            return false;
          } 
        } else {
          return false;
        }
      }
    }
    
    return true;
  }
  
  //
  // INNER CLASSES
  //

  protected abstract class DefaultDefinitionMatcher extends ForwardSuspiciousPointMatcher {
    
    /**
     * Set by preInitialization for the current element and read by the regionAssignment calls that
     * follow, so it must be called before that element's assignments are reported.
     */
    private boolean _bMatched = false;
    
    protected DefaultDefinitionMatcher(RuleState ruleState) {
      super(ruleState);
    }
    
    /** {@inheritDoc} */
    @Override public void preInitialization(IPathElement pe) {
      _bMatched = NotInitializedUsageRuleEnforcer.this.match(pe);
    }
    
    /** {@inheritDoc} */
    @Override public void regionAssignment(Region region, 
                                           Value assigned, 
                                           RegionAssignmentInfo assignmentInfo) {
      if (_bMatched) {
        // Only regions assigned by a matching element become tracked; assignments from other
        // elements leave the tracked set alone.
        addTracked(region);
      }
    }
    
  }

  
  /**
   * Abstract flow analysis detector for NotInitializedUsageRuleEnforcer classes.
   */
  protected abstract class NotInitializedUsageDetector extends IncorrectUsageDetector {

    /**
     * The element most recently passed to preSimulation; getPresentation treats it as the
     * MethodEntering of the analysed method.
     */
    private IPathElement _pathElement = null;

    public NotInitializedUsageDetector(RuleState ruleState, IncorrectUsageRuleEnforcer enforcer) {
      super(ruleState, enforcer);
    }

    /** {@inheritDoc} */
    @Override public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
      // The cast requires the detector to be built with a NotInitializedUsageRuleEnforcer as its
      // enforcer.
      return ((NotInitializedUsageRuleEnforcer)_enforcer)._binaryMethodsExecutionMode;
    }

    /** {@inheritDoc} */
    @Override public PresentationInformation getPresentation() {
      // adding additional information I step marks if problem is detected in method which is not annotated
      // as sythetic and problem is located directly in method body and does not have any source ranges 
      if (!hasViolation()
          && (_pathElement instanceof MethodEntering)
          && ((MethodEntering)_pathElement).getTargetMethod() != null
          && !UFlags.isSynthetic(((MethodEntering)_pathElement).getTargetMethod().getFlags())
          && shouldProcessMethodBody() == Boolean.TRUE
          && hasNoSourceRangesOnPathInsideMethod()) {
        // Returned instead of the normal presentation when there is no violation and the entered,
        // non-synthetic method's body is processed but none of its own steps carry a source
        // location.
        return new PresentationInformation("!",
                                           getState().getDefaultTrackedSet(),
                                           new PathElementAnnotation(Messages.NOT_INTIALIZED_HIDDEN_METHOD_PATH,
                                                                     "info")); // $NON-NLS-1$
      }
      return super.getPresentation();
    }

    /** {@inheritDoc} */
    @Override public boolean preSimulation(IPathElement pe) {
      _pathElement = pe;
      return super.preSimulation(pe);
    }

    @Override protected Region getIncorrectlyUsedRegion(ILValue lvalue) {
      // An element access whose own type is an array, such as one row of a two-dimensional array,
      // yields no region, so it is never reported as an incorrect use.
      if (lvalue instanceof ArrayElementAccess && lvalue.getType().isArray()) {
        return null;
      }
      return super.getIncorrectlyUsedRegion(lvalue);
    }
    
    /**
     * Skips the path up to _pathElement, then walks that method's body while tracking call depth.
     * If _pathElement is not on the path, the second loop never runs and the result is false.
     */
    private boolean hasNoSourceRangesOnPathInsideMethod() {
      FlowPath path = getState().getPath();
      Iterator<IPathElement> iter = path.iterator();
      IPathElement pe = null;

      // iter to _pathElement, which is MethodEntering to analyzed method
      while (iter.hasNext()) {
        pe = iter.next();
        if (pe == _pathElement) {
          break;
        }
      }

      // The first pass handles _pathElement itself, a MethodEntering, so level becomes 1. Trace
      // [Enter A, def, Call, Enter B, s, Exit B, Exit A, next]: def is counted, Call is skipped, s
      // at level 2 is ignored, and Exit A brings level to 0.
      int level = 0;
      int elementCount = 0;

      // An element is examined only if another element follows it. So when the matching exit is
      // the last path element, level stays above 0 and the result is false.
      while (iter.hasNext()) {
        if (pe instanceof MethodEntering) {
          ++level;
        } else if (pe instanceof MethodExit) {
          --level;
        }
        
        if (level == 0) {
          break;
        } 
        
        // Only elements directly in the analysed method are checked; call elements and nested
        // bodies are excluded.
        if (level == 1 && !(pe instanceof MethodCallPathElement)) {
          if (pe.getCfgElement().getSourceLocation() != null) {
            return false;
          }
          ++elementCount;
        }
        
        pe = iter.next();
      }
      
      // True needs a closed method body with at least one counted step, all of them without a
      // source location.
      return level == 0 && elementCount > 0;
    }
  }


  /**
   * Flow analysis detector for no default initialization.
   */
  protected class NoDefaultInitIncorrectUsageDetector extends NotInitializedUsageDetector {

    /**
     * Constructor
     * @param ruleState
     * @param enforcer
     */
    public NoDefaultInitIncorrectUsageDetector(RuleState ruleState, IncorrectUsageRuleEnforcer enforcer) {
      super(ruleState, enforcer);

      // This changes the guide of the enforcer's shared path-building environment while the
      // detector is being built, not only for this detector.
      if (NotInitializedUsageRuleEnforcer.this.shouldEnterToAllMethods()) {
        NotInitializedUsageRuleEnforcer.this.getPathBuildingEnvironment()
            .setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
      }
    }


    /** {@inheritDoc} */
    @Override public void regionCopy(Region src, Region dst) {
      RuleState ruleState = getState();
      // dst stops being tracked only if src is fully initialized, including its subregions. The
      // tracked set then copies its own per-region data before the superclass handles the copy.
      if (!getContainer().isNotInitializedOrContainsNotInitializedSubregions(src)) {
        ruleState.getDefaultTrackedSet().remove(dst);
      }
      ((NotInitializedRegionsTrackedSet)ruleState.getDefaultTrackedSet()).regionCopy(src, dst);
      // Runs after the tracked-set updates, so the superclass sees the tracked set after dst has
      // been updated.
      super.regionCopy(src, dst);
    }

    /**
     * Assigning a region counts as initializing it, so it is simply dropped from the default
     * tracked set.
     */
    @Override protected void assignRegion(Region region) {
      RuleState ruleState = getState();
      ruleState.getDefaultTrackedSet().remove(region);
    }

    /**
     * Throws ClassCastException when the enforcer is not in no-default-init mode.
     */
    protected NotInitializedRegionsTrackedSet getContainer() {
      return ((NotInitializedRegionsTrackedSet)getState().getDefaultTrackedSet());
    }
  }


  /**
   * Flow analysis detector for const parameters of called methods.
   */
  public final class ConstParamIncorrectUsageDetector extends NoDefaultInitIncorrectUsageDetector {

    /**
     * Constructor
     * @param ruleState
     * @param enforcer
     */
    public ConstParamIncorrectUsageDetector(RuleState ruleState, IncorrectUsageRuleEnforcer enforcer) {
      super(ruleState, enforcer);
    }

    /** {@inheritDoc} */    
    @Override public void regionRemoval(Region region) {
      // Removes from the underlying container rather than through the tracked set's own remove.
      getState().getDefaultTrackedSet().getContainer().remove(region);
    }

    /**
     * {@inheritDoc}
     * <p>Marks an array initialized only with constant values equal to 0 as initialized.
     */
    @Override public void arrayAllocation(ArrayRegion region, IValueProvider value) {
      
      // Only explicit initializer lists are considered: {0, 0} marks the region initialized, {0,
      // 1} does not. An empty set of values also counts as zero-initialized.
      if (value instanceof ArrayInitValueProvider) {
        // Every NotInitializedRegionsTrackedSet in the state is updated, not only the default one.
        for (TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
          if (trackedSet instanceof NotInitializedRegionsTrackedSet) {
            boolean zeroInitialized = true;
            for (ISimpleExpression valueElem : ((ArrayInitValueProvider)value).getSetValues().values()) {
              if (!UConstant.isZero(valueElem)) {
                zeroInitialized = false;
                break;
              }
            }
            if (zeroInitialized) {
              ((NotInitializedRegionsTrackedSet)trackedSet).addInitialized(region, false);
            }
          }
        }
      }
    }

    /**
     * {@inheritDoc}
     * <p>On method exit, checks whether const parameters of the called method refer to
     * not initialized data.
     */
    @Override public void postSimulation(IPathElement pe) {
      // The superclass finishes its post-simulation work before the const check runs.
      super.postSimulation(pe);
      if (pe instanceof MethodExit) {
        checkConstParameters((MethodExit)pe);
      }
    }

    private void checkConstParameters(MethodExit methodExit) {
      RuleState ruleState = getState();
      IFlowPathElementPointer lastElem = ruleState.getPath().getLastElementPointer();
      // Skips the check when the exit is the newest path element and does not directly follow its
      // entering, that is, when the callee's body was walked on this path.
      if (lastElem.getPathElement() == methodExit 
          && !(lastElem.getPrevious().getPathElement() instanceof MethodEntering)) {
        return;
      }
      NotInitializedRegionsTrackedSet container = getContainer();
      // When the container holds any initialized region, no const-parameter check is made at this
      // exit.
      if (container.hasInitializedRegion())
        return;

      IMethodCall methodCall = methodExit.getMethodCall();
      IModelMethod targetMethod = methodCall.getTargetMethod();
      IModelGeneralType[] paramGTypes = targetMethod.getParameterGeneralTypes();
      ISimpleExpression[] parameters = methodCall.getParameters();
      AbstractSimulationState simState = ruleState.getSimulationState();
      IMethodDescriptor constDescriptor = UMethodInfo.getMethodDescriptor(methodExit, 
                                             ModelAspectId.CONST_MODEL, 
                                             getPath().getSimulationContext().getGuide()
                                                  .getMethodInfoProvider());

      // Only lvalue arguments are checked. A parameter counts as const when its declared type is a
      // pointer to constant or, failing that, when the const-model descriptor marks that index as
      // affected. Indexes past the declared parameter types, as with variadic arguments, rely on
      // the descriptor alone.
      for (int i = 0; i < parameters.length; ++i) {
        ISimpleExpression param = parameters[i];
        if (param instanceof ILValue) {
          boolean replaceIfNew = false;
          if (i < paramGTypes.length && UModelGeneralType.isPointerToConstant(paramGTypes[i]))
            replaceIfNew = true;
          else {
            if (constDescriptor.getParameterDescriptor(i).isAffected())
              replaceIfNew = true;
          }
          if (replaceIfNew) {
            // The argument's region is resolved to the region it refers to, so it is the
            // pointed-to data whose initialization is tested.
            Region paramRegion = USimulationStateReading.getRegion(simState, (ILValue)param);
            if (paramRegion != null) {
              Region region = USimulationStateReading.getReferenceTarget(simState, paramRegion);
              if (container
                  .isNotInitializedOrContainsNotInitializedSubregions(region)) {
                // Reports only the first offending argument and stops checking the rest.
                violate(region, _enforcer);
                return;
              }
            }
          }
        }
      }
    }
  }

  /**
   * @return <code>true</code> when the detectors enter all called methods (so uses inside them are
   *         found); by default only the methods the analysis guide chooses are entered
   */
  protected boolean shouldEnterToAllMethods() {
    // Subclasses that return true make each NoDefaultInitIncorrectUsageDetector switch the
    // path-building guide to IMethodAnalysisGuide.ALL_METHODS when it is built.
    return false;
  }
}
