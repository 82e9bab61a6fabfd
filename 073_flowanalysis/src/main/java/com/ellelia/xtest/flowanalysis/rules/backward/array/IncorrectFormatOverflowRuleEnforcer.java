/*
 * Checks formatted-write calls for destination-buffer overflow by supplying a written length as
 * the index that the inherited bounds check compares against the buffer. When a call is matched,
 * the suspicious-point transition passes the buffer descriptor to the rule state. The state then
 * chooses one of two modes. It either models the whole formatted result as a fresh unknown tied to
 * the format and its arguments by a FormattedStringFact, or it takes the width of one %s
 * conversion from the format text. The detector re-reads the known beginning of the tracked string
 * on simulation events, and refine narrows the index before the inherited refinement runs.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.FormatStringParser;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.FormattedStringFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.StringOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UTypes;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.rules.IStateTransition;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.BufferOverflowDumpingContext;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.BufferOverflowIntervalDumper;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.UOverflowMessageDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.flowanalysis.rules.util.UIntegerInterval;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class IncorrectFormatOverflowRuleEnforcer extends BufferOverflowRuleEnforcer {

  /**
   * Start of the tracked-region text when it is the address of a string literal; the dumper drops
   * the leading ampersand so the literal branch handles that text.
   */
  private final static String _ADDRESS_OF_STRING_CONSTANT_PREFIX = "&\""; //$NON-NLS-1$
  /**
   * Source-code spelling of the string terminator, from UString.toSourceCodeString with false; it
   * is removed once from literal text in violation messages.
   */
  private final static String _TERMINATOR_STRING = UString.toSourceCodeString(StringConstant.TERMINATOR, false);

  /**
   * Full-result modelling stays on unless the SPRINTF_SUPPORT_ENABLED property or environment
   * value equals exactly "false", so an absent value keeps it on; it is read once, at class
   * initialisation.
   */
  private static final boolean _PRINTF_ENABLED =
    !"false".equals( USystem.getPropOrEnv( "SPRINTF_SUPPORT_ENABLED" ) ); //$NON-NLS-1$ //$NON-NLS-2$

  protected IncorrectFormatOverflowRuleEnforcer(InputStream bufferUsageModel, ParameterizableMap parameters) {
    this(bufferUsageModel, EmptyBoundsCheckingExtension.INSTANCE, parameters);
  }

  protected IncorrectFormatOverflowRuleEnforcer(InputStream bufferUsageModel,
    IBoundsCheckingRuleExtension extension,
    ParameterizableMap parameters) {
    super(bufferUsageModel, extension, parameters);
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
    return new IncorrectFormatBufferUsageMatcher(state);
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
    return new IncorrectFormatViolationDetector(state);
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath startingPath,
                                                                  SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
    // The lower-bound flag comes from shouldCheckLowerBound, which subclasses may override.
    return new IncorrectFormatOverflowRuleState(startingPath, trackedSetFactory, shouldCheckLowerBound());
  }

  @Override
  public RuleListener createCompletionRuleListener(SimulationBasedRuleEnforcer.RuleState ruleState) {
    // Uses the same binary-method execution mode that the violation detector reports.
    return new RuleListener.EmptyRuleListener(ruleState, false,
                                              BinaryMethodsExecutionMode.EXECUTION_MODE_EMPTY_METHODS_DONT_STORE_REFERENCES);
  }

  /**
   * Gets value indicating if lower bound should be checked (<code>true</code>) or not
   * (<code>false</code>).
   * @return value indicating if lower bound should be checked (<code>true</code>) or not
   * (<code>false</code>)
   */
  protected boolean shouldCheckLowerBound() {
    return true;
  }

  @Override
  protected MessageDumpingContext getViolationCauseDumper() {
    // Cause text is the index interval, with each constant shown by its low end, followed by the
    // tracked regions in parentheses; without tracked-region text the result is null.
    return new BufferOverflowDumpingContext() {
      
      @Override
      public String dumpTrackedRegions(BoundsCheckingRuleState state, String sTrackedRegions) {
        if (sTrackedRegions != null) {
          String sIndexInterval = UOverflowMessageDumper.dumpIndexInterval(state, "", new BufferOverflowIntervalDumper() {

            @Override
            protected String dumpConstant(IntegerInterval interval, String value) {
              return interval.getLow().toString();
            }
          });
          // In printf mode showAllValues is always true, so this rewriting only affects results
          // from the width extractor.
          if (!state.showAllValues()) {

            // For a text such as &"abc", only the first ampersand is removed, so the next check
            // treats it as a literal.
            if (sTrackedRegions.startsWith(_ADDRESS_OF_STRING_CONSTANT_PREFIX)) {
              sTrackedRegions = sTrackedRegions.replaceFirst("&", ""); //$NON-NLS-1$
            }
            // A literal loses one terminator spelling; any other region gets its implied format
            // appended, e.g. interval 10 and region buf give 10 (buf == "%10s").
            if (sTrackedRegions.startsWith("\"")) {
              sTrackedRegions = UString.replaceOne(sTrackedRegions, _TERMINATOR_STRING, null);
            } else {
              sTrackedRegions += " == \"%" + sIndexInterval + "s\""; //$NON-NLS-1$ //$NON-NLS-2$
            }
          }
          return sIndexInterval + " (" + sTrackedRegions + ')'; //$NON-NLS-1$
        }
        return null;
      }
    };
  }

  private final class IncorrectFormatBufferUsageMatcher extends BufferUsageMatcher {

    protected IncorrectFormatBufferUsageMatcher(SimulationBasedRuleEnforcer.RuleState ruleState) {
      super(ruleState);
    }

    @Override
    protected boolean checkSuspiciousPoint(IMethodCall methodCall, BufferUsageDescriptor.SingleBufferDescriptor descriptor) {
      // Inherited filters run first; a rejected call is not examined further.
      if (!super.checkSuspiciousPoint(methodCall, descriptor)) {
        return false;
      }

      ISimpleExpression bufferExpression = descriptor.getBuffer(methodCall);
      // Only buffers whose region is of array, reference or pointer type become suspicious points;
      // the buffer expression must be an ILValue, or the cast fails.
      return USimulationStateReading.isOfArrayReferenceOrPointerType(USimulationState.getRegionNoListening(getSimulationContext(),
                                                                                                           (ILValue)bufferExpression));
    }

    @Override
    protected IStateTransition createSuspiciousPointTransition(IMethodCall methodCall,
                                                               BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor,
                                                               BufferUsageDescriptor descriptor) {
      return new IncorrectFormatSuspiciousPointTransition(methodCall, singleDescriptor, descriptor);
    }

  }


  /**
   * Adds to the inherited bounds checks a recomputation of the index from the known beginning of
   * the tracked string, and a "!" marker for steps where the modelled minimal length changed.
   */
  private final class IncorrectFormatViolationDetector extends BoundsViolationDetector {

    protected IncorrectFormatViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void regionValueKnown(Region region, Value value) {
      // Any newly known value can lengthen the known string prefix, so the width is rechecked
      // before the inherited handling.
      checkStringBeginning();
      super.regionValueKnown(region, value);
    }

    @Override
    public void formulaFactFound(Region lhsRegion, Formula formula) {
      // Only facts about a tracked region can change the tracked string, so other regions skip the
      // recheck.
      if (getState().getDefaultTrackedSet().contains(lhsRegion)) {
        checkStringBeginning();
      }
      super.formulaFactFound(lhsRegion, formula);
    }

    @Override
    public void assignmentInLoopFound(Region lhsRegion,
                                      UnknownDependencyInLoop dependency,
                                      boolean simpleAssignment) {
      if (getState().getDefaultTrackedSet().contains(lhsRegion)) {
        checkStringBeginning();
      }
      super.assignmentInLoopFound(lhsRegion, dependency, simpleAssignment);
    }
    
    @Override
    public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
      return BinaryMethodsExecutionMode.EXECUTION_MODE_EMPTY_METHODS_DONT_STORE_REFERENCES;
    }

    /**
     * Takes the known beginning of the tracked value as format text and stores a width as the
     * known index only when the state uses PrintfStringSizeExtractor. In printf mode the extractor
     * is the empty one, so this does nothing. Example: beginning "%8s" with format index 1 sets
     * the index to 8.
     */
    private void checkStringBeginning() {
      String sFormatBeginning = UStringsSimulation.getStringBeginning(getTrackedValue(), getSimulationContext());
      if (sFormatBeginning != null) {
        BoundsCheckingRuleState state = (BoundsCheckingRuleState)getState();
        BigInteger knownValue = state.getIndexConstantExtractor() instanceof PrintfStringSizeExtractor
          ? ((PrintfStringSizeExtractor)state.getIndexConstantExtractor()).extract(sFormatBeginning)
          : null;
        if (knownValue != null) {
          state.setIndexKnown(knownValue);
        }
      }
    }

    @Override
    public boolean preSimulation(IPathElement element) {
      ((IncorrectFormatOverflowRuleState)getState()).resetUpdatedHere();
      return super.preSimulation(element);
    }

    @Override
    public PresentationInformation getPresentation() {
      PresentationInformation presentationInformation = super.getPresentation();
      IncorrectFormatOverflowRuleState ruleState = (IncorrectFormatOverflowRuleState)getState();
      // A point description of "N" becomes "!" when the minimal length changed at this element;
      // every other description is returned unchanged.
      if ("N".equals(presentationInformation.getPointDescription()) && ruleState.isUpdatedHere()) { //$NON-NLS-1$
        return new PresentationInformation("!", getPresentationTrackedSet()); //$NON-NLS-1$
      }
      return presentationInformation;
    }
  }

  /**
   * Holds the active extractor, the synthetic region that carries the result length in printf
   * mode, the last minimal length, and the per-element change flag.
   */
  private final class IncorrectFormatOverflowRuleState extends BufferOverflowRuleState {

    /**
     * Null until setParameterDescriptor runs; after that it is either the empty extractor or a
     * width extractor.
     */
    private IConstantExtractor _extractor = null;
    /**
     * Non-null only in printf mode; refine and showAllValues both branch on it.
     */
    private Region _fakeIndexRegion;
    /**
     * Last value returned by FormattedStringFact.update; it is compared with the next value to
     * detect a change.
     */
    private int _lastMinimalLengthValue = 0;
    private boolean _updatedHere = false;

    boolean isUpdatedHere() {
      return _updatedHere;
    }

    void resetUpdatedHere() {
      _updatedHere = false;
    }

    IncorrectFormatOverflowRuleState(FlowPath path,
                                     SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory,
                                     boolean shouldCheckLowerBound) {
      super(path, trackedSetFactory, shouldCheckLowerBound);
    }

    @Override
    public boolean shouldTaintedDataAssignmentTriggerViolation(Region newTainedRegion) {
      // Tainted data assigned to a region in the tracked set at position 1 is not a violation. The
      // same holds for a region that shares its reference value with any region in that set.
      if (getTrackedSetsArrayList().get(1).contains(newTainedRegion)) {
        return false;
      }
      Region bufRegion = newTainedRegion;
      Value bufValue = getSimulationState().getReference(bufRegion);
      if (getSimulationState().hasReferenceTarget(bufValue)) {
        Collection<Region> regions = getSimulationState().getReferringRegions(bufValue);
        for (Region refferingRegion : regions) {
          if (getTrackedSetsArrayList().get(1).contains(refferingRegion)) {
            return false;
          }
        }
      }
      return super.shouldTaintedDataAssignmentTriggerViolation(newTainedRegion);
    }

    @Override
    public boolean showAllValues() {
      // While the result length is modelled, all values are shown, which also turns off the
      // message rewriting in the cause dumper.
      return _fakeIndexRegion == null ? super.showAllValues() : true;
    }

    @Override
    protected IConstantExtractor getIndexConstantExtractor() {
      return _extractor;
    }

    /**
     * Runs from the transition before the suspicious region is resolved. In printf mode the
     * argument at index bufferNumber is the format, and each later argument is a formatted value.
     * The call needs at least bufferNumber+1 arguments. Example: five arguments with buffer number
     * 1 give the format at index 1 and the values at indexes 2, 3 and 4.
     */
    public void setParameterDescriptor(BufferUsageDescriptor.SingleBufferDescriptor bufferDescriptor) {
      int parameterNumber = bufferDescriptor.getBufferNumber();
      if (_PRINTF_ENABLED && bufferDescriptor.isDestanationBuffer()) {
        ISimulationContext simulationContext = getSimulationContext();
        ISimpleExpression[] parameters = bufferDescriptor.getMethodCall().getAccessedValues();
        Region[] regions = new Region[parameters.length];
        Value[] values = new Value[parameters.length];
        PathSimulationState simulationState = getSimulationState();
        //collect arguments
        for (int i = 0; i < parameters.length; i++) {
          ISimpleExpression parameterExpression = parameters[i];
          if (parameterExpression instanceof ILValue) {
            regions[i] = USimulationState.getRegion(simulationContext, (ILValue)parameterExpression);
            values[i] = USimulationState.getValue(simulationContext, parameterExpression);
          } else if (parameterExpression instanceof Constant) {
            values[i] = (Constant)parameterExpression;
          }
        }
        //the arguments following the format string are the formatted values
        Value[] parameterValues = new Value[values.length - parameterNumber - 1];
        for (int i = 0; i < parameterValues.length; i++) {
          int index = i + parameterNumber + 1;
          parameterValues[i] = values[index];
          // Only scalar regions are handled here; a formatted value without a scalar region is
          // passed on but not tracked.
          if (regions[index] instanceof ScalarRegion) {
            ScalarRegion region = (ScalarRegion)regions[index];
            // For a non-primitive argument, a fresh unknown is recorded as equal to the length of
            // its string value.
            if (!region.getType().isPrimitive()) {
              Value stringValue = UStringsSimulation.getStringValue(simulationContext, region);
              UnknownValue lengthValue = simulationState.createUnknownValue();
              simulationState.createNAryExpressionFact(lengthValue,
                                                       new NAryExpression(StringOperator.LENGTH, stringValue));
            }
            //add parameter to tracked region set
            getDefaultTrackedSet().add(regions[index]);
          }
        }

        //create resulting size value
        UnknownValue fakeIndexValue = simulationState.createUnknownValue();
        // The result length lives in a fresh integer-typed region holding a fresh unknown, which
        // refine reads back on each step.
        _fakeIndexRegion = simulationState.createScalarRegion(UTypes.getIntegerType(getLanguageDialect()));
        simulationState.setValue(_fakeIndexRegion, fakeIndexValue);
        //create formatted string fact
        simulationState.registerNewFact(new FormattedStringFact(fakeIndexValue,
                                                                values[parameterNumber],
                                                                parameterValues));
        // The empty extractor yields no constant, so only the fact and the inequality bounds shape
        // the index.
        _extractor = _EMPTY_CONSTANT_EXTRACTOR;

      } else {
        //clean index region if it is manually specified by this method.
        _fakeIndexRegion = null;
        //take the size from the width of the format specifier
        _extractor = new PrintfStringSizeExtractor(parameterNumber, bufferDescriptor.asteriskIgnoresData());
      }
    }

    @Override
    void refine() {
      if (_fakeIndexRegion != null) {
        Value resultLength = getSimulationState().getValue(_fakeIndexRegion);
        UnknownValuesInterval indexInterval = getIndexInterval();
        // While the length is still unknown, each FormattedStringFact recomputes the minimal
        // length. The flag stays set once any change is seen, until preSimulation resets it.
        if (resultLength instanceof UnknownValue) {
          UnknownValue unknownResultLength = (UnknownValue)resultLength;
          Collection<IFact> resultsFacts = getSimulationState().getFacts(unknownResultLength);
          for (IFact fact : resultsFacts) {
            if (fact instanceof FormattedStringFact) {
              int prevLengthValue = _lastMinimalLengthValue;
              _lastMinimalLengthValue = ((FormattedStringFact)fact).update(getSimulationContext());
              _updatedHere = _updatedHere || prevLengthValue != _lastMinimalLengthValue;
            }
          }
          //merge with inequality graph info
          // lower bound
          BigInteger lowResult =
            getSimulationState().getInequalitiesGraph().getHighestLowerBound(unknownResultLength);
          // A null bound from the inequality graph means no bound on that side, so the interval is
          // left open.
          if (lowResult != null) {
            indexInterval.addLow(lowResult, false, false);
          }
          // upper bound
          BigInteger highResult =
            getSimulationState().getInequalitiesGraph().getLowestUpperBound(unknownResultLength);
          if (highResult != null) {
            indexInterval.addHigh(highResult, false, false);
          }
        } else if (resultLength instanceof IntegerConstant && !indexInterval.isKnown()) {
          BigInteger index = ((IntegerConstant)resultLength).getValue();
          this.setIndexKnown(index);
        }
      }
      // The inherited refinement runs in both modes, after the printf-mode updates.
      super.refine();
    }

    @Override
    public IntegerInterval getIndexTypeInterval() {
      // The interval is infinite, so computed lengths are never clipped to an integer type range.
      return UIntegerInterval.INFINITE_INTERVAL;
    }
  }

  /**
   * Always returns null, so constant index expressions never fix the index in printf mode.
   */
  private static final IConstantExtractor _EMPTY_CONSTANT_EXTRACTOR = new IConstantExtractor() {

    @Override
    public BigInteger extract(BoundsCheckingRuleState state,
                              ISimpleExpression expression) {
      return null;
    }

  };

  private final static class IncorrectFormatSuspiciousPointTransition extends SuspiciousPointTransition {

    private static final long serialVersionUID = -8165359916719110421L;

    IncorrectFormatSuspiciousPointTransition(IMethodCall methodCall, BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor,
                                               BufferUsageDescriptor descriptor) {
      super(methodCall, singleDescriptor, descriptor);
    }

    @Override
    protected Region getSuspiciousRegion(IMethodCall methodCall,
                                         BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor,
                                         BufferUsageDescriptor descriptor,
                                         RuleState state) {
      ((IncorrectFormatOverflowRuleState)state).setParameterDescriptor(singleDescriptor);
      ScalarRegion reference = (ScalarRegion)super.getSuspiciousRegion(methodCall, singleDescriptor, descriptor,
                                                                       state);
      return USimulationState.getArrayReferenceTarget(state.getSimulationContext(), reference);
    }
    
  }

  /**
   * For formatIndex N, takes the N-th specifier kept after filtering and returns its width when it
   * is %s. Example: "%*d %5s" with index 1 and skipping on drops "%*d" and yields 5; with skipping
   * off it reads "%*d", whose type is not s, and yields null.
   */
  private static final class PrintfStringSizeExtractor implements IConstantExtractor {

    private final int _formatIndex;
    private final boolean _skipFormatWithAsterisk;

    PrintfStringSizeExtractor(int formatIndex, boolean skipFormatWithAsterisk) {
      _formatIndex = formatIndex;
      _skipFormatWithAsterisk = skipFormatWithAsterisk;
    }

    @Override
    public BigInteger extract(BoundsCheckingRuleState state,
                              ISimpleExpression expression) {
      // Only string constants carry readable format text; every other expression gives null.
      if (expression instanceof StringConstant) {
        return extract((String)((StringConstant)expression).getValueObject());
      }
      return null;
    }

    BigInteger extract(String sFormatString) {
      List<FormatStringParser.ParameterDescriptor> descriptors = getParameterDescriptors(sFormatString);
      if (descriptors.size() > (_formatIndex - 1)) {
        FormatStringParser.ParameterDescriptor desc = descriptors.get(_formatIndex - 1);
        if (desc._type == 's') {
          // A width of -1 means the specifier has none, so no size is known.
          if ((desc._width != -1)) {
            return BigInteger.valueOf(desc._width);
          }
        }
      }
      return null;
    }

    private List<FormatStringParser.ParameterDescriptor> getParameterDescriptors(String sFormatString) {
      FormatStringParser formatParser = new FormatStringParser(sFormatString);
      FormatStringParser.ParameterDescriptor[] descriptors = formatParser.getParameterDescriptors();
      List<FormatStringParser.ParameterDescriptor> output = new ArrayList<FormatStringParser.ParameterDescriptor>();
      for (FormatStringParser.ParameterDescriptor desc : descriptors) {
        // When skipping, a specifier whose width or precision comes from an argument is dropped,
        // which shifts later specifiers down.
        if (!_skipFormatWithAsterisk || (!desc._bIsWitdthSpecifyByArg && !desc._bIsPrecisionSpecifyByArg)) {
          output.add(desc);
        }
      }
      return output;
    }

  }

}
