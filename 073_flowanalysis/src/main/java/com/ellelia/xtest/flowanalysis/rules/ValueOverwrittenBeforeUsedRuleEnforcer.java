/*
 * Finds local variables whose assigned value is overwritten before it is read, or is never read,
 * by simulating paths forward from each method leader without entering called methods. The
 * violation detector starts a tracking point for each qualifying assignment in the per-path
 * UnusedValueCodeRuleState. It counts reads in preSimulation and records overwrites through
 * checkIfRegionIsOverwritten. The path builder listener folds each finished or limit-cancelled
 * path's local map into the enforcer-wide maps by OR-ing fields. postBuildPaths merges points that
 * share a CFG element and reports three message patterns: overwritten, never used, and not used on
 * all paths; then it clears the shared state that finalizeEnforce also resets.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.MultiplePathsWithSameCausePresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.util.BoxedTypesUtil;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for the rule; subclasses supply the descriptor and message patterns and may extend
 * the detector, for instance through shouldSkipTrackingValue.
 */
public abstract class ValueOverwrittenBeforeUsedRuleEnforcer extends ForwardRuleEnforcer {

   /**
    * Groups tracking points under the CFG element of their defining path element. Point equality
    * also includes the region id, so one element can hold several points, which
    * mergeInformationsFromDifferentPaths folds into the first one inserted.
    */
   protected final LinkedHashMap<IControlFlowElement, LinkedHashSet<UniqueTrackingStartedPoint>> _flowElementIdToRegions =
      new LinkedHashMap<>();
   /**
    * Enforcer-wide usage facts per tracking point, filled from each path's local map by
    * updateGlobalDataForTrackingPoint and read only in postBuildPaths.
    */
   protected final LinkedHashMap<UniqueTrackingStartedPoint, SingleValueDescription> _globalValueUsageMap =
      new LinkedHashMap<>();
   /**
    * Path shown for each tracking point. It starts as just the defining element in postSimulation
    * and gets overwriting elements appended in checkIfRegionIsOverwritten; postBuildPaths skips
    * points that have no entry here.
    */
   protected final LinkedHashMap<UniqueTrackingStartedPoint, FlowPath> _overwrittenViolationPath =
      new LinkedHashMap<>();
   /**
    * Set only when the whole build is stopped by the count or time limit; postBuildPaths then
    * reports nothing for the round.
    */
   protected boolean _PATH_BUILDING_CANCELLED = false;
   /**
    * Set when any unprocessed code element is simulated; like the cancellation flag, it suppresses
    * every report of the round.
    */
   private boolean _UNPROCESSED_ELEMENT_FOUND = false;
   /**
    * Display name per region, taken from the expression dumper when tracking starts and inserted
    * into each message pattern.
    */
   protected final LinkedHashMap<Region, String> _regionToValueName = new LinkedHashMap<>();
   /**
    * When true, structure-typed declarations with an initializer are handled like primitive ones,
    * i.e. checked only for never being used.
    */
   private final boolean _bConsiderStructuresAsPrimitves;

   /**
    * Structures are not treated as primitives by default.
    */
   protected ValueOverwrittenBeforeUsedRuleEnforcer(ParameterizableMap params) {
      this(params, false);
   }

   protected ValueOverwrittenBeforeUsedRuleEnforcer(ParameterizableMap params,
                                                    boolean bConsiderStructuresAsPrimitves) {
      super(params);
      _bConsiderStructuresAsPrimitves = bConsiderStructuresAsPrimitves;
   }

   /**
    * Read from the rule parameters on each call; a missing or non-TRUE value counts as false,
    * which makes initialized primitive declarations unuse-only.
    */
   protected final boolean reportOnPrimitivesDeclarations() {
      return Boolean.TRUE.equals(getRuleParameters().getBooleanValue("reportOnPrimitivesDeclarations")); //$NON-NLS-1$
   }

   /**
    * Same lookup rule. When true, pathFinished collects not-used-on-all-paths candidates and
    * postSimulation keeps tracking increments and decrements.
    */
   protected boolean reportWhenVariableIsNotUsedOnAllPaths() {
      return Boolean.TRUE.equals(getRuleParameters().getBooleanValue("reportVariableNotUsedOnAllPaths")); //$NON-NLS-1$
   }

   /**
    * Tworzy instancję {@link RuleState}. Przeciążanie metody do ewentualnych rozszerzeń stanu reguły.
    */
   @Override
   protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
      // The detector, listener and matcher all cast path states to UnusedValueCodeRuleState, so
      // this must return that type.
      return new UnusedValueCodeRuleState( startingPath, trackedSetFactory );
   }

   /**
    * Tworzy instancję {@link SuspiciousPointMatcher} służącą do wyszukiwania punktów badania.
    */
   @Override
   protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
      // The matcher turns on violation search only at method leaders and confines the path to the
      // current method.
      return new UnusedValueSuspiciousLeaderMatcher( state );
   }

   /**
    * Tworzy instancję {@link ViolationDetector} sprawdzającą czy naruszono zasadę w trakcie śledzenia ścieżki.
    * <p>
    * Przeciążanie metody w klasach rozszerzających {@link SimulationBasedRuleEnforcer}.
    */
   @Override
   protected ViolationDetector createViolationDetector( RuleState state ) {
      // The detector carries the read, overwrite and new-tracking logic for each simulated
      // element.
      return new UnusedValueViolationDetector( state );
   }

   @Override
   public void finalizeEnforce() {
      // Restores the ALL_METHODS guides that UnusedValueSuspiciousLeaderMatcher replaced with
      // DONT_EXIT and a no-entry guide. Then it empties all shared maps and flags, so the next
      // enforcement starts clean.
      super.finalizeEnforce();
      getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.ALL_METHODS );
      getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
      _overwrittenViolationPath.clear();
      _globalValueUsageMap.clear();
      _regionToValueName.clear();
      _flowElementIdToRegions.clear();
      _notAlwaysUsedVariablesViolations.clear();
      _PATH_BUILDING_CANCELLED = false;
      _UNPROCESSED_ELEMENT_FOUND = false;
   }

   @Override
   public IPathBuilderListener getPathBuilderListener() {
      // A fresh listener is returned each call, but every listener writes into this enforcer's
      // shared maps and flags.
      return new UnusedValuePathBuilderListener();
   }

   @Override
   public IPresentationProvider getPresentationProvider( final IViolation violation ) {
      // Not-used-on-all-paths violations get the P/C presentation below; the other kinds are shown
      // through the multiple-paths-with-same-cause provider built from the violation path.
      if (violation instanceof VariableNotUsedOnAllPathsViolation) {
         // No important path points are passed, and the cause element is the element at which the
         // violation begins.
         return new VariableNotUsedOnAllPAthsPresentationProvider( violation, null,
                                                                   violation.getBeginning().getPathElement() );
      } else {
         return new MultiplePathsWithSameCausePresentationProvider( violation.getPath() );
      }
   }

   /**
    * Presentation for not-used-on-all-paths violations: marks the path's start and end and keeps
    * the predefined look for the elements between.
    */
   private final class VariableNotUsedOnAllPAthsPresentationProvider extends PredefinedPresentationProvider {
      private VariableNotUsedOnAllPAthsPresentationProvider( IViolation violation,
                                                             Set<Integer> importantPathPoints,
                                                             IPathElement causeElement ) {
         super( violation, importantPathPoints, causeElement );
      }

      @Override
      public ElementPresentation getPresentation( IFlowPathElementPointer pathElementPtr ) {
         // The first element is labeled "P" and the last "C". A one-element path has neither
         // neighbour, so it gets "P" because this check runs first.
         if (!pathElementPtr.hasPrevious()) {
            return new ElementPresentation( "P", "" ); //$NON-NLS-1$ //$NON-NLS-2$
         }
         if (!pathElementPtr.hasNext()) {
            return new ElementPresentation( "C", "" ); //$NON-NLS-1$ //$NON-NLS-2$
         }
         return super.getPresentation( pathElementPtr );
      }

      @Override
      public String getCauseMessage( IViolation violation ) {
         // The cause message is the same fixed path-end text for every violation of this kind.
         return Messages.PATH_END_POINT;
      }
   }

   /**
    * Folds, for each CFG element with more than one tracking point, the other points' descriptions
    * into the first by field-wise OR. It keeps the longer violation path under the main point and
    * removes the folded points from the usage map, so each element is reported once. The folded
    * points' path entries stay but are no longer reached, since reporting iterates only the usage
    * map.
    */
   private void mergeInformationsFromDifferentPaths() {
      Iterator<Map.Entry<IControlFlowElement, LinkedHashSet<UniqueTrackingStartedPoint>>> flowElementsIdIterator =
         _flowElementIdToRegions.entrySet().iterator();
      while (flowElementsIdIterator.hasNext()) {
         Map.Entry<IControlFlowElement, LinkedHashSet<UniqueTrackingStartedPoint>> singleFlowElementAssociatedRegions =
            flowElementsIdIterator.next();
         if (singleFlowElementAssociatedRegions.getValue().size() > 1) {
            Iterator<UniqueTrackingStartedPoint> regionAssociatedWithFlowElementIterator =
               singleFlowElementAssociatedRegions.getValue().iterator();
            //pierwszy element ma być głównym
            UniqueTrackingStartedPoint mainTrackingStartedPoint = regionAssociatedWithFlowElementIterator.next();
            // The main description is updated in place, so the merged flags go straight into what
            // postBuildPaths reads.
            SingleValueDescription mainTrackingStartedPointDescription = _globalValueUsageMap.get( mainTrackingStartedPoint );
            FlowPath mainFlowPath = _overwrittenViolationPath.get( mainTrackingStartedPoint );
            while (regionAssociatedWithFlowElementIterator.hasNext()) {
               UniqueTrackingStartedPoint trackingStartedPointToMerge = regionAssociatedWithFlowElementIterator.next();
               SingleValueDescription trackingStartedPointToMergeDescription =
                  _globalValueUsageMap.get( trackingStartedPointToMerge );
               mainTrackingStartedPointDescription._isCorrectlyUsed |=
                  trackingStartedPointToMergeDescription._isCorrectlyUsed;
               // Counts are OR-ed bitwise: 1 | 2 gives 3 and 1 | 1 gives 1, so the result is zero
               // only when both sides are zero.
               mainTrackingStartedPointDescription._usedCount |= trackingStartedPointToMergeDescription._usedCount;
               // Cancel statuses combine bitwise too: NORMAL (1) | PATTERN_REPETITION (2) gives 3,
               // which isNotCancelled treats as cancelled, while 0 | 2 stays 2 and still counts as
               // not cancelled.
               mainTrackingStartedPointDescription._iCancelStatus |=
                  trackingStartedPointToMergeDescription._iCancelStatus;
               mainTrackingStartedPointDescription._isOverwritten |=
                  trackingStartedPointToMergeDescription._isOverwritten;
               mainTrackingStartedPointDescription._checkOnlyUnuse |=
                  trackingStartedPointToMergeDescription._checkOnlyUnuse;
               FlowPath flowPathToMerge = _overwrittenViolationPath.get( trackingStartedPointToMerge );
               // The merged point's path replaces the main one when the main point has none or its
               // path is strictly shorter.
               if (isLongerPath( mainFlowPath, flowPathToMerge )) {
                  _overwrittenViolationPath.put( mainTrackingStartedPoint, flowPathToMerge );
               }
               //usuwamy z mapy globalnej informację na temat jednego ze zduplikowanych wystąpień obiektu TSP
               _globalValueUsageMap.remove( trackingStartedPointToMerge );
            }
         }
      }
   }

   /**
    * Returns true when the second path should be preferred: whenever the first is null, even if
    * the second is null too, or when both exist and the second is strictly longer. For example,
    * sizes 3 and 5 give true, and 5 and 5 give false.
    */
   private static boolean isLongerPath( final FlowPath mainFlowPath, final FlowPath flowPathToMerge ) {
      if (mainFlowPath == null) {
         return true;
      }
      if (flowPathToMerge == null) {
         return false;
      }
      return mainFlowPath.getSize() < flowPathToMerge.getSize();
   }

   @Override
   protected void postBuildPaths() {
      // Reports only if path building ran to completion and no unprocessed element was met.
      // Otherwise the collected data is dropped, but the clearing below still runs.
      if (!_PATH_BUILDING_CANCELLED && !_UNPROCESSED_ELEMENT_FOUND) {
         mergeInformationsFromDifferentPaths();
         Iterator<Map.Entry<UniqueTrackingStartedPoint, SingleValueDescription>> iterator =
            _globalValueUsageMap.entrySet().iterator();
         while (iterator.hasNext()) {
            final Map.Entry<UniqueTrackingStartedPoint, SingleValueDescription> entry = iterator.next();
            String sParameterName = _regionToValueName.get( entry.getKey()._region );
            SingleValueDescription valueDescription = entry.getValue();
            FlowPath violationFlowPath = _overwrittenViolationPath.get( entry.getKey() );
            // A point without a recorded path cannot be presented, so it produces no violation of
            // any kind here.
            if (violationFlowPath == null) {
               continue;
            }
            // Overwritten-before-use is reported when all of these hold: no path read the value
            // while it was current, some path overwrote it, it was not cancelled by a normal limit
            // (pattern repetition still counts), and it is not an unuse-only declaration. The
            // header sits at 'P'.
            if (!valueDescription._isCorrectlyUsed && valueDescription._isOverwritten &&
               valueDescription.isNotCancelled() && !valueDescription._checkOnlyUnuse) {
               Violation violation =
                  new Violation( violationFlowPath, //
                                 violationFlowPath.getViolationBeginningPointer(), //
                                 this, //
                                 MessageFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                                                       new Object[] { sParameterName } ), //
                                 'P' );
               // Removing the point from the candidate map stops the loop below from reporting the
               // same value a second time as not used on all paths.
               _notAlwaysUsedVariablesViolations.remove( entry.getKey() );
               reportViolation( violation );
            } else if (!valueDescription._isCorrectlyUsed && !valueDescription._isOverwritten &&
               valueDescription.isNotCancelled()) {
               Violation violation =
                  new Violation( violationFlowPath, //
                                 violationFlowPath.getViolationBeginningPointer(), //
                                 this, //
                                 MessageFormat.format( getDescriptor().getErrorMessagePatterns()[1],
                                                       new Object[] { sParameterName } ), //
                                 'C' );
               _notAlwaysUsedVariablesViolations.remove( entry.getKey() );
               reportViolation( violation );
            }
         }
         // The remaining candidates are values left unused on some finished path. Each one's path
         // is cut to start at its defining element when that element is found; otherwise the whole
         // finished path is used.
         for (Map.Entry<UniqueTrackingStartedPoint, FinishedFlowPath> entry : _notAlwaysUsedVariablesViolations.entrySet()) {
            final int idx = getCause( entry.getKey()._iFlowElementId, entry.getValue().getFlowPath() );
            final FinishedFlowPath finishedFlowPath = idx == -1 ? entry.getValue() : new FinishedFlowPath(
               getFlowPath( idx, entry.getValue().getFlowPath() ) );
            VariableNotUsedOnAllPathsViolation violation =
               new VariableNotUsedOnAllPathsViolation( finishedFlowPath, //
                                                       finishedFlowPath.getFlowPath().getViolationBeginningPointer(), //
                                                       this, //
                                                       MessageFormat.format( getDescriptor().getErrorMessagePatterns()[2],
                                                                             new Object[] { _regionToValueName.get( entry.getKey()._region ) } ),
                                                       'P' );
            reportViolation( violation );
         }
      }
      // Clearing happens whether or not reporting ran, so stale points never leak into the next
      // build. The base postBuildPaths is called last.
      _overwrittenViolationPath.clear();
      _globalValueUsageMap.clear();
      _regionToValueName.clear();
      _flowElementIdToRegions.clear();
      _notAlwaysUsedVariablesViolations.clear();
      _PATH_BUILDING_CANCELLED = false;
      _UNPROCESSED_ELEMENT_FOUND = false;
      super.postBuildPaths();
   }

   /**
    * A distinct type lets getPresentationProvider recognise these violations and choose the P/C
    * presentation.
    */
   private class VariableNotUsedOnAllPathsViolation extends Violation {
      private static final long serialVersionUID = 1L;

      public VariableNotUsedOnAllPathsViolation( FinishedFlowPath path,
                                                 IFlowPathElementPointer beginningPointer,
                                                 IRuleEnforcer ruleEnforcer,
                                                 String sErrorMessagePattern,
                                                 char cViolationHeaderLocationDescriptorType ) {
         super( path, beginningPointer, ruleEnforcer, sErrorMessagePattern, cViolationHeaderLocationDescriptorType );
      }
   }

   /**
    * Walks from the first element and returns the index of the first element equal to the one
    * given, e.g. 1 for b in [a, b, c]. Only elements that have a successor are compared, so a
    * match only at the last position yields -1.
    */
   private int getCause( final IPathElement element, final FlowPath path ) {
      IFlowPathElementPointer elementPointer = path.getFirstElementPointer();
      int idx = 0;
      while (elementPointer.hasNext()) {
         if (elementPointer.getPathElement().equals( element )) {
            return idx;
         }
         elementPointer = elementPointer.getNext();
         ++idx;
      }
      return -1;
   }

   /**
    * Returns a new path that starts at the element at index noOfOmittedElements and continues with
    * every later element. For example, [a, b, c, d] with 2 gives [c, d]. With 0 the same path
    * instance is returned unchanged.
    */
   protected FlowPath getFlowPath( final int noOfOmittedElements, final FlowPath path ) {
      if (noOfOmittedElements == 0) {
         return path;
      }
      int idx = 0;
      final FlowPath newPath = new FlowPath( path.getElementPointer( noOfOmittedElements ).getPathElement() );
      for (IFlowPathElementPointer pointer = path.getFirstElementPointer(); pointer != null; pointer = pointer.getNext()) {
         if (idx > noOfOmittedElements) {
            IPathElement element = pointer.getPathElement();
            newPath.appendLast( element );
         }
         ++idx;
      }
      return newPath;
   }

   /**
    * Called from pathFinished and pathCancelled. Folds every entry of the path's local usage map
    * into the enforcer-wide maps.
    */
   public void transferDataToGlobalStorage( final UnusedValueCodeRuleState ruleState ) {
      Iterator<Map.Entry<UniqueTrackingStartedPoint, SingleValueDescription>> localInformationsIterator =
         ruleState._localStateValueUsageMap.entrySet().iterator();

      while (localInformationsIterator.hasNext()) {
         final Map.Entry<UniqueTrackingStartedPoint, SingleValueDescription> localEntry =
            localInformationsIterator.next();
         updateGlobalDataForTrackingPoint( localEntry.getKey(), localEntry.getValue() );
      }
   }

   /**
    * On a point's first arrival, stores a clone of the local description, so later changes on the
    * path do not leak into the global copy. On later arrivals each field is OR-ed into the stored
    * one. In both cases the point is registered under its CFG element for the merge in
    * postBuildPaths.
    */
   void updateGlobalDataForTrackingPoint( UniqueTrackingStartedPoint trackingStartedPoint,
                                          SingleValueDescription singleValueDescription ) {
      SingleValueDescription previousTrackingElementDescription = _globalValueUsageMap.get( trackingStartedPoint );
      if (previousTrackingElementDescription == null) {
         try {
            // If cloning fails, only a debug message is logged and the usage map gets no entry for
            // this point, though it is still registered under its element below.
            _globalValueUsageMap.put( trackingStartedPoint, (SingleValueDescription)singleValueDescription.clone() );
         } catch (CloneNotSupportedException e) {
            Logger.getParasoftLogger().debug( "Cloning failure: ", e );
         }
      } else {
         previousTrackingElementDescription._isCorrectlyUsed |= singleValueDescription._isCorrectlyUsed;
         previousTrackingElementDescription._usedCount |= singleValueDescription._usedCount;
         previousTrackingElementDescription._iCancelStatus |= singleValueDescription._iCancelStatus;
         previousTrackingElementDescription._isOverwritten |= singleValueDescription._isOverwritten;
         previousTrackingElementDescription._checkOnlyUnuse |= singleValueDescription._checkOnlyUnuse;
      }
      // The set drops equal points, so revisiting the same statement with the same region id adds
      // nothing new.
      LinkedHashSet<UniqueTrackingStartedPoint> flowElementsAssociatedRegions =
         _flowElementIdToRegions.get( trackingStartedPoint._iFlowElementId.getCfgElement() );
      if (flowElementsAssociatedRegions == null) {
         flowElementsAssociatedRegions = new LinkedHashSet<UniqueTrackingStartedPoint>();
         flowElementsAssociatedRegions.add( trackingStartedPoint );
         _flowElementIdToRegions.put( trackingStartedPoint._iFlowElementId.getCfgElement(), flowElementsAssociatedRegions );
      } else {
         flowElementsAssociatedRegions.add( trackingStartedPoint );
      }
   }

   /**
    * Usage facts for one tracked value. The fields are public because both the rule state and the
    * global merge update them directly.
    */
   protected static class SingleValueDescription implements IDeepCloneable {
      /**
       * Cancel status codes. Because statuses are OR-ed across paths, the value 3 can also appear,
       * meaning both kinds of cancellation.
       */
      public static int CANCEL_NOT_CANCELED = 0;
      public static int CANCEL_STATUS_NORMAL = 1;
      public static int CANCEL_STATUS_PATTERN_REPETITION = 2;

      public boolean _isCorrectlyUsed = false;
      /**
       * Raised by each counted read and by markAllRegionAsUsed when the same region starts a new
       * tracking point, and lowered by an overwrite. pathFinished treats 0 as unused on that path.
       */
      public int _usedCount = 0;
      public int _iCancelStatus = CANCEL_NOT_CANCELED; //non-canceled | canceled with pattern repetition/another normal cancel
      public boolean _isOverwritten = false;
      public boolean _checkOnlyUnuse = false;

      /**
       * The used count always starts at 0; callers set only the three flags.
       */
      protected SingleValueDescription( boolean isCorrectlyUsed, boolean isOverwritten, boolean checkOnlyUnuse ) {
         this._isCorrectlyUsed = isCorrectlyUsed;
         this._isOverwritten = isOverwritten;
         this._checkOnlyUnuse = checkOnlyUnuse;
      }

      @Override
      public Object clone() throws CloneNotSupportedException {
         SingleValueDescription clone = (SingleValueDescription)super.clone();
         return clone;
      }

      @Override
      public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
         return (SingleValueDescription)clone();
      }

      /**
       * A pattern-repetition cancel still counts as not cancelled. A normal limit cancel (1), or
       * its OR-combination with repetition (3), counts as cancelled.
       */
      public boolean isNotCancelled() {
         if (_iCancelStatus == CANCEL_NOT_CANCELED || _iCancelStatus == CANCEL_STATUS_PATTERN_REPETITION) {
            return true;
         }
         return false;
      }

      @Override
      public String toString() {
         StringBuilder stringBuilder = new StringBuilder();
         stringBuilder.append( "Is correctly used = " ); //$NON-NLS-1$
         stringBuilder.append( _isCorrectlyUsed );
         stringBuilder.append( '\n' );
         stringBuilder.append( "Is overwritten = " ); //$NON-NLS-1$
         stringBuilder.append( _isOverwritten );
         stringBuilder.append( '\n' );
         stringBuilder.append( "Cancel status = " ); //$NON-NLS-1$
         stringBuilder.append( _iCancelStatus );
         stringBuilder.append( "\n===\n" ); //$NON-NLS-1$
         return stringBuilder.toString();
      }
   }

   /**
    * Identifies a tracked value by the element that assigned it and its memory region. Equality
    * uses the element's CFG element and the region id, so the same statement reached along
    * different paths gives equal keys.
    */
   private static final class UniqueTrackingStartedPoint implements IDeepCloneable {
      IPathElement _iFlowElementId;
      Region _region;

      public UniqueTrackingStartedPoint( IPathElement iFlowElementId, Region region ) {
         this._iFlowElementId = iFlowElementId;
         this._region = region;
      }

      @Override
      public Object clone() {
         // The copy shares the element and region references; only the holder object is new.
         UniqueTrackingStartedPoint ret = new UniqueTrackingStartedPoint( _iFlowElementId, _region );
         return ret;
      }

      @Override
      public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
         UniqueTrackingStartedPoint ret = new UniqueTrackingStartedPoint( _iFlowElementId, _region );
         return ret;
      }

      @Override
      public boolean equals( Object obj ) {
         if (!(obj instanceof UniqueTrackingStartedPoint)) {
            return false;
         }
         final UniqueTrackingStartedPoint secondUniqueStartedPoint = (UniqueTrackingStartedPoint)obj;
         return UObject.equals( _iFlowElementId.getCfgElement(), secondUniqueStartedPoint._iFlowElementId.getCfgElement() ) &&
            UObject.equals( Integer.valueOf( _region.getId() ), Integer.valueOf( secondUniqueStartedPoint._region.getId() ) );
      }

      @Override
      public int hashCode() {
         // Consistent with equals: 31 times the CFG element hash plus the hash of the boxed region
         // id.
         return (UObject.hashCode( _iFlowElementId.getCfgElement() ) * 31) + UObject.hashCode( Integer.valueOf( _region.getId() ) );
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder( "TSP[" ); //$NON-NLS-1$
         sb.append( _iFlowElementId.toString() );
         sb.append( ", " ); //$NON-NLS-1$
         sb.append( _region.toString() );
         sb.append( "]" ); //$NON-NLS-1$
         return sb.toString();
      }

   }

   /**
    * Per-path rule state. It is deep-cloned when a path forks, so each branch counts reads and
    * overwrites on its own copy of the maps.
    */
   public class UnusedValueCodeRuleState extends RuleState {

      /**
       * Latest tracking point per region. A later assignment to the same variable replaces the
       * entry, so reads and overwrites always apply to the most recent value.
       */
      private LinkedHashMap<Region, UniqueTrackingStartedPoint> _regionToLastTrackingStartedPoint =
         new LinkedHashMap<Region, UniqueTrackingStartedPoint>();

      /**
       * Usage facts for the points started on this path, later merged into the global map when the
       * path finishes or is cancelled.
       */
      private LinkedHashMap<UniqueTrackingStartedPoint, SingleValueDescription> _localStateValueUsageMap =
         new LinkedHashMap<UniqueTrackingStartedPoint, SingleValueDescription>();

      public UnusedValueCodeRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
         super( path, trackedSetFactory );
      }

      public void addRegionMatchingToLastTrackingStartedPoint( UniqueTrackingStartedPoint lastTrackingStartedPoint ) {
         _regionToLastTrackingStartedPoint.put( lastTrackingStartedPoint._region, lastTrackingStartedPoint );
      }

      /**
       * Reuses the existing description when the same point is met again, for example when a loop
       * revisits the statement, keeping its flags. Before storing, every existing entry with this
       * region gets its count raised. Worked example: x=1 starts at 0; x=2 first marks it
       * overwritten (-1) and then re-tracks x, bringing it back to 0.
       */
      void addValueForTrackingUsage( UniqueTrackingStartedPoint trackingStartedPoint,
                                     boolean checkUnuseOnly ) {
         SingleValueDescription newValue = _localStateValueUsageMap.get( trackingStartedPoint );
         if (newValue == null) {
            newValue = new SingleValueDescription( false, false, checkUnuseOnly );
         }
         markAllRegionAsUsed( trackingStartedPoint._region );
         _localStateValueUsageMap.put( trackingStartedPoint, newValue );
         addRegionMatchingToLastTrackingStartedPoint( trackingStartedPoint );
      }

      /**
       * Matches by region equals, so every earlier point of the same variable on this path is
       * raised, not just the latest one.
       */
      void markAllRegionAsUsed( Region pattern ) {
         for (Map.Entry<UniqueTrackingStartedPoint, SingleValueDescription> entry : _localStateValueUsageMap.entrySet()) {
            if (entry.getKey()._region.equals( pattern )) {
               ++entry.getValue()._usedCount;
            }
         }
      }

      public UniqueTrackingStartedPoint convertRegionToLastTrackingStartedPoint( Region region ) {
         return _regionToLastTrackingStartedPoint.get( region );
      }

      /**
       * Replaces the maps copied by the base clone with fresh maps filled through
       * UDeepCloning.copyValues using the shared clones map. Descriptions updated on one branch
       * therefore do not change the other.
       */
      @Override
      public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
         UnusedValueCodeRuleState clone = (UnusedValueCodeRuleState)super.deepClone( clones );
         clone._localStateValueUsageMap = new LinkedHashMap<>();
         clone._regionToLastTrackingStartedPoint = new LinkedHashMap<>();
         UDeepCloning.copyValues( clones, _regionToLastTrackingStartedPoint, clone._regionToLastTrackingStartedPoint );
         UDeepCloning.copyValues( clones, _localStateValueUsageMap, clone._localStateValueUsageMap );

         return clone;
      }

      /**
       * An unknown point, including a null lookup result, counts as not correctly used.
       */
      public boolean isValueAlreadyMarkedAsCorrect( UniqueTrackingStartedPoint trackingStartedPoint ) {
         SingleValueDescription description = _localStateValueUsageMap.get( trackingStartedPoint );
         if (description == null) {
            return false;
         }
         return description._isCorrectlyUsed;
      }

      /**
       * An unknown point counts as not overwritten, so the caller goes on to the marking step,
       * which does nothing for it.
       */
      private boolean isValueAlreadyOverwritten( UniqueTrackingStartedPoint trackingStartedPoint ) {
         SingleValueDescription description = _localStateValueUsageMap.get( trackingStartedPoint );
         if (description == null) {
            return false;
         }
         return description._isOverwritten;
      }

      /**
       * Sets the overwritten flag and lowers the count by one. If no description exists for the
       * point, nothing changes.
       */
      void markParameterAsOverriden( UniqueTrackingStartedPoint trackingStartedPoint, ILValue lvalue ) {
         SingleValueDescription description = _localStateValueUsageMap.get( trackingStartedPoint );
         if (description != null) {
            description._isOverwritten = true;
            --description._usedCount;
         }
      }

      /**
       * Has no effect for a point without a description on this path.
       */
      void markValueAsCorrectlyUsed( UniqueTrackingStartedPoint trackingStartedPoint, ILValue lvalue ) {
         SingleValueDescription description = _localStateValueUsageMap.get( trackingStartedPoint );
         if (description != null) {
            description._isCorrectlyUsed = true;
         }
      }

      /**
       * Every read of a tracked region is counted, whether or not the value has already been
       * overwritten.
       */
      void markValueAsUsed( UniqueTrackingStartedPoint trackingStartedPoint, ILValue lvalue ) {
         SingleValueDescription description = _localStateValueUsageMap.get( trackingStartedPoint );
         if (description != null) {
            ++description._usedCount;
         }
      }
   }

   /**
    * Moves per-path results into the enforcer-wide maps when a path ends or is cancelled, and
    * records whole-build cancellation.
    */
   protected class UnusedValuePathBuilderListener extends PathBuilderListener {
      @Override
      public void pathBuildingCancelled( IPathGrowthListener cancellingValidator,
                                         PathBuildingInstruction cancellingStatus,
                                         List<FlowPath> cancelledPaths ) {
         // Only whole-build cancellation by the count or time limit sets the flag; every other
         // instruction is ignored here.
         if (!(PathBuildingInstruction.CANCEL_PATH_BUILDING_COUNT.equals( cancellingStatus ) ||
            PathBuildingInstruction.CANCEL_PATH_BUILDING_TIME.equals( cancellingStatus ))) {
            return;
         }
         _PATH_BUILDING_CANCELLED = true;
      }

      @Override
      public void pathCancelled( FlowPath path,
                                 IPathGrowthListener cancellingValidator,
                                 PathBuildingInstruction cancellingStatus ) {
         // Only limit cancellations and repeated-pattern cancellations are handled. Any other
         // cancelled path returns without moving its data.
         if (!(cancellingStatus.isLimit() || PathBuildingInstruction.CANCEL_PATH_REPEAT_PATTERN.equals( cancellingStatus ))) {
            return;
         }
         int iCancelStatus = SingleValueDescription.CANCEL_STATUS_NORMAL;
         if (PathBuildingInstruction.CANCEL_PATH_REPEAT_PATTERN.equals( cancellingStatus )) {
            iCancelStatus = SingleValueDescription.CANCEL_STATUS_PATTERN_REPETITION;
         }
         final UnusedValueCodeRuleState ruleState = (UnusedValueCodeRuleState)path.getState();

         // The partial path's data is merged first. Then every global entry whose region is still
         // in this path's tracked set, meaning still waiting for a read, gets the cancel status.
         // That status is assigned, not OR-ed, so a later cancel replaces an earlier one.
         transferDataToGlobalStorage( ruleState );
         Iterator<Map.Entry<UniqueTrackingStartedPoint, SingleValueDescription>> iterator =
            _globalValueUsageMap.entrySet().iterator();
         while (iterator.hasNext()) {
            final Map.Entry<UniqueTrackingStartedPoint, SingleValueDescription> entry = iterator.next();
            SingleValueDescription valueDescription = entry.getValue();
            UniqueTrackingStartedPoint trackingStartedPoint = entry.getKey();
            if (trackingStartedPoint != null && ruleState.getDefaultTrackedSet().contains( trackingStartedPoint._region )) {
               valueDescription._iCancelStatus = iCancelStatus;
            }
         }
      }

      @Override
      public void pathFinished( FinishedFlowPath path ) {
         // Finished paths always merge their data. The not-used-on-all-paths candidates below are
         // collected only when that report is enabled.
         UnusedValueCodeRuleState ruleState = (UnusedValueCodeRuleState)path.getFlowPath().getState();
         transferDataToGlobalStorage( ruleState );

         if (reportWhenVariableIsNotUsedOnAllPaths()) {
            Iterator<Map.Entry<UniqueTrackingStartedPoint, SingleValueDescription>> iterator =
               ruleState._localStateValueUsageMap.entrySet().iterator();
            while (iterator.hasNext()) {
               final Map.Entry<UniqueTrackingStartedPoint, SingleValueDescription> entry = iterator.next();
               SingleValueDescription valueDescription = entry.getValue();
               // A candidate has no net use on this path, and no candidate with the same path
               // element has been recorded yet, so the first finished path for an element is the
               // one kept.
               if (valueDescription._usedCount == 0 && isUnique( entry.getKey() )) {
                  // Only an unuse-only declaration that was later overwritten is excluded; every
                  // other zero-use value becomes a candidate.
                  if (!valueDescription._checkOnlyUnuse || !valueDescription._isOverwritten) {
                     _notAlwaysUsedVariablesViolations.put( entry.getKey(), path );
                  }
               }
            }
         }
      }
   }

   /**
    * The violation is reported only once for specific suspicious point.<br>
    * Suspicious points are unique by code points, thus there no reason to report multiple times local variables
    * that are never used on path. In effect maps only suspicious points.<br>
    */
   private HashMap<UniqueTrackingStartedPoint, FinishedFlowPath> _notAlwaysUsedVariablesViolations =
      new HashMap<UniqueTrackingStartedPoint, FinishedFlowPath>();

   /**
    * Linear scan that compares path elements with equals, not the CFG-element-and-region key
    * equality the map itself uses.
    */
   public boolean isUnique( final UniqueTrackingStartedPoint startedPoint ) {
      for (UniqueTrackingStartedPoint description : _notAlwaysUsedVariablesViolations.keySet()) {
         if (description._iFlowElementId.equals( startedPoint._iFlowElementId )) {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean canBeSuspiciousPoint( IPathElement element ) {
      final IControlFlowElement cfgElement = element.getCfgElement();
      return cfgElement != null &&
         UControlFlowElement.isMethodLeader( cfgElement ) &&
         !(element instanceof MethodExit);
   }

   /**
    * Starts violation search at method leaders and confines the simulation to the current method.
    */
   private final class UnusedValueSuspiciousLeaderMatcher extends ForwardSuspiciousPointMatcher {
      UnusedValueSuspiciousLeaderMatcher( RuleState ruleState ) {
         super( ruleState );
      }

      @Override
      public boolean preSimulation( IPathElement element ) {
         if (canBeSuspiciousPoint( element )) {
            final UnusedValueCodeRuleState ruleState = (UnusedValueCodeRuleState)getState();
            // The path is kept inside the current method. These guides stay in effect until
            // finalizeEnforce restores ALL_METHODS.
            getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );

            // Calls are never entered (entry refused, maximum penalty), but a path is allowed to
            // continue past them. Virtual calls are analysed as having exclusively unknown
            // targets.
            getPathBuildingEnvironment().setMethodAnalysisGuide( new IMethodAnalysisGuide() {
               @Override
               public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType( FlowPath path ) {
                  return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
               }

               @Override
               public boolean enterToMethods( FlowPath path, MethodCallPathElement methodCallPathElement ) {
                  return false;
               }

               @Override
               public int getPenalty( FlowPath path, MethodCallPathElement methodCallPathElement ) {
                  return Integer.MAX_VALUE;
               }

               @Override
               public boolean allowPathWithoutMethodEntering( FlowPath path,
                                                              MethodCallPathElement methodCallPathElement ) {
                  return true;
               }
            } );

            // From here on, the detector's pre- and post-simulation see each element of the path.
            ruleState.activateViolationSearch();
            return true;
         }
         return false;
      }
   }

   /**
    * Tracks assignments to local variables along one path and records reads and overwrites of
    * their regions.
    */
   protected class UnusedValueViolationDetector extends ForwardViolationDetector {
      /**
       * One traverser per detector, shared by the short-lived MultipleValueUsageDetector created
       * for each element.
       */
      private final ILValueTraverser _valuesUsageDetector = new LValuesUsageTraverser();

      public UnusedValueViolationDetector( RuleState ruleState ) {
         super( ruleState );
      }

      /**
       * Handles a write to a region that is still tracked, i.e. its latest value has not been read
       * yet. It marks that value overwritten, adds the current element to the recorded violation
       * path, and stops tracking the region so later reads do not count as correct use.
       */
      private void checkIfRegionIsOverwritten( IPathElement flowPathElement, ILValue lValue ) {
         if (lValue == null) {
            return;
         }
         final UnusedValueCodeRuleState ruleState = (UnusedValueCodeRuleState)getState();
         final ISimulationContext context = ruleState.getSimulationContext();
         final Region lValueRegion = USimulationState.getRegion( context, lValue );
         // The lookup may return null; the state's query and marking methods treat a null point as
         // unknown.
         final UniqueTrackingStartedPoint lvalueTrackingStartedPoint = ruleState.convertRegionToLastTrackingStartedPoint( lValueRegion );
         if (ruleState.getDefaultTrackedSet().contains( lValueRegion )) {
            // A value already overwritten is not extended again by a second write.
            if (ruleState.isValueAlreadyOverwritten( lvalueTrackingStartedPoint )) {
               return;
            }
            ruleState.markParameterAsOverriden( lvalueTrackingStartedPoint, lValue );
            // The cloned current path is used only to take its last element, which is the
            // overwriting element.
            final FlowPath flowPath = getState().getPath().clone();
            final FlowPath violationFlowPath = _overwrittenViolationPath.get( lvalueTrackingStartedPoint );
            final IFlowPathElementPointer lastElementOfViolationPath = flowPath.getLastElementPointer();
            // Marking has already been applied to the state, but with no recorded path the region
            // stays tracked and nothing is appended.
            if (violationFlowPath == null) {
               //Gdy obiekt jest typem dynamic , wtedy flowPath jest != nullptr, ale nie ma obec 
               //violationFlowPath - dynamic type to pozniejszy problem
               return;
            }
            boolean elementIsAlreadyOnPath = false;
            // The scan moves forward before comparing, so the first element, which is the defining
            // one, is never compared; each later element is appended at most once.
            IFlowPathElementPointer pathElementPointer = violationFlowPath.getFirstElementPointer();
            while (pathElementPointer.hasNext()) {
               pathElementPointer = pathElementPointer.getNext();
               if (pathElementPointer.getPathElement().equals( lastElementOfViolationPath.getPathElement() )) {
                  elementIsAlreadyOnPath = true;
                  break;
               }
            }
            if (!elementIsAlreadyOnPath) {
               violationFlowPath.appendAdditionalPath( lastElementOfViolationPath );
               // The entry is replaced with a clone of the extended path, so it stays fixed
               // against later appends to the original.
               _overwrittenViolationPath.put( lvalueTrackingStartedPoint, violationFlowPath.clone() );
            }
            // Untracking makes any later read of the variable irrelevant to this value and stops
            // further writes from reaching it.
            ruleState.getDefaultTrackedSet().remove( lValueRegion );
         }
      }

      @Override
      public void copyTracking( Region source, Region target ) {
      }

      /**
       * Returns the lvalue itself when its region is tracked on this path, otherwise null, which
       * the usage collector drops.
       */
      ILValue getUsedValuesThatAreInTrackedSet( ILValue lvalue ) {
         if (getState().getDefaultTrackedSet().contains( USimulationState.getRegion( getState().getSimulationContext(),
                                                                                    lvalue ) )) {
            return lvalue;
         }
         return null;
      }

      /**
       * Hook for subclasses: returning true makes postSimulation skip tracking this assignment. By
       * default nothing is skipped.
       */
      public boolean shouldSkipTrackingValue( IPathElement element, ILValue leftSideValue ) {
         return false;
      }

      /**
       * Recognises an autoboxing call right after ++ or --. This is the case when the path has at
       * least three elements, the element at offset 2 from its end is a simple assignment with an
       * increment or decrement, and that assignment defines the call's first parameter.
       */
      private boolean isThisBoxAfterIncrementDecrement( MethodExit methodExit ) {
         IMethodCall call = methodExit.getMethodCall();
         if (BoxedTypesUtil.isThisAutoboxingMethodCall( call )) {
            FlowPath path = getPath();
            if (path.getSize() >= 3) {
               IPathElement element = path.getPathElementFromEnd( 2 );
               if (element instanceof ISimpleAssignment) {
                  ISimpleAssignment assignment = (ISimpleAssignment)element;
                  IExpression definingExpression = assignment.getDefiningExpression();
                  if (definingExpression instanceof UnaryOperatorExpression) {
                     UnaryOperatorExpression unaryOperatorExpression = (UnaryOperatorExpression)definingExpression;
                     UnaryOperator unaryOperator = unaryOperatorExpression.getUnaryOperator();
                     if (UnaryOperator.INCREMENT.equals( unaryOperator ) ||
                        UnaryOperator.DECREMENT.equals( unaryOperator )) {
                        return assignment.getDefinedVariable().equals( call.getBinaryDescriptor().getParameters()[0] );
                     }
                  }
               }
            }
         }
         return false;
      }

      @Override
      public void postSimulation( IPathElement element ) {
         // Runs after the element is simulated and picks the lvalue that starts a new tracking
         // point. A null leftSideValue means this element starts none.
         super.postSimulation( element );
         final UnusedValueCodeRuleState ruleState = (UnusedValueCodeRuleState)getState();
         final ISimulationContext context = ruleState.getSimulationContext();

         ILValue leftSideValue = null;
         boolean bCheckUnuseOnly = false;
         if (element instanceof ISimpleAssignment) {
            ISimpleAssignment assignment = (ISimpleAssignment)element;
            leftSideValue = assignment.getDefinedVariable();
            IModelGeneralType leftSideGeneralType = leftSideValue.getType();
            IExpression definingExpression = assignment.getDefiningExpression();
            // Assigning a reset value (zero to a pointer, IntPtr.Zero, null), a const primitive or
            // a volatile target is not tracked, so these writes can never be reported.
            if (leftSideGeneralType.isPointer() && (definingExpression instanceof IntegerConstant)) {
               IntegerConstant intConst = (IntegerConstant)definingExpression;
               if (BigInteger.ZERO.equals( intConst.getValue() )) {
                  leftSideValue = null; //assigning 0 to pointer
               }
            }
            if (definingExpression instanceof GlobalVariable) {
               GlobalVariable glob = (GlobalVariable)definingExpression;
               if ("System.IntPtr".equals( glob.getType().getName() ) &&
                  "Zero".equals( glob.getName() )) {
                  leftSideValue = null; //assigning System.IntPtr.Zero
               }
            }
            if (definingExpression instanceof NullReference) {
               leftSideValue = null; //assigning null to pointer
            }
            if (leftSideGeneralType.isPrimitive() && UModelGeneralType.isConst( leftSideGeneralType )) {
               leftSideValue = null; //assigning const int
            }
            if ((assignment.getFlags() & 0x100) == 0x100) {
               leftSideValue = null; //assigning to volatile value
            }
            IModelType simpleType = leftSideGeneralType.getSimpleType();
            // Flag DECLARATION marks a declaration with initializer; a primitive (or, when enabled,
            // structure) declaration is then tracked only for being unused, never for being
            // overwritten.
            boolean bIsDeclaration = (assignment.getFlags() & UCfeFlags.DECLARATION) == UCfeFlags.DECLARATION;
            boolean bIsStructureType = simpleType != null && UFlags.isStruct( simpleType.getFlags() );
            boolean bIsPrimitive = leftSideGeneralType.isPrimitive();

            // Because && binds tighter than ||, structures count only when the constructor flag is
            // set. For example, with the parameter off, "int x = 5;" becomes unuse-only and is
            // never reported as overwritten.
            if (!reportOnPrimitivesDeclarations() && bIsDeclaration &&
               (bIsPrimitive || _bConsiderStructuresAsPrimitves && bIsStructureType)) {
               bCheckUnuseOnly = true;
            }
            if(shouldSkipTrackingValue(element, leftSideValue)){
               leftSideValue = null; 
            }
            // Unless not-used-on-all-paths reporting is on, increment and decrement results are
            // not tracked, so a loop counter like i++ is not reported as an overwritten value.
            if (!reportWhenVariableIsNotUsedOnAllPaths() &&
               definingExpression instanceof UnaryOperatorExpression) {
               UnaryOperatorExpression unaryOperatorExpression = (UnaryOperatorExpression)definingExpression;
               UnaryOperator unaryOperator = unaryOperatorExpression.getUnaryOperator();
               if (UnaryOperator.INCREMENT.equals( unaryOperator ) ||
                  UnaryOperator.DECREMENT.equals( unaryOperator )) {
                  leftSideValue = null; //assigning value -> value++ , value += 1
               }
            }
         } else if (element instanceof MethodExit) {
            MethodExit methodExit = (MethodExit)element;
            // The boxing call that follows an increment is skipped. Any other call exit runs the
            // overwrite check on its result before that result starts being tracked.
            if (isThisBoxAfterIncrementDecrement( methodExit )) {
               leftSideValue = null;
            } else {
               leftSideValue = methodExit.getDefinedVariable();
               // For a call result the overwrite check runs after simulation as well, since
               // preSimulation skips calls whose flags carry DECLARATION.
               checkIfRegionIsOverwritten( element, leftSideValue );
            }
         }
         // Only named, non-temporary local variables that are not volatile, captured or
         // dynamically typed start tracking. This creates a state entry, an initial violation path
         // made of just this element, a display name, and a tracked region.
         if (leftSideValue != null) {
            final Region variableRegion = USimulationState.getRegion( context, leftSideValue );
            // A left side whose region cannot be resolved is silently not tracked.
            if (variableRegion != null) {
               final UniqueTrackingStartedPoint variableTrackingStartedPoint =
                  new UniqueTrackingStartedPoint( element, variableRegion );
               if (!(leftSideValue instanceof TemporaryVariable)) {
                  if (leftSideValue instanceof LocalVariable && !UFlags.isVolatile( ((LocalVariable)leftSideValue).getFlags() ) &&
                     !UFlags.isCaptured( ((LocalVariable)leftSideValue).getFlags() ) &&
                     !UFlags.isDynamicType( ((LocalVariable)leftSideValue).getFlags() )) {
                     ruleState.addValueForTrackingUsage( variableTrackingStartedPoint, bCheckUnuseOnly );
                     _overwrittenViolationPath.put( variableTrackingStartedPoint, new FlowPath( element ) );
                     _regionToValueName.put( variableRegion,
                                             UExpressionDumper.getPresentationForExpression( getPath(), leftSideValue ) );
                     addTracked( variableRegion );
                  }
               }
            }
         }
      }

      @Override
      public boolean preSimulation( IPathElement element ) {
         if (element instanceof IUnprocessedCodeElement) {
            // A single unprocessed element suppresses every report of this round in
            // postBuildPaths.
            _UNPROCESSED_ELEMENT_FOUND = true;
         }
         final UnusedValueCodeRuleState ruleState = (UnusedValueCodeRuleState)getState();
         final TrackedSet defaultTrackedSet = ruleState.getDefaultTrackedSet();
         final ISimulationContext context = ruleState.getSimulationContext();
         // A new collector per element, because it accumulates the lvalues it finds.
         MultipleValueUsageDetector usageDetector = new MultipleValueUsageDetector();
         LinkedHashSet<ILValue> usedValues = usageDetector.getUsedValues( element );
         for (ILValue usedValue : usedValues) {
            if (usedValue == null) {
               continue;
            }
            Region usedValueRegion = USimulationState.getRegion( context, usedValue );
            if (usedValueRegion != null && defaultTrackedSet.contains( usedValueRegion )) {
               final UniqueTrackingStartedPoint usedValueTrackingStartedPoint =
                  ruleState.convertRegionToLastTrackingStartedPoint( usedValueRegion );
               // Only the first read after an assignment counts, because a correct read untracks
               // the region. A read after an overwrite is counted but never marks the value
               // correctly used.
               ruleState.markValueAsUsed( usedValueTrackingStartedPoint, usedValue );
               if (!ruleState.isValueAlreadyOverwritten( usedValueTrackingStartedPoint )) {
                  ruleState.markValueAsCorrectlyUsed( usedValueTrackingStartedPoint, usedValue ); 
                  //nie markuje sie jako uzycie jesli overwritten
                  defaultTrackedSet.remove( usedValueRegion );
               }
            }
         }

         ILValue overwrittingValue = null;

         // A plain assignment's target is checked as a possible overwrite after its right-hand
         // side reads have been counted.
         if (element instanceof ISimpleAssignment) {
            ISimpleAssignment assignment = (ISimpleAssignment)element;
            overwrittingValue = assignment.getDefinedVariable();
            checkIfRegionIsOverwritten( element, overwrittingValue );
         } else if (element instanceof MethodExit) {
            MethodExit methodExit = (MethodExit)element;
            // Method calls whose flags carry DECLARATION are not treated as overwriting their
            // defined variable here; only the other calls can end the life of a tracked value.
            if ((methodExit.getMethodCall().getFlags() & UCfeFlags.DECLARATION) != UCfeFlags.DECLARATION) {
               overwrittingValue = methodExit.getDefinedVariable();
               checkIfRegionIsOverwritten( element, overwrittingValue );
            }
         }
         return true;
      }

      @Override
      public void regionCopy( Region source, Region target ) {
         /*
          * Do nothing.
          * Source region is left in tracked set (at least in default set), so, further changes can be detected
          */
      }

      @Override
      public boolean shouldProcessFurther() {
         if (isCancelingInstruction()) {
            return false;
         }
         return true;
      }

      /**
       * Lists the lvalues an element reads. For a call this covers the target object, parameters,
       * additional accessed values, and the parts of the defined variable that address it. For
       * other elements it covers accessed values, array initialiser values, and the base pointers,
       * field parents and indices of defined variables.
       */
      private final class LValuesUsageTraverser implements ILValueTraverser {
         public void traverse( IPathElement element, ILValueVisitor visitor ) {
            final IDefinition definition = UControlFlowElement.getDefinition( element );
            boolean skipAccessed = false;
            if (element instanceof MethodCallPathElement) {
               final IMethodCall methodCall = ((MethodCallPathElement)element).getMethodCall();
               visitDereferencedAndIndices( methodCall.getBinaryDescriptor().getTargetObject(), visitor );
               final ISimpleExpression[] parameters = methodCall.getBinaryDescriptor().getParameters();
               for (ISimpleExpression parameter : parameters) {
                  if (parameter instanceof UnknownTypedValue) {
                     final ISimpleExpression[] subValues = parameter.getValues();
                     for (ISimpleExpression subValue : subValues) {
                        visitUsed( subValue, visitor );
                     }
                  }
                  // The sub-values of an unknown-typed parameter are visited here and again inside
                  // visitUsed; the collector's set absorbs the repeats.
                  visitUsed( parameter, visitor );
               }
               // Writing a call result through *p or a[i] still reads p, or a and i.
               visitDereferencedAndIndices( methodCall.getBinaryDescriptor().getDefinedVariable(), visitor );
               ITyped type = methodCall.getBinaryDescriptor().getTargetObject();
               // The target object itself counts as read when it is an lvalue.
               if (type instanceof ILValue) {
                  visitDereferencedAndIndices( type, visitor );
                  visitor.visit( (ILValue)type );
               }
               final ISimpleExpression[] accessedValues = element.getCfgElement().getAdditionalAccessedValues();
               for (ISimpleExpression accessedValue : accessedValues) {
                  visitUsed( accessedValue, visitor );
               }
               return;
            }
            /**
             * Wartość adresu zmiennej nie jest ani używana, ani deklarowana,
             * używany jest sam wskaźnik
             */
            if (definition != null) {
               final IExpression definingExpression = definition.getDefiningExpression();
               if (definingExpression instanceof OperatorExpression) {
                  Operator operator = ((OperatorExpression)definingExpression).getOperator();
                  // For an address-of definition such as p = &x, x and its base parts are reported
                  // as used, and the element's other accessed values are skipped.
                  if (operator == UnaryOperator.ADDRESS) {
                     final ISimpleExpression expression = definingExpression.getValues()[0];
                     if (expression instanceof ILValue) {
                        visitDereferencedAndIndices( expression, visitor );
                        visitor.visit( (ILValue)expression );
                     }
                     skipAccessed = true;
                  }
               }
            }
            if (!skipAccessed) {
               final ISimpleExpression[] accessedValues = element.getCfgElement().getAccessedValues();
               for (final ISimpleExpression accessedValue : accessedValues) {
                  visitUsed( accessedValue, visitor );
               }
               ArrayInitValueProvider provider = getArrayInitValueProvider( definition );
               if (provider != null) {
                  final Iterable<ISimpleExpression> providerValues = provider.getAccessedValues();
                  for (final ISimpleExpression accessedValue : providerValues) {
                     visitUsed( accessedValue, visitor );
                  }
               }
            }

            // An element without a definition has no defined variables whose addressing parts
            // could be read.
            if (definition == null) {
               /*
                * No definition
                */
               return;
            }
            // Only the addressing parts of written variables count as reads. For example, a[i] = 0
            // reads a and i, and s.f = 1 reads s, but not a[i] or s.f themselves.
            final ILValue[] definedVariables = definition.getDefinedVariables();
            for (final ILValue definedVariable : definedVariables) {
               visitDereferencedAndIndices( definedVariable, visitor );
            }
         }

         /**
          * Finds the array initialiser, either as the defining expression itself or as an
          * allocation's value provider. Returns null for anything else or when there is no
          * definition.
          */
         private ArrayInitValueProvider getArrayInitValueProvider( final IDefinition definition ) {
            if (definition == null) {
               return null;
            }
            IExpression definingExpression = definition.getDefiningExpression();
            if (definingExpression instanceof ArrayInitValueProvider) {
               return (ArrayInitValueProvider)definingExpression;
            } else if (definingExpression instanceof AllocationExpression) {
               IValueProvider provider = ((AllocationExpression)definingExpression).getValueProvider();
               if (provider instanceof ArrayInitValueProvider) {
                  return (ArrayInitValueProvider)provider;
               }
            }
            return null;
         }

         /**
          * The method is accessed, so it points to some memory that refers to some fake variable
          * stored somewhere?<br>
          * Obviously, (but not certainly) if there is some value stored on its name, then the value is used.
          * 
          * @param expression value to check
          * @param visitor processor of accesses
          */
         private void visitDereferencedAndIndices( final ISimpleExpression expression, final ILValueVisitor visitor ) {
            // Non-lvalues have no addressing parts. For *p the pointer p is read, for s.f the
            // parent s is visited recursively, and for a[i] the array and the index are read.
            if (!(expression instanceof ILValue)) {
               return;
            }
            final ILValue lvalue = (ILValue)expression;
            if (lvalue instanceof PointerDeref) {
               visitUsed( ((PointerDeref)lvalue).getPointer(), visitor );
            }
            /**
             * przepisuje parenta do visit
             */
            else if (lvalue instanceof FieldAccess) {
               ILValue parentVariable = ((FieldAccess)lvalue).getParent();
               visitor.visit( parentVariable );
               visitDereferencedAndIndices( parentVariable, visitor );
            } else if (lvalue instanceof ArrayElementAccess) {
               ILValue array = ((ArrayElementAccess)lvalue).getArray();
               // An array-typed base is visited and walked directly. A non-array base, such as a
               // pointer indexed like an array, goes through visitUsed instead.
               if (array.getType().isArray()) {
                  visitor.visit( array );
                  visitDereferencedAndIndices( array, visitor );
               } else {
                  visitUsed( array, visitor );
               }
               ITyped index = ((ArrayElementAccess)lvalue).getIndex();
               visitUsed( index, visitor );
            }
         }

         /**
          * Reports an expression as read. Reading a.length counts as reading a. Unknown-typed
          * values are unpacked into their sub-values, skipping any sub-value equal to the value
          * itself to avoid endless recursion. Then the lvalue is visited after its addressing
          * parts.
          */
         private void visitUsed( final ISimpleExpression expression, final ILValueVisitor visitor ) {
            ISimpleExpression retExpression = expression;
            if (retExpression instanceof ArrayLengthAccess) {
               retExpression = ((ArrayLengthAccess)retExpression).getArray();
            }
            if (retExpression instanceof UnknownTypedValue) {
               final ISimpleExpression[] subValues = retExpression.getValues();
               for (ISimpleExpression subValue : subValues) {
                  if (!retExpression.equals( subValue )) {
                     visitUsed( subValue, visitor );
                  }
               }
            }
            if (!(retExpression instanceof ILValue)) {
               return;
            }
            final ILValue lvalue = (ILValue)retExpression;
            visitDereferencedAndIndices( retExpression, visitor );
            visitor.visit( lvalue );
         }
      }

      /**
       * Collects the lvalues read by one element whose regions are still tracked, in visiting
       * order and without duplicates.
       */
      private final class MultipleValueUsageDetector implements ILValueVisitor {
         private final LinkedHashSet<ILValue> _usedValues = new LinkedHashSet<>();

         MultipleValueUsageDetector() {
         }

         public LinkedHashSet<ILValue> getUsedValues( IPathElement element ) {
            // Method exits contribute no reads; only their defined variable is handled, as a
            // write.
            if (element instanceof MethodExit) {
               return new LinkedHashSet<>();
            }
            _valuesUsageDetector.traverse( element, this );
            return _usedValues;
         }

         public void visit( ILValue lvalue ) {
            // Untracked lvalues are dropped here, so preSimulation sees only reads that can affect
            // a live tracking point.
            ILValue usedValue = getUsedValuesThatAreInTrackedSet( lvalue );

            if (usedValue != null) {
               _usedValues.add( usedValue );
            }
         }
      }
   }
}
