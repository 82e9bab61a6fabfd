/*
 * Reports calls to a method whose primitive or pointer result is left unchecked by some callers
 * while others check it. A matcher accepts one terminal of the start method as the suspicious
 * point, resets the shared statistics and records that method. A violation detector then walks
 * forward out of the method into its callers, tracks the variable each call assigns, and files the
 * call as checked, not checked or unknown. After path building, postBuildPaths compares the
 * unchecked share with the configured ratio and turns each unchecked path into a violation with a
 * message and, in improved mode, an example path.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ReturnForwardEHContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathComments;
import com.ellelia.xtest.flowanalysis.rules.CheckedReturnStatTwoPassesRuleEnforcerWrapper.CheckedReturnStatViolation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Detect methods invoke without checking the return value.
 * Supports both legacy and improved message presentation.
 *
 */
public final class CheckedReturnStatFirstPassRuleEnforcer extends CheckedReturnRuleEnforcer
{
  /**
   * Per-suspicious-point tallies, replaced in the matcher's preSimulation each time a terminal is
   * matched, so postBuildPaths reads the most recently created instance; the constructor's
   * instance only keeps the field non-null before the first match.
   */
  private CheckedReturnStatSPStats _stats = null;
  /**
   * Method owning the matched terminal. The detector skips elements still inside it, the exiting
   * guide uses it to leave towards unknown callers, and messages show its name.
   */
  private IModelMethod _startMethod = null;
  
  /**
   * Threshold from the uncheckedRatio parameter: a violation is reported only when not-checked
   * calls form a strictly smaller share than this. A value of 1 or more makes the improved message
   * use the pattern without a percentage.
   */
  private double _uncheckedRatio = 0.;
  /**
   * Static, so each construction overwrites it for every instance and for the static statistics
   * class, which reads it in addPossibleNotChecked.
   */
  private static boolean _isImprovedPresentation;
  /**
   * Insertion-ordered output of postBuildPaths, returned live by getViolations.
   */
  private Set<CheckedReturnStatViolation> _violations = null;


  public CheckedReturnStatFirstPassRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {

    super( parameters, descriptor );
    // Double.parseDouble throws NumberFormatException when the parameter text is not a number, so
    // a bad setting fails construction.
    _uncheckedRatio = Double.parseDouble( parameters.getStringValue( "uncheckedRatio" ) );
    _stats = new CheckedReturnStatSPStats( null );
    _violations = new LinkedHashSet<>();
    // Improved presentation is the opposite of the per-rule legacy-messages setting, looked up by
    // this rule's id.
    _isImprovedPresentation = !FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(descriptor.getRuleDescription().getRuleId());

  }


  /**
   * The matcher decides where a search starts and the detector what is recorded along the way;
   * both read and write this enforcer's _stats and _startMethod, which postBuildPaths later
   * consumes.
   */
  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState state )
  {

    return new CheckedReturnStatSPMatcher( state );
  }


  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state )
  {

    return new CheckedReturnStatViolationDetector( state );
  }


  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation )
  {

    // The cast expects violations built by postBuildPaths; any other IViolation type fails with a
    // ClassCastException.
    CheckedReturnStatViolation theViolation = (CheckedReturnStatViolation)violation;
    return new CheckedReturnPresentationProvider( theViolation );
  }

  /**
   * @return the collected violations
   */
  public Set<CheckedReturnStatViolation> getViolations()
  {
    return _violations;
  }
  
  /**
   * Ranks a check as an example: 0 for null or a check without a source location, 1 when the check
   * is at a different location from the call, 2 when both share one. addChecked uses it to keep
   * the best check per call, postBuildPaths to pick message candidates.
   */
  @SuppressWarnings("boxing")
  private static int evaluate( CheckedElement element )
  {
    if( element == null )
      return 0;

    if( element.getCheckElement().getCfgElement().getSourceLocation() == null )
      return 0;

    if( ! element
          .getCallElement().
          getCfgElement().getSourceLocation().equals( 
          element.getCheckElement().getCfgElement().getSourceLocation() ) )
    {
      return 1;
    }
    
    return 2;
  }
  

  @SuppressWarnings("boxing")
  private String constructMessage( CheckedElement element )
  {
    StringBuffer message = new StringBuffer();
    // Below 1 the text uses pattern 1 with the percentage of calls expected to be checked, e.g. a
    // ratio of 0.3 gives (1 - 0.3) * 100, about 70; otherwise pattern 0 with only the method name.
    if( _uncheckedRatio < 1. )
    {
      
      message.append( MessageFormat.format( getDescriptor().getErrorMessagePatterns()[1], 
          new Object[]{ _startMethod.getName(), (1 - _uncheckedRatio) * 100 } ) );
    }
    else
    {
      message.append( MessageFormat.format( getDescriptor().getErrorMessagePatterns()[0], 
          new Object[]{ _startMethod.getName() } ) );
    }
   
    return message.toString();
    
    
  }
  
  /**
   * Legacy form: pattern 1 filled with the name, the checked count and the total, e.g. 8 and 10,
   * then an annotated source reference line for the call and, only when the check sits elsewhere,
   * a second line for the check.
   */
  @SuppressWarnings("boxing")
  private String constructMessage( CheckedElement element, 
      int checkedCount, int notCheckedCount )
  {
    StringBuffer  message = new StringBuffer();
    
    message.append( MessageFormat.format( getDescriptor().getErrorMessagePatterns()[1], 
                    new Object[]{ _startMethod.getName(), checkedCount, 
                    checkedCount + notCheckedCount } ) );
    
    message.append( IStringConstants.LINE_SEPARATOR );
    
    message.append( SourceUtil.getAnnotatedSourceReference( 
        element.getCallElement().getCfgElement().
          getSourceLocation() ) );
    message.append( IStringConstants.LINE_SEPARATOR );
    
    if( ! element
         .getCallElement().
         getCfgElement().getSourceLocation().equals( 
         element.getCheckElement().getCfgElement().getSourceLocation() ) )
    {
      message.append( SourceUtil.getAnnotatedSourceReference( 
          element.getCheckElement().getCfgElement()
           .getSourceLocation() ) );
      message.append( IStringConstants.LINE_SEPARATOR );
    }
    
    return message.toString();

  }
  
  
  @Override
  protected void postBuildPaths()
  {
    // The base class runs first; the counts below come from the stats of the latest suspicious
    // point.
    super.postBuildPaths();
    
    // Both counts are read before getNotCheckedPaths, which moves possible entries into the
    // not-checked map.
    int checkedCount = _stats.getCheckedCount();
    int notCheckedCount = _stats.getNotCheckedCount();
    
    
    // Reports only when some call is unchecked and the unchecked share is below the threshold.
    // Example: 8 checked and 2 unchecked with ratio 0.3 gives 2 / 10 = 0.2 < 0.3, so both
    // unchecked paths are reported; with 5 and 5, 0.5 is not below 0.3 and nothing is reported.
    // Multiplying by 1. forces floating division.
    if( notCheckedCount > 0 
        && ( notCheckedCount * 1. / ( checkedCount + notCheckedCount ) < _uncheckedRatio ) )
    {
      // Find the best message to show.
      Set<CheckedElement> bestCheckElements = new HashSet<>();
      // Starting at 0 lets elements rated 0 still join the set, so it stays empty only when no
      // call was checked.
      int bestEval = 0;
      for( CheckedElement checkedElement : _stats.getCheckingElements() )
      {
        int eval = evaluate( checkedElement );
        // A strictly better rating discards earlier candidates; equal ratings accumulate, leaving
        // the set of all top-rated checks.
        if( eval > bestEval )
        {
          bestEval = eval;
          bestCheckElements.clear();
        }
        if( eval == bestEval )
        {
          bestCheckElements.add( checkedElement );
        }
      }
 
      StringBuffer message = new StringBuffer();
      
      // With no checked call, pattern 0 receives name, checked count and total in both
      // presentation modes.
      if( bestCheckElements.size() == 0 )
      {
        message.append( MessageFormat.format( getDescriptor().getErrorMessagePatterns()[0], 
                        new Object[]{ _startMethod.getName(), checkedCount, 
                        checkedCount + notCheckedCount } ) );
      }
      else
      {
        String sBestMessage = null;
        
        for( CheckedElement checkedElement : bestCheckElements )
        {
          // A candidate is built per element in the current mode and the lexicographically
          // smallest text wins, so the result does not depend on HashSet iteration order.
          String sNewMessage = _isImprovedPresentation ? constructMessage(checkedElement) : constructMessage(checkedElement, checkedCount, notCheckedCount);
          if( ( sBestMessage == null ) || ( sNewMessage.compareTo(sBestMessage) < 0 ) ) 
          {
            sBestMessage = sNewMessage;
          }
        }
        
        message.append(sBestMessage);
      }
      
      String sMessage = message.toString();
      ViolationPathComments theComments;

      // Each unchecked call yields its own violation sharing the same message and counts.
      for( FlowPath violationPath : _stats.getNotCheckedPaths() )
      {
        SourceLocation sourceLocation = violationPath.getLastPathElement().getCfgElement()
          .getSourceLocation();
        
        
        // A path ending at an element without source location cannot be shown and produces no
        // violation.
        if( sourceLocation == null )
        {
          continue;
        }
        

        CheckedReturnStatViolation violation = null;
        // The point is where the path ends; the cause is the first method-call element on it or,
        // failing that, its first element.
        final IPathElement pointElement = violationPath.getLastPathElement();
        final IPathElement causeElement = getProperElement( violationPath );

        if( _isImprovedPresentation )
        {
        if( ! bestCheckElements.isEmpty() )
        {
          // Picks the top-rated check whose call has the lexicographically smallest annotated
          // reference, so the example is stable regardless of set order.
          CheckedElement exampleOfCheckElement = bestCheckElements.iterator().next();

          for( CheckedElement e : bestCheckElements )
          {
            String elementRef = SourceUtil.getAnnotatedSourceReference( 
                exampleOfCheckElement.getCallElement().getCfgElement()
                .getSourceLocation() );

            String eRef = SourceUtil.getAnnotatedSourceReference( 
                e.getCallElement().getCfgElement()
                .getSourceLocation() );
            if( eRef.compareTo( elementRef ) < 0 )
            {
              exampleOfCheckElement = e;
            }
          }

          FlowPath examplePath;

          theComments = new ViolationPathComments();
          
          // When call and check are at different locations the example path has two elements, the
          // call at index 0 and the check at index 1, so each comment lands on its own element;
          // otherwise one element carries both comments at index 0.
          if( ! exampleOfCheckElement.getCallElement().getCfgElement()
              .getSourceLocation().equals( exampleOfCheckElement.getCheckElement()
                .getCfgElement().getSourceLocation() ) )
          {
            examplePath = new FlowPath( exampleOfCheckElement.getCallElement() );
            examplePath.appendLast( exampleOfCheckElement.getCheckElement() );
            theComments.append( 0,
                Messages.CHECKED_RETURN_POINT );
            theComments.append( 1, Messages.CHECKED_RETURN_MESSAGE_EXAMPLE_OF_CHECKING );
          }
          else
          {
            examplePath = new FlowPath( exampleOfCheckElement.getCheckElement() );
            theComments.append( 0,
                Messages.CHECKED_RETURN_POINT );
            theComments.append( 0, Messages.CHECKED_RETURN_MESSAGE_EXAMPLE_OF_CHECKING);
          }

          // The comment indices are passed as the important points and the comments themselves for
          // display; this branch starts at the first-element pointer, whereas the legacy branch
          // passes the violation beginning pointer.
          violation = new CheckedReturnStatViolation( 
              violationPath,
              violationPath.getFirstElementPointer(),
              this, sMessage, 
              'P',
              theComments.keySet(),
              theComments,
              _startMethod.getName(), checkedCount, notCheckedCount,
              causeElement, pointElement );


          // The example path shows a caller that checks the result, the violation path the caller
          // that does not.
          violation.addNamedPath( Messages.NAMED_PATH_NAME_EXAMPLE, examplePath );
          violation.addNamedPath( Messages.NAMED_PATH_NAME_VIOLATION, violationPath );
        }
        else
        {
          // With no checked call there is no example, so no comments or named paths are attached.
          violation = new CheckedReturnStatViolation( 
              violationPath,
              violationPath.getFirstElementPointer(),
              this, sMessage,
              'P',
              null, null,
              _startMethod.getName(), checkedCount, notCheckedCount,
              causeElement, pointElement );
        }
      }
      else
      {
        // Legacy presentation: no comments or named paths, and the path begins at the violation
        // beginning pointer.
        violation = new CheckedReturnStatViolation( 
        violationPath,
        violationPath.getViolationBeginningPointer(),
        this, sMessage,
        'P',
        null, null,
        _startMethod.getName(), checkedCount, notCheckedCount,
        causeElement, pointElement );
      }
      
      _violations.add( violation );  
        
      }
    }
  }

  
  /**
   * Chooses the cause element of a violation; the loop returns the earliest match from the start
   * of the path.
   */
  private IPathElement getProperElement( FlowPath flowPath )
  {
    // 1st, we search for the MethodCallPathElement occurrence.
    for( IPathElement element : flowPath )
    {
      if( element instanceof MethodCallPathElement )
      {
        return element;
      }
    }
    
    // otherwise fall back to the first element of the path
    return flowPath.getFirstPathElement();
  }

  
 
  /**
   * Accepts one terminal per method whose declared return type is primitive or pointer and not
   * void: the lowest-indexed scope end among its terminals or, only when there is none, the
   * lowest-indexed return statement. Method entries and methods with a null return type never
   * qualify.
   */
  @Override
  public boolean canBeSuspiciousPoint(IPathElement element) 
  {
    if(element instanceof MethodEntering)
    {
      return false;
    }
    
    IControlFlowElement cfgElement = element.getCfgElement();
    IModelGeneralType returnedType = cfgElement.getCfg().getMethod().getReturnGeneralType();
    
    
    if( UControlFlowElement.isMethodTerminal( cfgElement ) && null!=returnedType )
    {
      if( ( ! returnedType.isPrimitive() && ! returnedType.isPointer() ) || returnedType.isVoid() )
      {
        return false;
      }
      IPossibleTerminal[] aTerminals = cfgElement.getCfg().getTerminals();

      // Searching for a return <expr> or ScopeEnd
      int scopeEndIndex = -1;
      int returnIndex = -1;
      // Scanning backwards, later assignments overwrite earlier ones, so each index ends at the
      // first matching terminal; e.g. terminals [return, scopeEnd, return] give scopeEndIndex 1
      // and returnIndex 0.
      for( int i = aTerminals.length-1; i>=0; i-- )
      {
        if( aTerminals[i] instanceof IScopeEnd )
        {
          scopeEndIndex = i;
        }
        else if( aTerminals[i] instanceof IReturnStatement )
        {
          returnIndex = i;
        }
      }
      // Preferring a single terminal means a method with several returns is matched once, not once
      // per return.
      if( scopeEndIndex != -1 && element.equals( aTerminals[scopeEndIndex] ) )
      {
        return true;
      }
      else if( scopeEndIndex == -1 
               && returnIndex != -1 
               && element.equals( aTerminals[returnIndex] ) )
      {
        return true;
      }
    }
    return false;    
  }
  
  
  private final class CheckedReturnStatSPMatcher extends ForwardSuspiciousPointMatcher
  {
    /**
     * Reset on every preSimulation, so postSimulation acts only for the element just pre-simulated
     * when that element was a suspicious point.
     */
    boolean _bActivateViolationSearch = false;
    
    protected CheckedReturnStatSPMatcher( SimulationBasedRuleEnforcer.RuleState state )
    {
      super( state );
    }


    @Override
    public boolean preSimulation( IPathElement element )
    {
      //Check this element
      _bActivateViolationSearch = false;
      if( canBeSuspiciousPoint( element ) )
      {
        _bActivateViolationSearch = true;
        // A fresh stats object per suspicious point discards counts gathered for any earlier one.
        _stats = new CheckedReturnStatSPStats( element );
        _startMethod = element.getCfgElement().getCfg().getMethod();
      }
         
      return super.preSimulation( element );
    }


    @Override
    public void postSimulation( IPathElement element )
    {
      SimulationBasedRuleEnforcer.RuleState state = getState();
      // The base postSimulation is not called; the search is activated only while this matcher is
      // active in the rule state.
      if( state.isActive( this ) )
      {
        if( _bActivateViolationSearch )
        {
          //after all, we should start the violation search
          state.activateViolationSearch();
        }
      }
    }
  }
  
  /**
   * Detector that tracks the return values of calls reached from the start method.
   * It modifies a path builder.
   */
  private final class CheckedReturnStatViolationDetector extends ForwardViolationDetector 
  {
    /**
     * The call whose result is currently tracked; later checked, used or returned events are
     * attributed to it.
     */
    private MethodExit _methodExit = null;
    /**
     * Copy of the path up to the tracked call's exit, handed to the stats as its possible
     * violation path.
     */
    private FlowPath _possibleViolationPath = null;
    
    
    protected CheckedReturnStatViolationDetector( SimulationBasedRuleEnforcer.RuleState state )
    {
      super( state );
      // Modify a path builder :
      getPathBuildingEnvironment().setMethodAnalysisGuide( 
          IMethodAnalysisGuide.DONT_ENTER );
      // Together with DONT_ENTER above, this guide lets the walk leave only the start method
      // towards unknown callers, with no known call sites.
      getPathBuildingEnvironment().setMethodExitingGuide( 
          new CheckedReturnStatMethodExitingGuide() );
    }


    @Override
    public void postSimulation( IPathElement element )
    {
      // we will create a new violation or mark found one
      if( ! element.getCfgElement().getCfg().getMethod().equals( _startMethod ) )
      {
        
        if( element instanceof MethodExit )
        {
          // A new call is tracked only when nothing else is; addChecked, addNotChecked and
          // addUnknown clear the set, freeing it for the next call.
          if( getState().getDefaultTrackedSet().getSnapshotSet().size()==0 )
          {
            MethodExit methodExit = (MethodExit)element;
            // Only exits reached in a return context whose call has a source location are
            // considered.
            if( ( getPath().getForwardContext().getEHContext() instanceof ReturnForwardEHContext)
                &&
                methodExit.getMethodCall().getSourceLocation() != null
                )
            {
              ILValue definedVariable = methodExit.getMethodCall()
                .getBinaryDescriptor().getDefinedVariable();

              // A call whose result is not assigned to a variable is neither tracked nor counted.
              if( definedVariable!=null )
              {
                addTracked( USimulationState.getRegion( getSimulationContext(), 
                    definedVariable ) );
                _methodExit = methodExit;
                //let us create a possible violation
                _possibleViolationPath = getPath().clone();
                // Each tracked call starts as possibly not checked and counts as unchecked unless
                // a later check or return removes it.
                _stats.addPossibleNotChecked( _methodExit, _possibleViolationPath );
              }
            }
            
            // The MethodExit itself is not examined for checks; the base class still processes it
            // before returning.
            super.postSimulation( element );
            
            return;
          }
        }
        
        // Check if method's result value is used
        if( isTrackedRegionChecked( getState(), getSimulationContext(), element ) )
        {
          //let us clear the  "not checked yet" stats ( if my "exit" element is in the set )
          _stats.addChecked( _methodExit, new CheckedElement( _methodExit, element ), getState() );
        }
        else
        {
          //pay attention that if we did not yet track region, we should not clear the "not checked yet" flag
          // it may happen that the method checks the return value, but not on each path
          // below we are analyzing the situation when the returned value is not checked
          if( isTrackedRegionUsed( getState(), getSimulationContext(), element )  )
          {
            // A use that is not a check makes the call definitely not checked with the current
            // path, unless an earlier check of the same call already won.
            _stats.addNotChecked( _methodExit, getPath(), getState() );
          }
          else if( isTrackedRegionReturned( getState(), getSimulationContext(), element ) )
          {
            // We don't know what happen, possibly checked
            _stats.addUnknown( _methodExit, getState() );
          }
        }
        
        // Regions this element affects join the tracked set before the base class runs, so later
        // elements are tested against them too.
        addAffectedToTracked( getState(), getSimulationContext(), element );
      }
      
      super.postSimulation( element );
    }

   
  }
  
  /**
   * Statistics of found method calls
   */
  private static final class CheckedReturnStatSPStats
  {
    /* set of the methods calls with checked return value */
    private Map<MethodExit, CheckedElement> _checkedElements = null;
    /**
     * Calls whose result was used without a check, mapped to the first path that showed it.
     */
    private Map<MethodExit, FlowPath> _notCheckedElements = null;
    /**
     * Calls tracked but not yet seen checked, used or returned; they count as not checked and
     * become violations unless resolved.
     */
    private Map<MethodExit, FlowPath> _possibleNotCheckedElements = null;
    
   
    public CheckedReturnStatSPStats( IPathElement element )
    {
      // Insertion-ordered maps keep reported calls and paths in discovery order.
      _checkedElements = new LinkedHashMap<>();
      _notCheckedElements = new LinkedHashMap<>();
      _possibleNotCheckedElements = new LinkedHashMap<>();
    }


    /**
     * @return number of calls with checked return value
     */
    public int getCheckedCount()
    {
      return _checkedElements.size();
    }


    /**
     * @return number of calls with not checked (or possibly not checked) return value
     */
    public int getNotCheckedCount()
    {
      // Possible entries are included, so a tracked call never resolved still weighs against the
      // ratio in postBuildPaths.
      return _notCheckedElements.size() + _possibleNotCheckedElements.size();
    }


    /**
     * @param methodExit
     * @param elem
     * @param state
     */
    public void addChecked( MethodExit methodExit, CheckedElement elem, SimulationBasedRuleEnforcer.RuleState state )
    {
      //we should clear set to reset "not checked yet' flag.
      state.getDefaultTrackedSet().clear();
      
      // A check overrides any earlier not-checked or possible record of the same call; the cleared
      // tracked set lets the detector track the next call.
      _possibleNotCheckedElements.remove( methodExit );
      _notCheckedElements.remove( methodExit );
      
      // When the same call is checked on several paths, the one rated higher by evaluate is kept;
      // on equal ratings the first stays.
      CheckedElement exElement = _checkedElements.get( methodExit );
      if( exElement == null )
      {
        _checkedElements.put( methodExit, elem );
      }
      else
      {
        int evalEx = evaluate( exElement );
        int evalOfNew = evaluate( elem );
        
        if( evalEx < evalOfNew )
        {
          _checkedElements.put( methodExit, elem );
        }
      }
    }
   
    /**
     * @param methodExit
     * @param path
     * @param state
     */
    public void addNotChecked( MethodExit methodExit, FlowPath path, SimulationBasedRuleEnforcer.RuleState state )
    {
      //we should clear set to reset "not checked yet' flag.
      state.getDefaultTrackedSet().clear();
      
      // A use without a check ends the possible state; the call becomes definitely not checked
      // unless already checked, and the first recorded path per call is kept.
      _possibleNotCheckedElements.remove( methodExit );
      
      if( ! _checkedElements.containsKey( methodExit ) )
      {
        if( ! _notCheckedElements.containsKey( methodExit ) )
        {
          _notCheckedElements.put( methodExit, path.clone() );
        }
      }
    }


    /**
     * @param _methodExit
     * @param path
     */
    public void addPossibleNotChecked( MethodExit _methodExit, FlowPath path )
    {
      // In improved mode the stored path holds only the method exit; otherwise it copies the whole
      // path so far. It becomes the violation path if the call is never resolved.
      if(CheckedReturnStatFirstPassRuleEnforcer._isImprovedPresentation){
        _possibleNotCheckedElements.put( _methodExit, new FlowPath(_methodExit).clone() );
      }else{
        _possibleNotCheckedElements.put( _methodExit, path.clone() );
      }
    }
    
    /**
     * @param _methodExit
     * @param bothRuleState
     */
    public void addUnknown( MethodExit _methodExit, SimulationBasedRuleEnforcer.RuleState bothRuleState )
    {
      // Returning the value passes it onward: the tracked set is cleared and the call leaves the
      // possible set, so it counts neither as checked nor as not checked.
      bothRuleState.getDefaultTrackedSet().clear();
      _possibleNotCheckedElements.remove( _methodExit );
    }


    /**
     * @return checking elements
     */
    public Set<CheckedElement> getCheckingElements()
    {
      Set<CheckedElement> checkedElements = new LinkedHashSet<>();
      for( Iterator<CheckedElement> it = _checkedElements.values().iterator(); it.hasNext(); )
      {
        checkedElements.add( it.next() );
      }
      return checkedElements;
    }
    
    /**
     * @return violation paths
     */
    public Set<FlowPath> getNotCheckedPaths()
    {
      // Has a side effect: possible entries move into the not-checked map, replacing a path
      // already stored for the same call, and the possible map is emptied; postBuildPaths reads
      // the counts before calling this.
      for( Iterator<Map.Entry<MethodExit, FlowPath>> it
            = _possibleNotCheckedElements.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry<MethodExit, FlowPath> entry = it.next();
        
        _notCheckedElements.put( entry.getKey(), entry.getValue() );
      }
      _possibleNotCheckedElements.clear();
      
      Set<FlowPath> notCheckedPaths = new LinkedHashSet<>();
      for( Iterator<FlowPath> it = _notCheckedElements.values().iterator(); it.hasNext(); )
      {
        notCheckedPaths.add( it.next() );
      }
      return notCheckedPaths;
    }
  }
  
 
  /**
   * Exiting guide used by the specialized violation detector
   */
  private final class CheckedReturnStatMethodExitingGuide implements IMethodExitingGuide
  {
    @Override
    public boolean shouldExitToUnknownCallPoint( FlowPath path, IModelMethod methodToExit )
    {
      // Only the start method is left towards an unknown call point, so the search continues into
      // its callers from the suspicious terminal.
      return methodToExit.equals( _startMethod );
    }

    @Override
    public IMethodCall getKnownExit( FlowPath possibleViolationPath, IModelMethod methodToExit )
    {
      return null;
    }
  }
  
  /**
   * Element that is using and checking of method return.
   This class encapsulates element to support EndWhile statement.
   */
  private final static class CheckedElement
  {
    
    /**
     * The MethodExit of the checked call, as passed by the detector.
     */
    private final IPathElement _callElement;
    /**
     * The element that checks the result, possibly replaced by a loop head in getElement.
     */
    private final IPathElement _checkElement;

    /*
      EndWhile statement could be used in checking of returned value. We can't highlight
      this location correctly. Instead of EndWhile we will use 'While' statement.
    */
    private IPathElement getElement( IPathElement checkElement )
    {
      IControlFlowElement cfgElement = checkElement.getCfgElement();
      String source = SourceUtil.getSource( cfgElement.getSourceLocation() );
      // A check flagged both loop condition and loop branch whose source text contains "do" is
      // replaced by its predecessor when that predecessor is a loop-condition path element whose
      // source contains "while"; both tests are substring matches.
      if( ( ( cfgElement.getFlags() & UCfeFlags.LOOP_CONDITION ) > 0 ) &&
        ( ( cfgElement.getFlags() & UCfeFlags.LOOP_BRANCH ) > 0 ) &&
        ( source != null ) && ( source.contains( "do" ) ) )
      {
        // Only a single predecessor is considered; with none or several the original element is
        // returned.
        if( cfgElement.getPreviousFlowElements().length == 1 )
        {
          IControlFlowElement prevElement = cfgElement.getPreviousFlowElements()[0];
          source = SourceUtil.getSource( prevElement.getSourceLocation() );
          if( ( prevElement instanceof IPathElement ) && 
              ( ( prevElement.getFlags() & UCfeFlags.LOOP_CONDITION ) > 0 ) &&
              ( source != null ) && ( source.contains( "while" ) ) )
          {
            return (IPathElement)prevElement;
          }
        }
      }
      return checkElement;
    }
    
    public CheckedElement( IPathElement callElement, IPathElement checkElement )
    {
      _callElement = callElement;
      // The substitution happens at construction, so equality, hashing and evaluate all see the
      // replaced element.
      _checkElement = getElement( checkElement );
    }

    /**
     * @return the callElement
     */
    public IPathElement getCallElement()
    {
      return _callElement;
    }

    /**
     * @return the checkElement
     */
    public IPathElement getCheckElement()
    {
      return _checkElement;
    }
    


    @Override
    public boolean equals( Object obj )
    {
      if( ! ( obj instanceof CheckedElement ) )
        return false;
      CheckedElement other = (CheckedElement)obj;
      // Equality covers both elements, so one call checked at different places gives distinct
      // entries while identical checks collapse in sets.
      return Objects.equals( _callElement, other._callElement ) && 
             Objects.equals( _checkElement, other._checkElement );
    }


    @Override
    public int hashCode()
    {
      return Objects.hash( _callElement, _checkElement );
    }
  }
  
  private final static class CheckedReturnPresentationProvider 
  extends AbstractPresentationProvider
  {
    private final CheckedReturnStatViolation _violation;
    
    /**
     * @param violation
     */
    public CheckedReturnPresentationProvider( CheckedReturnStatViolation violation)
    {
      super( violation.getPath() );
      _violation = violation;
    }
    
    @Override
    public ElementPresentation getPresentation( IFlowPathElementPointer pathElement )
    {
      // Element 0 marks the start of a new rendering of a path, so the violation's counter
      // advances once per path shown; odd counts are treated as the first path, even ones as the
      // second.
      if ( pathElement.getElementNumber() == 0 ) {
        _violation._presentationPathCount++;
      }
      
      boolean bFirstPath = (_violation._presentationPathCount % 2)==1;

      String sPresentation = "N";
      IPathElement element = pathElement.getPathElement();
      // An element without source location gets the plain "N" code and no comments, before any
      // cause or point test.
      if ( element.getCfgElement().getSourceLocation() == null ) {
        return new ElementPresentation( sPresentation, "" );
      }

      // Codes: "CP" when the element is both cause and point, "C" for cause only, "P" for point
      // only, "!" for an important point on the first path, "N" otherwise.
      if ( element.equals( _violation.getCauseElement() ) ) {
        
        // it could be a double presentation
        if ( element.equals( _violation.getPointElement() ) ) {
          sPresentation = "CP";
        } else {              
          sPresentation = "C";
        }
        
      } else if ( element.equals( _violation.getPointElement() ) ) {
        
        // otherwise it could be only pointElement
        sPresentation = "P";   
        
      } else if (bFirstPath ){
        
        if (_violation.getImportantPoints().contains( 
            Integer.valueOf( pathElement.getElementNumber() ) ) ) 
        {
          sPresentation = "!";
        }

      } 
      
      ElementPresentation result = new ElementPresentation( sPresentation, "" );
        
      // Comments keyed by element number are attached only on the first path of each pair; a null
      // comment map adds nothing.
      if ( bFirstPath ) {
        ViolationPathComments comments = _violation.getComments();
        if ( comments != null ) {
          result.appendComments( comments.get( Integer.valueOf(pathElement.getElementNumber())));
        }
      }
      
      return result;
    }


    @Override
    protected void calculatePresentations0() throws PresentationException
    {  
    }
  }  
  
}
