/*
 * Reports shared data that a thread's outermost method reaches while no lock, or a different lock
 * than elsewhere, is held. Each flow path is walked from a method leader. Calls matching the mutex
 * model's open or close resource methods update a per-path count of held lock objects. Other
 * elements at the outermost call level record the globals and this-object fields they touch,
 * together with a snapshot of the held locks. Those records build up in one list shared by the
 * detectors of this enforcer. The list is handed to the listener in postBuildPaths and cleared
 * after each suspicious point.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.RegionsUtil;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.MissingLockVariableData.ILValueString;
import com.ellelia.xtest.flowanalysis.rules.forward.MissingLockViolation.MissingLockRuleEnforcerPathValueDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rule looking for global variable usage in the thread without synchronization.
 */
public class MissingLockRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Shared by every detector this enforcer creates. Entries are found by equality with a fresh
   * MissingLockVariableData built from the variable and the current path, so one record is reused
   * for repeated uses.
   */
  private List<MissingLockVariableData> _usedVariablesData = new ArrayList<MissingLockVariableData>();
    
  /**
   * Both matchers come from the same builder over the mutex XML model. A non-null descriptor from
   * the open matcher marks a lock acquisition, and one from the close matcher marks a release.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _openLockMatcher;
  private final AbstractMethodMatcher<ModelMethodDescriptor> _closeLockMatcher;
  
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * Constructor
   */
  public MissingLockRuleEnforcer( final MultithreadingRuleParameters multiThreadingParams,
                                  final ParameterizableMap parameters,
                                  final IRuleDescriptor descriptor )
  {
    super( parameters, descriptor );
    final IModelersBuilder<ModelMethodDescriptor> builder = 
      multiThreadingParams.getModelersBuilder( UModels.getXmlModels( ModelAspectId.MUTEX_MODEL ) );
    _openLockMatcher = builder.getModeler( ModelAspectId.OPEN_RESOURCE_MODEL );
    _closeLockMatcher = builder.getModeler( ModelAspectId.CLOSE_RESOURCE_MODEL );
  }

  //////////////////////////////////////////////////////////////////////////

  @Override
  public void postBuildPaths() {
    // The inherited path building runs first, so the records from every path are complete before
    // they are reported under this rule's id.
    super.postBuildPaths();
    getListener().ruleEnforcerDataFound( getDescriptor().getRuleDescription().getRuleId(), _usedVariablesData );
  }

  /**
   * The records are cleared after the inherited handling, so usages collected for one suspicious
   * point are not reported again with the next.
   */
  @Override
  public void notifySuspiciousPointAnalysisFinished( final IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    _usedVariablesData.clear();
  }

  @Override
  public IPresentationProvider getPresentationProvider( final IViolation violation ) {
    // Each violation gets its own provider over that violation's finished path.
    return new MissingLockPresentationProvider( violation.getPath() );
  }

  //////////////////////////////////////////////////////////////////////////
  
  @Override
  protected ViolationDetector createViolationDetector( final RuleState state ) {
    // Plugs the usage-tracking detector into the inherited traversal. It is paired with the rule
    // state created below, which it casts to.
    return new GlobalVarsUsageViolationDetector( state );
  }

  @Override
  protected RuleState createRuleState( final FlowPath startingPath,
                                       final ITrackedSetFactory trackedSetFactory )
  {
    return new GlobalVarsUsageRuleState( startingPath, trackedSetFactory );
  }

  //////////////////////////////////////////////////////////////////////////
  
  private class GlobalVarsUsageViolationDetector 
  extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {
    /**
     * Set for every method-call element from handleLockingStatement's result. It is reset only
     * when consumed at depth 0, where it makes that element remove records instead of adding them.
     */
    private boolean _criticalSectionStateModified;
    
    /**
     * Constructor
     * @param ruleState  rule state
     */
    protected GlobalVarsUsageViolationDetector( final RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( final IPathElement element ) {

      // Lock and unlock calls are handled before the depth check, so they update the held-lock
      // counts even when made inside called methods.
      if( element instanceof MethodCallPathElement ) {
        _criticalSectionStateModified = handleLockingStatement( element );
      }
      
      // A MethodEntering element is counted at its caller's depth. For example, entering a callee
      // from the main function gives 1, which is decremented to 0, so the call itself is treated
      // like any other main-function element.
      int size = getPath().getForwardContext().getCallStack().size();
      if( element instanceof MethodEntering ) {
        size--;
      }
      // 1. size == 0 means that we're currently in the main function
      // 2. size > 0 means we're in function which was called in the main function
      // => ignore these elements in first case...
      boolean result = true;
      // Elements inside called methods go straight to the inherited simulation and record no
      // usage.
      if( size > 0 ) {
        result = super.preSimulation( element );
      }
      else if( _criticalSectionStateModified ) {
        // ... except, critical section state has been modified
        _criticalSectionStateModified = false;
        // The element that changed the lock state must not count as a use, so records for the
        // globals it touches are dropped.
        removedGlobalVarsUsedInCall(element);
        result = super.preSimulation(element);
      }
      else if(element instanceof MethodExit) {
        // ... and except exit from main function
        result = super.preSimulation(element);
      }
      else {
        // Constructors and destructors get a null target region, which turns off this-field
        // reporting in UsageVisitor for that method.
        PathSimulationState state = getPath().getSimulationState();
        IMethodVariables vars = state.getEnvironment().getCallsStackVariables().get(0);
        Region targetObjectRegion = 
            (UFlags.isConstructor( vars.getMethod().getFlags() ) || UFlags.isDestructor( vars.getMethod().getFlags() ))? 
                null : vars.getTargetObjectRegion();
        UsageVisitor visitor = new UsageVisitor(targetObjectRegion, state);
        LValueTraverser.DEFAULT_INSTANCE.traverse( element, visitor );

        // Variables the element declares or constructs are definitions, not uses, so they are
        // removed before recording.
        visitor._variables.removeAll( getDefinedVariables( element.getCfgElement() ) );

        if( !visitor._variables.isEmpty() ) {
          setGlobalVarsUsage( visitor._variables, element );
        }
        result = super.preSimulation( element );
      }
      return result;
    }

    /**
     * Returns the variable defined by a declaration (a definition carrying the DECLARATION flag)
     * and the target object of a constructor call. For any other element the set is empty.
     */
    private Set<ITyped> getDefinedVariables( final IControlFlowElement element ) {
      Set<ITyped> result = new HashSet<ITyped>();

      // Only definitions carrying flag DECLARATION count as defining the variable here.
      if( element instanceof ISingleDefinition && UControlFlowElement.checkFlag( element, UCfeFlags.DECLARATION )) {
        result.add( ( (ISingleDefinition)element ).getDefinedVariable() );
      }
      if( element instanceof IMethodCall ) {
        IMethodCall methodCall = (IMethodCall)element;
        ITyped targetObject = methodCall.getTargetObject();
        if( methodCall.getTargetMethod().isConstructor() ) {
          result.add( targetObject );
        }
      }
      return result;
    }

    // returns true if critical section state has been modified
    private boolean handleLockingStatement( final IPathElement element ) {
      // The open matcher is checked first, so a method matching both models is treated only as a
      // lock. A lock is counted on the call's exit element, and a release on the call's entering
      // element. The method returns true for both entering and exit elements of any matched call,
      // even though only one of them changes the counts.
      boolean result = false;
      MethodCallPathElement methodCall = (MethodCallPathElement) element;
      
      ModelMethodDescriptor openDescriptor = _openLockMatcher.getAssociatedObject( methodCall.getTargetMethod() );
      ModelMethodDescriptor closeDescriptor = _closeLockMatcher.getAssociatedObject( methodCall.getTargetMethod() );
      if( openDescriptor != null ) {
        if( element instanceof MethodExit ) {
          List<ILValue> values = getLockingObjects( methodCall, 
                                                    openDescriptor, 
                                                    this, 
                                                    getPath().getSimulationState() );
          // When no locking object resolves, the shared FAKE key is counted instead. An unresolved
          // lock still opens a section, and an unresolved unlock closes it.
          if(values.isEmpty()){
            ( (GlobalVarsUsageRuleState)getState() ).enteredToCriticalSection( MissingLockVariableData.FAKE );
          }
          else{
            for( ILValue val : values ) {
              // Each resolved lock value is keyed together with its textual form as printed by the
              // violation's value dumper.
              String sRep = UExpressionDumper.getPresentationForExpression( getPath(), 
                                                                            val, 
                                                                            new MissingLockRuleEnforcerPathValueDumper());
              MissingLockVariableData.ILValueString valueString = 
                new MissingLockVariableData.ILValueString( val, sRep );
              ( (GlobalVarsUsageRuleState)getState() ).enteredToCriticalSection( valueString );
            }
          }
        }
        result = true;
      }
      else if( closeDescriptor != null ) {
        // The release takes effect as soon as the unlocking call is entered, before its body is
        // simulated.
        if( element instanceof MethodEntering ) {
          List<ILValue> values = getLockingObjects( methodCall, 
                                                    closeDescriptor, 
                                                    this, 
                                                    getPath().getSimulationState());
          if(values.isEmpty()){
            ( (GlobalVarsUsageRuleState)getState() ).exitedCriticalSection( MissingLockVariableData.FAKE );
          }
          else {
            for( ILValue val : values ) {
              String sRep = UExpressionDumper.getPresentationForExpression( getPath(), 
                                                                            val, 
                                                                            new MissingLockRuleEnforcerPathValueDumper());
              MissingLockVariableData.ILValueString valueString = 
                new MissingLockVariableData.ILValueString( val, sRep );
              ( (GlobalVarsUsageRuleState)getState() ).exitedCriticalSection( valueString );
            }
          }
        }
        result = true;
      }
      return result;
    }

    /**
     * Maps the lock arguments named by the model descriptor to their regions. Those regions are
     * then matched back to globals, and to fields of the first call-stack frame's this object.
     * Arguments that are not lvalues, or have no region, are skipped. One argument can yield both
     * a global and a this-field entry.
     */
    private List<ILValue> getLockingObjects( final MethodCallPathElement methodCall, 
                                             final ModelMethodDescriptor descriptor, 
                                             final RuleListener listener, 
                                             final PathSimulationState pathState)
    {
      List<ISimpleExpression> expressions = 
        UAffectedElement.getAffectedElements( descriptor, methodCall.getMethodCall(), listener.getState());
      List<Region> affectedRegions = new ArrayList<Region>();
      for( ISimpleExpression expression: expressions ) {
        if( ! ( expression instanceof ILValue )){
          continue;
        }
        Region region = USimulationStateReading.getRegion( pathState, (ILValue)expression);
        if( region != null ){
          affectedRegions.add( region );
        }
      }
      RegionToGlobalsMapVisitor regionToGlobalVisitor = new RegionToGlobalsMapVisitor( listener );
      // Builds a map from every global's region and subregions to the lvalue that reaches it.
      pathState.getEnvironment().globals().visitSimpleLValueRegionPairs( regionToGlobalVisitor );
      List<ILValue> result = new ArrayList<ILValue>();
      for (Region affectedRegion : affectedRegions) {
        ILValue value = regionToGlobalVisitor.getRegionsMap().get( affectedRegion );
        if( value != null ) {
          result.add( value );
        }
      }
      IMethodVariables variables = pathState.getEnvironment().getCallsStackVariables().get( 0 );
      Region targetObjectRegion = variables.getTargetObjectRegion();
      // With no target object, as in a static outermost method, only globals can be matched.
      if( targetObjectRegion != null ) {
        ThisReference thisReference = ThisReference.get(variables.getMethod().getDeclaringType());
        Map<Region, ILValue> regionMap = new LinkedHashMap<Region, ILValue>();
        // Collects the this object's region and its subregions, each paired with an lvalue built
        // from the this reference.
        RegionsUtil.getRegionWithSubRegions(listener.getSimulationContext(), targetObjectRegion, thisReference, regionMap);
        for( Map.Entry<Region, ILValue> entry: regionMap.entrySet() ) {
          if( affectedRegions.contains(entry.getKey())){
            result.add( entry.getValue() );
          }
        }
      }
      return result;
    }
    
    /**
     *  Remove global variables that are used in called methods.
     *  - For example - critical section value in called method
     * @param element
     */
    private void removedGlobalVarsUsedInCall( final IPathElement element ) {
        // Uses the same usage visitor as preSimulation on the lock-changing element. It removes
        // matching records from the shared list, including records added on earlier paths.
        PathSimulationState state = getPath().getSimulationState();
        UsageVisitor visitor = new UsageVisitor( state.getEnvironment().getCallsStackVariables().get(0).getTargetObjectRegion(), state );
        LValueTraverser.DEFAULT_INSTANCE.traverse( element, visitor );

        for( ILValue variable : visitor._variables ) {
            MissingLockVariableData data = new MissingLockVariableData( variable, getPath() );
            // List.remove drops only the first record equal to the fresh one.
            _usedVariablesData.remove( data );
      }
        // A temporary is followed through its current value to the region it references. If a
        // global reaches that region, that global's record is dropped.
        for( TemporaryVariable tmpVar : visitor._tmpVariables ) {
          Value tmpValue = USimulationStateReading.getValue( state, tmpVar );
          Region targetRegion = getState().getSimulationState().getReferenceTarget( tmpValue );
          RegionToGlobalsMapVisitor regionToGlobalVisitor = new RegionToGlobalsMapVisitor( this );
          ISimpleLValueTable table = getState().getSimulationState().getEnvironment().globals();
          table.visitSimpleLValueRegionPairs( regionToGlobalVisitor );
          ILValue matchedValue = regionToGlobalVisitor.getRegionsMap().get( targetRegion );
          if( matchedValue != null ) {
            MissingLockVariableData data = new MissingLockVariableData( matchedValue, getPath() );
            _usedVariablesData.remove( data );
          }
        }
    }
    
    /**
     * Sets global variable usage in critical/not critical regions.
     * 
     * @param globalVariables
     */
    public void setGlobalVarsUsage(Collection<ILValue> globalVariables, IPathElement element) {
      // Reuses the record equal to a fresh one for the variable and path, or appends a new one. It
      // then passes the record a snapshot of the held lock objects together with the element.
      GlobalVarsUsageRuleState state = (GlobalVarsUsageRuleState) getState();
      for( ILValue variable : globalVariables ) {
        MissingLockVariableData data;
        int index = _usedVariablesData.indexOf( new MissingLockVariableData( variable, getPath() ) );

        if( index > -1 ) {
          // variable already used - load data
          data = _usedVariablesData.get( index );
        }
        else {
          // new variable - create and memorize it
          data = new MissingLockVariableData( variable, getPath() );
          _usedVariablesData.add( data );
        }
        // getCriticalSections returns a copy, so later lock or unlock calls do not change what
        // this record received.
        data.usedInCriticalSection( state.getCriticalSections(), element );
      }
    }
  }

  /**
   * Sorts each visited lvalue. Non-atomic accesses rooted in a global go to _variables, and
   * temporaries go to _tmpVariables. Field accesses through a this reference whose region equals
   * the given target region also go to _variables.
   */
  private static class UsageVisitor implements ILValueVisitor
  {
    Collection<ILValue> _variables = new ArrayList<ILValue>();
    Collection<TemporaryVariable> _tmpVariables = new ArrayList<TemporaryVariable>();
    private final Region _targetObjectRegion;
    private final PathSimulationState _state;

    private UsageVisitor( final Region targetObjectRegion, final PathSimulationState state ) {
      _targetObjectRegion = targetObjectRegion;
      _state = state;
    }
    
    @Override
    public void visit( final ILValue value ) {
      // Atomic-typed lvalues are skipped before any other test, temporaries included.
      if( UModelGeneralType.isAtomic(value.getType())) {
        // atomic types don't need mutex i.e int local_parameter
        return;
      }

      ILValue var = MissingLockVariableData.getTopMostVariable( value );
      // The global test comes first, so a temporary rooted in a global is recorded as a variable,
      // not a temporary. Duplicates are filtered only in this branch.
      if( var instanceof GlobalVariable && !_variables.contains( value )) {
        _variables.add( value );
      }
      else if( value instanceof TemporaryVariable ) {
        _tmpVariables.add( (TemporaryVariable) value );
      }
      else if( var instanceof ThisReference
               && _targetObjectRegion != null
               && ( value instanceof FieldAccess ))
      {
        Region region = USimulationStateReading.getRegion( _state, var );
        // A null target region disables this branch. preSimulation passes null for constructors
        // and destructors.
        if( _targetObjectRegion.equals( region )) {
          _variables.add( value );
        }
      }

    }
  }
  
  // rule state
  private class GlobalVarsUsageRuleState extends RuleState
  {
    /**
     * Maps each held lock object to its nesting count. A key is present only while its count is at
     * least one, and insertion order is kept for getCriticalSections.
     */
    Map<ILValueString, Integer> _criticalSections = new LinkedHashMap<ILValueString, Integer>();
    
    public GlobalVarsUsageRuleState( final FlowPath path, 
                                     final ITrackedSetFactory trackedSetFactory)
    {
      super( path, trackedSetFactory );
    }
    
    /**
     * The copy means the caller's collection does not change with later lock calls on this path.
     */
    public Collection<ILValueString> getCriticalSections() {
      return new LinkedHashSet<ILValueString>( _criticalSections.keySet() );
    }
    
    @SuppressWarnings( "boxing" ) 
    public void enteredToCriticalSection( final ILValueString lockingObject ) {
      // For example, locking the same object twice leaves a count of 2, so two releases are needed
      // before it leaves the map.
      Integer i = _criticalSections.get( lockingObject );
      if( i == null ) {
        i = 1;
      }
      else {
        i++;
      }
      _criticalSections.put( lockingObject, i );
    }
    
    public void exitedCriticalSection( final ILValueString lockingObject ) {
      Integer i = _criticalSections.get( lockingObject );

      // An unlock with no matching lock on this path is ignored.
      if( i == null )
        return;

      if( i == 1 ) {
        _criticalSections.remove( lockingObject );
      }
      else {
        i--;
        _criticalSections.put( lockingObject, i );
      }
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public IDeepCloneable deepClone( final IdentityHashMap clones ) throws CloneNotSupportedException {
      // The clone gets its own copy of the counts, so lock changes on one path do not affect the
      // other. The ILValueString keys themselves are shared.
      GlobalVarsUsageRuleState ruleState =
        (GlobalVarsUsageRuleState) super.deepClone( clones );
      
      ruleState._criticalSections = new LinkedHashMap<ILValueString, Integer>();
      ruleState._criticalSections.putAll( _criticalSections );
      return ruleState;
    }
  }
  
  // presentation provider
  private class MissingLockPresentationProvider extends AbstractPresentationProvider
  {
    
    protected MissingLockPresentationProvider( final FinishedFlowPath path ) {
      super( path );
    }

    /**
     * Nothing is precomputed; each presentation is built when it is requested.
     */
    @Override
    protected void calculatePresentations0() throws PresentationException {
    }
    
    @Override
    public ElementPresentation getPresentation( final IFlowPathElementPointer pathElement ) {
      
      // The path's first element, which has no predecessor, is labelled as the incorrect
      // synchronization point. Every later element is labelled as an example of correct usage.
      if (!pathElement.hasPrevious()){
        ElementPresentation presentation = new ElementPresentation( "CP" );
        presentation.appendComment( Messages.MLOCK_INCORRECT_SYNCHRONIZATION );
        return presentation;
      }
      
      ElementPresentation presenattion = new ElementPresentation( "!" );
      presenattion.appendComment( Messages.MLOCK_EXAMPLE_OF_CORRECT_USAGE );
      return presenattion;
    }
  }

  /**
   * Fills a region-to-lvalue map while visiting a table's simple-lvalue and region pairs.
   * getLockingObjects and removedGlobalVarsUsedInCall run it over the globals table and then look
   * regions up in the result.
   */
  public static class RegionToGlobalsMapVisitor implements ISimpleLValueRegionVisitor {
    private final RuleListener _listener;

    public RegionToGlobalsMapVisitor( final RuleListener listener ) {
      _listener = listener;
    }

    private Map<Region, ILValue> _regionsMap = new HashMap<Region, ILValue>();

    public Map<Region, ILValue> getRegionsMap() {
      return _regionsMap;
    }

    @Override
    public void visit( final ISimpleLValue variable, final Region region ) {
      // Each pair adds the region and its subregions, with the lvalues that reach them, using the
      // listener's simulation context.
      RegionsUtil.getRegionWithSubRegions( _listener.getSimulationContext(), region, variable, _regionsMap );
    }
  }  
  
}
