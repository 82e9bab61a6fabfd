/*
 * Reports two patterns in pseudo-random number use found by symbolic simulation of each path. On
 * method entry, the detector checks whether calls match the srand, srandom, rand or random models.
 * It reports a seed that resolves to a known value, and it reports a rand or random call not
 * preceded by a seeding call. On method exit, it tracks memory regions in tracked sets: random
 * device results start a set, and init-list and seed-seq objects built from a tracked region join
 * that set. An engine built from something outside every set gets a new set of its own, and any
 * use of a region held in a set, through the engine or distribution operators, is reported.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.AbstractAffectedElementListener;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;

/**
 * Builds the ten call matchers once from the model stream and hands the detector, per-path state
 * and presentation provider to the base traversal, which creates them per path or per violation.
 */
public class SeedPseudorandGeneratorRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Each detector is an inner instance, so it reads the matchers and constants of this enforcer.
   */
  @Override
  protected ViolationDetector createViolationDetector(RuleState ruleState) {
    return new SeedPseudorandGeneratorViolationDetector(ruleState);
  }

  @Override
  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
    // A fresh state per starting path means the two report-once flags start as true for every
    // path.
    return new SeedPseudorandGeneratorRuleState(startingPath, trackedSetFactory);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    return new SeedPseudorandGeneratorPresentationProvider(violation);
  }

  /**
   * Inspects calls at two moments: seeding and rand/random checks when a call is entered, and
   * region tracking and use checks after it returns.
   */
  private class SeedPseudorandGeneratorViolationDetector
      extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected SeedPseudorandGeneratorViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * A matcher returns a descriptor only when the entered call fits its model, so a non-null
     * descriptor is the signal that the call matched.
     */
    @Override
    public boolean preSimulation(IPathElement pathElement) {
      if (pathElement instanceof MethodEntering) {
        MethodEntering methodEntering = (MethodEntering) pathElement;
        IMethodDescriptor methodSrandDescriptor = (IMethodDescriptor) m_seedSrandMatcher.getAssociatedObject(methodEntering.getMethodCall(), methodEntering.getTargetMethod(), getState().getSimulationState());
        IMethodDescriptor methodSrandomDescriptor = (IMethodDescriptor) m_seedSrandomMatcher.getAssociatedObject(methodEntering.getMethodCall(), methodEntering.getTargetMethod(), getState().getSimulationState());
        IMethodDescriptor methodRandDescriptor = (IMethodDescriptor) m_randMethodMatcher.getAssociatedObject(methodEntering.getMethodCall(), methodEntering.getTargetMethod(), getState().getSimulationState());
        IMethodDescriptor methodRandomDescriptor = (IMethodDescriptor) m_randomMethodMatcher.getAssociatedObject(methodEntering.getMethodCall(), methodEntering.getTargetMethod(), getState().getSimulationState());
        SeedPseudorandGeneratorRuleState ruleState = (SeedPseudorandGeneratorRuleState) getState();
        // Seeding is checked before rand/random, so a seeding call clears the report flag before
        // any rand check on this element.
        if (null != methodSrandDescriptor) {
          checkSeedParam(methodEntering, ruleState, true);
        }
        if (null != methodSrandomDescriptor) {
          checkSeedParam(methodEntering, ruleState, false);
        }
        // Reports pattern 0 at most once per path state; for example, rand() with no earlier srand
        // yields one report naming "srand" and "rand", and a second rand() is silent.
        if (null != methodRandDescriptor && ruleState.shouldReportRand) {
          ruleState.shouldReportRand = false;
          violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] {
              STRING_SRAND,
              STRING_RAND
          }));
        }
        if (null != methodRandomDescriptor && ruleState.shouldReportRandom) {
          ruleState.shouldReportRandom = false;
          violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] {
              STRING_SRANDOM,
              STRING_RANDOM
          }));
        }
      }
      // The base class decides whether simulation continues; this override only adds reports.
      return super.preSimulation(pathElement);
    }

    /**
     * Starts a new tracked set for each region written by a random-device call.
     */
    private void handleRandomDeviceMatcher(final IMethodCall call) {
      UAffectedElement.invokeActionOnAffectedElement(m_randomDeviceMatcher, call, getState(), new AbstractAffectedElementListener() {
        @Override
        public void performAction(ILValue lvalue, Region region) {
          final TrackedSet trackedSet;
          // For an array element, the whole array's region is tracked, so a later read of the
          // array (for example as an init-list argument) can be found in the set.
          if (lvalue instanceof ArrayElementAccess) {
            ArrayElementAccess arrayElementAccess = (ArrayElementAccess) lvalue;
            ILValue array = arrayElementAccess.getArray();
            Region arrayRegion = USimulationStateReading.getRegion(getState().getSimulationState(), array);
            trackedSet = getState().getFirstEmptyTrackedSet();
            trackedSet.add(arrayRegion);
          } else {
            trackedSet = getState().getFirstEmptyTrackedSet();
            trackedSet.add(region);
          }
        }
      });
    }

    /**
     * Only the first argument is looked at; if its region is already tracked, the init-list result
     * joins that same set, carrying the tracking forward.
     */
    private void handleInitListMatcher(final IMethodCall call) {
      UAffectedElement.invokeActionOnAffectedElement(m_initListMatcher, call, getState(), new AbstractAffectedElementListener() {

        @Override
        public void performAction(ILValue lvalue, Region region) {
          ISimpleExpression[] params = call.getParameters();
          ISimpleExpression param = params.length > 0 ? params[0] : null;
          // With no argument, or a non-lvalue argument, there is no region to look up, so nothing
          // is propagated.
          if (param instanceof ILValue) {
            ILValue ilvalue = (ILValue) param;
            Region paramRegion = USimulationStateReading.getRegion(getState().getSimulationState(), ilvalue);
            TrackedSet trackedSet = getState().getFirstContainsTrackedSet(paramRegion);
            if (trackedSet != null) {
              trackedSet.add(region);
            }
          }
        }
      });
    }

    /**
     * Same propagation as for init lists: a seed-seq built from a tracked region joins that
     * region's set.
     */
    private void handleSeedSeqMatcher(final IMethodCall call) {
      UAffectedElement.invokeActionOnAffectedElement(m_seedSeqMatcher, call, getState(), new AbstractAffectedElementListener() {

        @Override
        public void performAction(ILValue lvalue, Region region) {
          ISimpleExpression[] params = call.getParameters();
          ISimpleExpression param = params.length > 0 ? params[0] : null;
          if (param instanceof ILValue) {
            ILValue ilvalue = (ILValue) param;
            Region paramRegion = USimulationStateReading.getRegion(getState().getSimulationState(), ilvalue);
            TrackedSet trackedSet = getState().getFirstContainsTrackedSet(paramRegion);
            if (trackedSet != null) {
              trackedSet.add(region);
            }
          }
        }
      });
    }

    /**
     * Any engine-operator call whose affected region lies in a tracked set is reported with
     * pattern 2, naming the lvalue as shown in the path.
     */
    private void handleEngineOperatorMatcher(final IMethodCall call) {
      UAffectedElement.invokeActionOnAffectedElement(m_engineOperatorMatcher, call, getState(), new AbstractAffectedElementListener() {

        @Override
        public void performAction(ILValue lvalue, Region region) {
          // The second argument to the report is the path size stored under PATH_SIZE when the set
          // was created, not the current position.
          TrackedSet trackedSet = getState().getFirstContainsTrackedSet(region);
          if (trackedSet != null) {
            violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[2], new Object[] {
                UExpressionDumper.getPresentationForExpression(getPath(), lvalue)
            }), ((Integer) trackedSet.getValue(PATH_SIZE)).intValue());
          }
        }
      });
    }

    /**
     * Gives a newly constructed engine its own tracked set unless its seed argument is already
     * tracked.
     */
    private void handleDefaultRandomEngineMatcher(final IMethodCall call) {
      UAffectedElement.invokeActionOnAffectedElement(m_defaultRandomEngineMatcher, call, getState(), new AbstractAffectedElementListener() {

        @Override
        public void performAction(ILValue lvalue, Region region) {
          ISimpleExpression[] params = call.getParameters();
          ISimpleExpression param = params.length > 0 ? params[0] : null;
          // Calls with a source location record the index of the last element on the current path
          // (size minus one); other calls record 0.
          boolean isSource = call.getSourceLocation() != null;
          int pathSize = isSource ? getPath().getSize() - 1 : 0;
          // A missing or non-lvalue seed argument (such as a literal) always starts a new set for
          // the engine region.
          if (!(param instanceof ILValue)) {
            TrackedSet trackedSetUR = getState().getFirstEmptyTrackedSet();
            trackedSetUR.addValue(PATH_SIZE, pathSize);
            trackedSetUR.add(region);
          } else {
            final ILValue ilvalue = (ILValue) param;
            Region ilvalueRegion = USimulationStateReading.getRegion(getState().getSimulationState(), ilvalue);
            Region ilvalueRegionReference = USimulationStateReading.getReferenceTarget(getState().getSimulationState(), ilvalueRegion);
            // The argument counts as tracked if either its own region or the region it refers to
            // is in a set; for example, an engine seeded from a seed-seq that joined a device's
            // set gets no set of its own.
            if (null == getState().getFirstContainsTrackedSet(ilvalueRegion)
                && null == getState().getFirstContainsTrackedSet(ilvalueRegionReference)) {
              TrackedSet trackedSetUR = getState().getFirstEmptyTrackedSet();
              trackedSetUR.addValue(PATH_SIZE, pathSize);
              trackedSetUR.add(region);
            }
          }
        }
      });
    }

    /**
     * Reports a distribution-operator call whose engine is tracked, using pattern 2 and the stored
     * path size as the engine-operator check does.
     */
    private void handleUniformDistributionOperatorMatcher(final IMethodCall call) {
      UAffectedElement.invokeActionOnAffectedElement(m_uniformDistributionOperatorMatcher, call, getState(), new AbstractAffectedElementListener() {

        @Override
        public void performAction(ILValue lvalue, Region region) {
          // The affected region is first resolved to the region it references, so the lookup hits
          // the set that holds the engine's region.
          Region targetRegion = USimulationStateReading.getReferenceTarget(getState().getSimulationState(), region);
          TrackedSet trackedSet = getState().getFirstContainsTrackedSet(targetRegion);
          if (trackedSet != null) {
            violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[2], new Object[] {
                UExpressionDumper.getPresentationForExpression(getPath(), lvalue)
            }), ((Integer) trackedSet.getValue(PATH_SIZE)).intValue());
          }
        }
      });
    }

    /**
     * Runs after the base simulation of the element, so the regions read here reflect the state
     * after the call.
     */
    @Override
    public void postSimulation(IPathElement pathElement) {
      super.postSimulation(pathElement);
      if (pathElement instanceof MethodExit) {
        IMethodCall call = ((MethodExit) pathElement).getMethodCall();
        // Device, init-list and seed-seq handling come before the use checks, so a region can be
        // added to a set through a chain of calls before any engine or distribution use is
        // checked.
        handleRandomDeviceMatcher(call);
        handleInitListMatcher(call);
        handleSeedSeqMatcher(call);
        handleEngineOperatorMatcher(call);
        handleDefaultRandomEngineMatcher(call);
        handleUniformDistributionOperatorMatcher(call);
      }
    }

    /**
     * Clears the matching report flag in every case, so after any srand (or srandom) on this path,
     * later rand (or random) calls are never reported by the missing-seed check.
     */
    public void checkSeedParam(MethodEntering pathElement, SeedPseudorandGeneratorRuleState ruleState, boolean isSeedSrand) {
      IMethodCall methodCall = pathElement.getMethodCall();
      ISimpleExpression[] parameters = methodCall.getParameters();
      // Assumes the matched seeding call has at least one argument; only the first one is read as
      // the seed.
      ISimpleExpression rvalue = parameters[0];
      Value value = USimulationState.getValue(getSimulationContext(), rvalue);
      Object valueObj = value;
      // A constant is unwrapped to its raw object, so the message shows the literal; any other
      // known value is formatted as the Value itself.
      if (value instanceof Constant) {
        valueObj = ((Constant) value).getValueObject();
      }
      // A seed the simulation cannot resolve is not reported, but it still counts as seeding.
      if (value instanceof UnknownValue) {
        if (isSeedSrand) {
          ruleState.shouldReportRand = false;
        } else {
          ruleState.shouldReportRandom = false;
        }
      } else {
        // Any resolved seed is reported with pattern 1; for example, srand(42) yields a report
        // with "srand" and 42.
        if (isSeedSrand) {
          ruleState.shouldReportRand = false;
          violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[1], new Object[] {
              STRING_SRAND,
              valueObj
          }));
        } else {
          ruleState.shouldReportRandom = false;
          violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[1], new Object[] {
              STRING_SRANDOM,
              valueObj
          }));
        }
      }
    }
  }

  /**
   * The same single model stream feeds all ten aspect interpreters, each keyed by an aspect id and
   * a tag.
   */
  public SeedPseudorandGeneratorRuleEnforcer(InputStream model, ParameterizableMap opts, IRuleDescriptor descr) {
    super(opts, descr);
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] {
        model
    }, new IModelInterpreter[] {
        new SimpleModelAspectInterpreter(ModelAspectId.SEED_SRAND_MODEL, "seed_srand"),
        new SimpleModelAspectInterpreter(ModelAspectId.SEED_SRANDOM_MODEL, "seed_srandom"),
        new SimpleModelAspectInterpreter(ModelAspectId.RAND_MODEL, "rand"),
        new SimpleModelAspectInterpreter(ModelAspectId.RANDOM_MODEL, "random"),
        new SimpleModelAspectInterpreter(ModelAspectId.RANDOM_ENGINE_MODEL, "random_engine"),
        new SimpleModelAspectInterpreter(ModelAspectId.UNIFORM_DISTRIBUTION_OPERATOR_MODEL, "operator_distribution"),
        new SimpleModelAspectInterpreter(ModelAspectId.RANDOM_DEVICE_MODEL, "random_device"),
        new SimpleModelAspectInterpreter(ModelAspectId.INIT_LIST_MODEL, "init_list"),
        new SimpleModelAspectInterpreter(ModelAspectId.SEED_SEQ_MODEL, "seed_seq"),
        new SimpleModelAspectInterpreter(ModelAspectId.ENGINE_OPERATOR_MODEL, "engine_operator")
    });
    // Each matcher wraps the modeler of one aspect, so the ten matchers are independent and each
    // is queried separately per call.
    m_seedSrandMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.SEED_SRAND_MODEL));
    m_seedSrandomMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.SEED_SRANDOM_MODEL));
    m_randMethodMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.RAND_MODEL));
    m_randomMethodMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.RANDOM_MODEL));
    m_defaultRandomEngineMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.RANDOM_ENGINE_MODEL));
    m_uniformDistributionOperatorMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.UNIFORM_DISTRIBUTION_OPERATOR_MODEL));
    m_randomDeviceMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.RANDOM_DEVICE_MODEL));
    m_initListMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.INIT_LIST_MODEL));
    m_seedSeqMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.SEED_SEQ_MODEL));
    m_engineOperatorMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.ENGINE_OPERATOR_MODEL));
  }

  /**
   * Holds the two report-once flags for one path; they start as true and are only ever cleared.
   */
  private class SeedPseudorandGeneratorRuleState
      extends RuleState {

    public SeedPseudorandGeneratorRuleState(FlowPath startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
      super(startingPath, trackedSetFactory);
    }

    private boolean shouldReportRand = true;
    private boolean shouldReportRandom = true;
  }

  /**
   * Built once in the constructor and shared by every detector of this enforcer.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> m_seedSrandMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> m_seedSrandomMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> m_randMethodMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> m_randomMethodMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> m_defaultRandomEngineMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> m_uniformDistributionOperatorMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> m_randomDeviceMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> m_initListMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> m_seedSeqMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> m_engineOperatorMatcher;

  /**
   * Names substituted into the message patterns as arguments.
   */
  private static final String STRING_SRAND = "srand"; //$NON-NLS-1$
  private static final String STRING_SRANDOM = "srandom"; //$NON-NLS-1$
  private static final String STRING_RAND = "rand"; //$NON-NLS-1$
  private static final String STRING_RANDOM = "random"; //$NON-NLS-1$
  /**
   * Key under which a tracked set stores the path size recorded when the set was created.
   */
  private static final String PATH_SIZE = "pathSize"; //$NON-NLS-1$

  /**
   * Picks cause and point messages by the kind of path element at which the violation begins.
   */
  private class SeedPseudorandGeneratorPresentationProvider
      extends PredefinedPresentationProvider {

    public SeedPseudorandGeneratorPresentationProvider(IViolation violation) {
      super(violation, null, null);
    }

    /**
     * A violation that begins at a method exit gets the random-cause text; any other start is
     * described as the path start point.
     */
    @Override
    public String getCauseMessage(IViolation violation) {
      IPathElement pv = violation.getBeginning().getPathElement();
      if (pv instanceof MethodExit) {
        return Messages.SECURITY_RAND_CAUSE;
      }
      return Messages.PATH_START_POINT;
    }

    /**
     * Uses the same method-exit test as the cause message to choose between the two point texts.
     */
    @Override
    public String getPointMessage(IViolation violation) {
      IPathElement pv = violation.getBeginning().getPathElement();
      if (pv instanceof MethodExit) {
        return Messages.SECURITY_RAND_POINT_2;
      }
      return Messages.SECURITY_RAND_POINT;
    }
  }
}
