/*
 * Holds the per-path state of the precondition rule during simulation: the covered-line output for
 * the path, flags for a runtime exception and for uninitialised static variables, the static
 * initialisation guards met so far, and the cause of the last exception. createAndInitOutputPath
 * has to run before addCoveredLine, which writes into the output path. The status setters do
 * nothing until an output path exists. deepClone gives a forked path its own output path, guard
 * list and exception cause, so later changes on either path leave the other untouched.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.state;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.precondition.json.output.PreconditionOutputPath;
import com.ellelia.xtest.flowanalysis.precondition.rule.lines.ICoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

public class ConditionState extends SimulationBasedRuleEnforcer.RuleState {

  private PreconditionOutputPath                   _outputPath;
  private boolean                                  _foundRuntimeException;
  private boolean                                  _isAnyStaticVariableNotInitialized;
  /**
   * Decides which CFG elements count as coverable lines in the output path.
   */
  private final ICoverableLinesStrategy            _coverableLinesStrategy;
  /**
   * Null until setLastExceptionCause is first called; until then both cause queries answer false.
   */
  private ExceptionCause                           _lastExceptionCause;

  /**
   * Guards in the order they were added; duplicates are kept.
   */
  private List<StaticVariableInitializationGuard> _listOfStaticGuardVariables = new ArrayList<StaticVariableInitializationGuard>();

  public ConditionState( SimulationBasedRuleEnforcer simulationBasedRuleEnforcer, FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory,
      ICoverableLinesStrategy coverableLinesStrategy ) {
    simulationBasedRuleEnforcer.super( path, trackedSetFactory );
    _coverableLinesStrategy = coverableLinesStrategy;
  }

  public void setLastExceptionCause(  IModelGeneralType[] aModelGeneralTypes, boolean isCallToNonEnteredMethod ) {
    _lastExceptionCause = new ExceptionCause( aModelGeneralTypes, isCallToNonEnteredMethod );
  }

  public boolean isLastExceptionCauseIsCallToNonEnteredMethod() {
    return _lastExceptionCause != null && _lastExceptionCause._isCallToNonEnteredMethod;
  }
  
  /**
   * Matches by equals against the recorded types only, so a supertype of a recorded type does not
   * match.
   */
  public boolean isLastExceptionCauseTypeMatch( IModelGeneralType generalType ) {
    return _lastExceptionCause != null && _lastExceptionCause.contains( generalType );
  }

  public void addStaticGuardVariable( StaticVariableInitializationGuard variable ) {
    _listOfStaticGuardVariables.add( variable );
  }

  public List<StaticVariableInitializationGuard> getListOfStaticGuardVariables() {
    // Returns the live list, so changes made by a caller change this state.
    return _listOfStaticGuardVariables;
  }

  public PreconditionOutputPath getOutputPath() {
    return _outputPath;
  }

  public void setIsAnyStaticVariableNotInitialized( boolean isAnyStaticVariableNotInitialized ) {
    _isAnyStaticVariableNotInitialized = isAnyStaticVariableNotInitialized;
  }

  public void setFoundRuntimeException( boolean foundRuntimeException ) {
    _foundRuntimeException = foundRuntimeException;
  }

  public boolean foundRuntimeException() {
    return _foundRuntimeException;
  }

  public boolean isAnyStaticVariableNotInitialized() {
    return _isAnyStaticVariableNotInitialized;
  }

  public boolean existOutputPath() {
    return _outputPath != null;
  }

  /**
   * Walks the path backwards from the element before the last one down to the first, so the last
   * element's line is left out; any earlier output path is replaced by the new one.
   */
  public PreconditionOutputPath createAndInitOutputPath() {
    FlowPath path = getPath();
    IFlowPathElementPointer pointer = path.getLastElementPointer();
    pointer = pointer.getPrevious(); // skip the last path element
    _outputPath = new PreconditionOutputPath();
    // adds all entered statements
    while( pointer != null ) {
      IPathElement element = pointer.getPathElement();
      addCoveredLine( element );
      pointer = pointer.getPrevious();
    }
    return _outputPath;
  }

  /**
   * Requires an output path to exist, so createAndInitOutputPath or setPreconditionOutputPath must
   * have run first.
   */
  public void addCoveredLine( IPathElement element ) {
    if( _coverableLinesStrategy.isCFECoverable( element.getCfgElement() ) ) {
      _outputPath.putLine( element.getCfgElement().getSourceLocation() );
    }
  }

  /**
   * Builds a separate output path from the current one through its copy constructor; deepClone
   * uses this so the clone gets its own copy.
   */
  public PreconditionOutputPath getClonedPreconditionOutputPath() {
    return new PreconditionOutputPath( _outputPath );
  }

  public void setPreconditionOutputPath( PreconditionOutputPath outputPath ) {
    _outputPath = outputPath;
  }

  /**
   * When no output path exists yet, the call is ignored and no status is recorded.
   */
  public void setExceptionThrownPathStatus( String sExceptionType ) {
    if( _outputPath == null )
      return;
    _outputPath.setPathStatus( "EXCEPTION_THROWN" );
    _outputPath.setExceptionType( sExceptionType );
  }

  public void setPathStatus( String sPathStatus ) {
    if( _outputPath == null )
      return;
    _outputPath.setPathStatus( sPathStatus );
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The superclass produces the clone; the lines below then give it its own output path, guard
    // list, flags and exception cause.
    ConditionState state = (ConditionState)super.deepClone(clones);
    if( _outputPath != null ) {
      state._outputPath = getClonedPreconditionOutputPath();
    }
    // The list is new, but it holds the same guard objects as this state.
    state._listOfStaticGuardVariables = new ArrayList<StaticVariableInitializationGuard>();
    for( StaticVariableInitializationGuard variable:_listOfStaticGuardVariables ) {
      state._listOfStaticGuardVariables.add( variable );
    }
    state._foundRuntimeException = _foundRuntimeException;
    state._isAnyStaticVariableNotInitialized = _isAnyStaticVariableNotInitialized;
    if( _lastExceptionCause!= null ) {
      // The new cause is built from the same exception type array reference and flag.
      state._lastExceptionCause = new ExceptionCause(_lastExceptionCause._aExceptionTypes, 
                                                     _lastExceptionCause._isCallToNonEnteredMethod);
    }
    return state;
  }
  
  /**
   * Records the exception types of the last throwing step and whether that step was a call the
   * analysis did not enter.
   */
  private static class ExceptionCause {
   private IModelGeneralType[] _aExceptionTypes;
   private boolean _isCallToNonEnteredMethod;

    public ExceptionCause( IModelGeneralType[] aExceptionTypes, boolean isCallToNonEnteredMethod ) {
      _aExceptionTypes = aExceptionTypes;
      _isCallToNonEnteredMethod = isCallToNonEnteredMethod;
    }
   
    /**
     * Linear search over the recorded types using equals.
     */
    private boolean contains(IModelGeneralType generalType) {
      return Arrays.asList( _aExceptionTypes ).contains( generalType );
    }
  }

}
