/*
 * Builds a presentation for each element of a violation's path by re-running the violated rule's
 * simulation element by element, in the order given by the simulation direction.
 * calculatePresentations0 creates the presentation map, lets runRule fill it, calls the
 * postRunRuleAction hook, and then rebuilds the beginning element's entry. runRule advances a path
 * iterator and keeps the call stack updated. Around method boundaries it wraps and unwraps the
 * reference dumper so that parameter references print as the call's arguments. From the first
 * significant element on, it passes presentation information to the abstract
 * processElementPresentation. A CausePresentationListener on the default tracked set may record
 * the first cause itself and suppress the loop's own processing for that step. getPresentation and
 * toString read the map, so they need calculatePresentations0 to have run first.
 */
package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.math.MutableBoolean;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathIterator;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.RuleEnforcingSimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ElementSimulatorException;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ParameterReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationContextAdapter;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.messages.UMessageFormatter;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.RuleRunner;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of {@link IPresentationProvider} which uses symbolic simulation result for
 * generating presentation.
 */
@SuppressWarnings({"PMD.SignatureDeclareThrowsException", "PMD.JcrCorrectExceptionTypesRule"})
public abstract class SimulationPresentationProvider extends AbstractPresentationProvider {
  protected final SimulationDirection _simulationDirection;
  protected final IViolation _violation;
  // Current dumper. runRule replaces it before and after each element, so its value depends on how
  // deeply the simulation is nested inside method calls.
  private ReferenceDumper _dumper = null;

  private final RuleRunner _ruleRunner;
  // Stays null until calculatePresentations0 creates it, so getPresentation, setPresentation and
  // toString fail with a NullPointerException if called earlier.
  private Map<IFlowPathElementPointer, ElementPresentation> _pathElementPresentations = null;

  /**
   * Returns <code>PresentationProvider</code> with default reference dumper set for a given
   * <code>FlowPath</code>.
   *
   * @param violation
   *          violation, never <code>null</code>.
   * @param simulationDirection
   *          simulation direction, never <code>null</code>.
   */
  protected SimulationPresentationProvider(IViolation violation,
                                           SimulationDirection simulationDirection) {
    super(violation.getPath());
    _violation = violation;
    // This runs before _ruleRunner and _simulationDirection are assigned, so an overriding
    // setReferenceDumper sees both fields as null.
    setReferenceDumper(createReferenceDumper(violation.getPath().getFlowPath()));
    _ruleRunner = new RuleRunner(simulationDirection);
    _simulationDirection = simulationDirection;
  }

  /**
   * {@inheritDoc}
   */
  public final ElementPresentation getPresentation(IFlowPathElementPointer pathElement) {
    // Elements that the rule produced nothing for get the shared empty presentation, so callers
    // never receive null.
    final ElementPresentation stored = _pathElementPresentations.get(pathElement);
    return stored != null ? stored : ElementPresentation.getEmptyPresentation();
  }

  // Walks the path from its first element and prints, for each element that has a presentation,
  // the element, the presentation and a blank line; elements without a presentation are skipped.
  public String toString() {
    FlowPath path = _violation.getPath().getFlowPath();
    IFlowPathElementPointer element = path.getFirstElementPointer();

    final StringBuilder dump = new StringBuilder();
    while (element != null) {
      ElementPresentation presentation = _pathElementPresentations.get(element);
      if (presentation != null) {
        dump.append(element)
            .append("\n");
        dump.append(presentation)
            .append("\n")
            .append("\n");
      }
      element = element.getNext();
    }
    return dump.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final void calculatePresentations0() throws PresentationException {
    // A fresh map, sized to the path's element count, is created on every call, so calling again
    // discards earlier results.
    _pathElementPresentations = UCollection.createHashMap(getPath().getFlowPath().getSize());
    runRule();
    postRunRuleAction();

    // This runs after postRunRuleAction, so entries that the hook set through setPresentation are
    // read and rewritten here too.
    final IFlowPathElementPointer beginningElement = _violation.getBeginning();
    final LinkedHashMap<String, String> nextElementTrackedVariables =
      getPresentation(beginningElement.getNext()).getTrackedVariables();
    // The beginning element keeps its own point description and comments,
    // but shows the tracked variables of the next element.
    final ElementPresentation currentPresentation = getPresentation(beginningElement);
    final String beginningPointDescription = currentPresentation.getPointDescription();
    final ElementPresentation presentation =
      new ElementPresentation(beginningPointDescription, nextElementTrackedVariables);
    presentation.appendComments(currentPresentation.getComments());
    setPresentation(beginningElement, presentation);
  }

  // Simulates the rule on each path element through _ruleRunner, in the direction's order. Before
  // the first significant element the empty listener is active, so no presentation is collected
  // for those elements.
  private void runRule() throws PresentationException {
    FlowPath path = getPath().getFlowPath();
    PathDirection pathDirection = _simulationDirection.getPathDirection();
    IFlowPathIterator iterator = pathDirection.getIterator(path);
    SimulationBasedRuleEnforcer.RuleState ruleState =
      (SimulationBasedRuleEnforcer.RuleState)path.getState();

    // Wraps the rule-enforcing context so that getCurrentElement reports the iterator's last
    // returned element; it is installed on the path before simulation starts.
    PresentationSimulationContext context = new PresentationSimulationContext(
      new RuleEnforcingSimulationContext(ruleState), iterator);
    path.setSimulationContext(context);
    context.prepareForSimulation(pathDirection.getFirstAdded(path).getPathElement(),
                                 _simulationDirection);

    final IFlowPathElementPointer firstSignificantElement =
      _simulationDirection.getFirstSignificantElement(_violation);

    // Activating the empty listener first lets the elements before the significant point be
    // simulated without producing presentation.
    RuleListener emptyListener =
      RuleListener.createEmpty(ruleState, ForwardSimulationDirection.INSTANCE == _simulationDirection);
    ruleState.activate(emptyListener);
    PathBuildingContext pathBuildingContext = pathDirection.getPathBuildingContext(path);
    CallStack callStack = pathBuildingContext.getCallStack();
    // A backward run meets a method's exit before its entry, so the backward swapper wraps the
    // dumper at MethodExit and unwraps it at MethodEntering; the forward swapper does the reverse.
    IReferenceDumperSwapper dumperSwapper;
    if (PathDirection.BACKWARD.equals(pathDirection)) {
      dumperSwapper = new BackwardDumperSwapper();
    } else {
      dumperSwapper = new ForwardDumperSwapper();
    }
    // Shared with CausePresentationListener, which sets it to false once it has recorded this
    // element's presentation itself; it is reset to true at the end of every step.
    MutableBoolean shouldProcessPresentation = new MutableBoolean(true);
    ruleState.getDefaultTrackedSet().setListener(
      new CausePresentationListener(this, iterator, shouldProcessPresentation));

    boolean significantElementsProcessing = false;

    RuleListener presentationListener = _ruleRunner.getRuleListener();
    do {
      IPathElement current = iterator.next();
      pathDirection.updateCallStack(callStack, current);
      IFlowPathElementPointer pathElement = iterator.getPointerToLastReturned();

      // The switch happens once, at the first significant element, and the listener returned by
      // activateSPMatcher supplies presentations from then on.
      if (!significantElementsProcessing && pathElement.equals(firstSignificantElement)) {
        presentationListener = ruleState.activateSPMatcher();
        significantElementsProcessing = true;
      }

      // The dumper is swapped before simulating, so references inside a called method already
      // render with that call's arguments.
      setReferenceDumper(dumperSwapper.beforeElement(pathElement, getReferenceDumper()));
      try {
        // The hook is called before every element is simulated, not once per path.
        preRunRule(path);
        _ruleRunner.runRule(path, pathElement);
      } catch (ElementSimulatorException e) {
        throw new PresentationException(ParasoftException.createLineSeparatedMessage(
          "PR79943: Exception while running rule for element:", pathElement), e);
      }

      // When the direction has no further element, the enforcer's path builder listener is told
      // that the path finished before this last element's presentation is taken.
      final IFlowPathElementPointer nextElement = pathDirection.getNextAdded(pathElement);
      if (nextElement == null) {
        notifyPathFinished(path);
      }

      if (significantElementsProcessing && shouldProcessPresentation.getValue()) {
        // Once the listener has become emptyListener it stays so. Otherwise the rule runner's
        // listener is used, except at the last element, which takes the rule state's own listener.
        if (presentationListener != emptyListener) {
          presentationListener =
            nextElement != null ? _ruleRunner.getRuleListener() : ruleState.getRuleListener();
        }
        processElementPresentation(pathElement, presentationListener.getPresentation());

        // In a backward run, once the rule state reports a violation, every later element is
        // processed with the empty listener's presentation.
        if (BackwardSimulationDirection.INSTANCE == _simulationDirection &&
            ruleState.getRuleListener().hasViolation()) {
          presentationListener = emptyListener; // Stop presentation building after point
        }
      }
      // Undoing the swap after the element keeps the dumper nesting matched to method boundaries.
      setReferenceDumper(dumperSwapper.afterElement(pathElement, getReferenceDumper()));
      shouldProcessPresentation.setValue(true);
    } while (iterator.hasNext());
  }

  /**
   * Allows interventions in the activities before rule simulation starts.
   *
   * @param path path on which the rule will be simulated
   */
  protected void preRunRule(FlowPath path) {
    // do nothing
  }

  // Casts the violation's enforcer to SimulationBasedRuleEnforcer, so any other enforcer type
  // throws ClassCastException. The finished path is reported only when a path builder listener is
  // set.
  private void notifyPathFinished(final FlowPath path) {
    final SimulationBasedRuleEnforcer ruleEnforcer =
      (SimulationBasedRuleEnforcer)_violation.getRuleEnforcer();
    final IPathBuilderListener pathListener = ruleEnforcer.getPathBuilderListener();
    if (pathListener != null) {
      pathListener.pathFinished(FinishedFlowPath.create(_violation.getPath(), path));
    }
  }

  /**
   * Allows to execute actions at end of rule running.
   *
   * @throws PresentationException exception.
   */
  @SuppressWarnings({"PMD.SignatureDeclareThrowsException",
                     "PMD.JcrCorrectExceptionTypesRule"})
  protected void postRunRuleAction() throws PresentationException {
    // default does nothing
  }

  /**
   * Sets <code>ElementPresentation</code> as a presentation for the particular element.
   *
   * @param pathElement
   *          element pointer, never <code>null</code>.
   * @param presentation
   *          presentation for this path element, never <code>null</code>.
   */
  protected final void setPresentation(IFlowPathElementPointer pathElement,
                                       ElementPresentation presentation) {
    // Replaces any earlier presentation stored for the same pointer.
    _pathElementPresentations.put(pathElement, presentation);
  }

  /**
   * Process element for presentation. In this method, element presentation is obtained from the
   * rule listener and class variable map set.
   *
   * @param pathElement
   *          element pointer, never <code>null</code>.
   * @param presentation
   *          object containing presentation about the causes of the violation, possibly
   *          <code>null</code>.
   */
  protected abstract void processElementPresentation(final IFlowPathElementPointer pathElement,
                                                     final PresentationInformation presentation);

  /**
   * Returns dumper which is used for presentation.
   */
  protected ReferenceDumper getReferenceDumper() {
    return _dumper;
  }

  /**
   * Sets dumper.
   *
   * @param dumper
   *          reference dumper that would be used, may be null.
   */
  protected void setReferenceDumper(ReferenceDumper dumper) {
    _dumper = dumper;
  }

  // Receives cause regions from the default tracked set. On the first cause found, it records the
  // presentation for the element currently being simulated and tells runRule to skip its own
  // processing for that step.
  private static class CausePresentationListener extends PresentationListener {

    SimulationPresentationProvider _provider;
    IFlowPathIterator _iterator;
    private final MutableBoolean _shouldProcessPresentation;

    CausePresentationListener(SimulationPresentationProvider provider,
                              IFlowPathIterator iterator,
                              MutableBoolean shouldProcessPresentation) {
      super("Tracked variables");
      _provider = provider;
      _iterator = iterator;
      _shouldProcessPresentation = shouldProcessPresentation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void causeRegionFound(final Region region) {
      // Clearing _provider after the first call makes every later call return at once.
      if (_provider == null) {
        // Only the first found cause region is processed.
        return;
      }
      final IFlowPathElementPointer lastReturned = _iterator.getPointerToLastReturned();
      RuleListener ruleListener = _provider._ruleRunner.getRuleListener();
      _provider.processElementPresentation(lastReturned, ruleListener.getPresentation());
      // runRule reads this flag right after simulating the same element and leaves the recorded
      // presentation untouched.
      _shouldProcessPresentation.setValue(false);
      _provider = null;
      _iterator = null;
    }
  }

  // Decorator that answers getCurrentElement from the iterator shared with runRule.
  private final static class PresentationSimulationContext
    extends SimulationContextAdapter implements IDeepCloneable {
    private final IFlowPathIterator _iterator;

    private PresentationSimulationContext(ISimulationContext decorated,
                                          IFlowPathIterator iterator) {
      super(decorated);
      _iterator = iterator;
    }

    public IFlowPathElementPointer getCurrentElement() {
      return _iterator.getPointerToLastReturned();
    }

    /**
     * Only the decorated context is deep-cloned; the clone shares the iterator, so its current
     * element follows the original run. The clone is registered in clones so later references to
     * this object resolve to it.
     */
    public IDeepCloneable deepClone(IdentityHashMap clones)
      throws CloneNotSupportedException {
      final PresentationSimulationContext clone = new PresentationSimulationContext(
        UDeepCloning.tryClone(clones, getDecoratedContext()),
        _iterator);

      clones.put(this, clone);
      return clone;
    }
  }

  /**
   * A ReferenceDumper that dumps parameter references using the actual arguments of a method call.
   * <br>A decorator of another dumper.
   */
  public final static class MethodCallReferenceDumper extends ReferenceDumper {
    private final MethodCallPathElement _methodCall;
    private ReferenceDumper _nestedDumper;

    public MethodCallReferenceDumper(ReferenceDumper dumper, MethodCallPathElement methodCall) {
      // Takes the wrapped dumper's marking flag and value dumper so the output looks the same, and
      // keeps the wrapped dumper so a swapper can restore it after the call.
      super(dumper.isMarkReferences(), dumper.getValueDumper());
      _methodCall = methodCall;
      setNestedDumper(dumper);
    }

    /**
     * For parameter index i, uses the call's i-th argument when that argument exists, is not a
     * Value, and dumps to a name other than "null". Otherwise it falls back to the formatted
     * parameter name with the 1-based index. Example: index 2 on a call with two arguments yields
     * formatParameterName(target, 3).
     */
    @Override
    public void visit(ParameterReference parameterReference) {
      int referenceIdentifier = parameterReference.getParameterIndex();
      IMethodCall methodCall = _methodCall.getMethodCall();
      ISimpleExpression[] parameters = methodCall.getParameters();
      if (referenceIdentifier < parameters.length) {
        ISimpleExpression factParam = parameters[referenceIdentifier];
        if (!(factParam instanceof Value)) {
          _referenceDump = getValueDumper().getValueName((ITyped)factParam);
          if (!"null".equals(_referenceDump)) {
            return;
          }
        }
      }
      _referenceDump =
        UMessageFormatter.formatParameterName(methodCall.getTargetMethod(), referenceIdentifier + 1);
    }

    protected void setNestedDumper(ReferenceDumper nestedDumper) {
      this._nestedDumper = nestedDumper;
    }

    protected ReferenceDumper getNestedDumper() {
      return _nestedDumper;
    }

    @Override
    public MethodCallPathElement getMethodCall() {
      return _methodCall;
    }
  }

  // Given the current dumper, each method returns the dumper to use before or after an element;
  // runRule stores whatever is returned.
  protected static interface IReferenceDumperSwapper {
    ReferenceDumper beforeElement(IFlowPathElementPointer pathElement, ReferenceDumper currentDumper);

    ReferenceDumper afterElement(IFlowPathElementPointer pathElement, ReferenceDumper currentDumper);
  }

  // Backward order: a MethodExit opens a call's scope by wrapping the dumper, and the matching
  // MethodEntering closes it, so nested calls stack wrappers.
  protected final static class BackwardDumperSwapper implements IReferenceDumperSwapper {

    @Override
    public ReferenceDumper beforeElement(IFlowPathElementPointer pathElement,
                                         ReferenceDumper currentDumper) {
      IPathElement element = pathElement.getPathElement();
      if (element instanceof MethodExit) {
        return new MethodCallReferenceDumper(currentDumper, (MethodCallPathElement)element);
      } else {
        return currentDumper;
      }
    }

    @Override
    public ReferenceDumper afterElement(IFlowPathElementPointer pathElement,
                                        ReferenceDumper currentDumper) {
      // Unwraps only when the current dumper is a wrapper, so an entering with no matching wrapper
      // leaves the dumper unchanged.
      if (pathElement.getPathElement() instanceof MethodEntering &&
          currentDumper instanceof MethodCallReferenceDumper) {
        return ((MethodCallReferenceDumper)currentDumper).getNestedDumper();
      } else {
        return currentDumper;
      }
    }
  }

  // Forward order: a MethodEntering wraps the dumper for that call, and the matching MethodExit
  // unwraps it one level.
  protected final static class ForwardDumperSwapper implements IReferenceDumperSwapper {

    @Override
    public ReferenceDumper afterElement(IFlowPathElementPointer pathElement,
                                        ReferenceDumper currentDumper) {
      // Unwraps only when the current dumper is a wrapper, so an exit with no matching wrapper
      // leaves the dumper unchanged.
      if (pathElement.getPathElement() instanceof MethodExit &&
          currentDumper instanceof MethodCallReferenceDumper) {
        return ((MethodCallReferenceDumper)currentDumper).getNestedDumper();
      } else {
        return currentDumper;
      }
    }

    @Override
    public ReferenceDumper beforeElement(IFlowPathElementPointer pathElement,
                                         ReferenceDumper currentDumper) {
      IPathElement element = pathElement.getPathElement();
      if (element instanceof MethodEntering) {
        return new MethodCallReferenceDumper(currentDumper, (MethodEntering)element);
      } else {
        return currentDumper;
      }
    }
  }
}
