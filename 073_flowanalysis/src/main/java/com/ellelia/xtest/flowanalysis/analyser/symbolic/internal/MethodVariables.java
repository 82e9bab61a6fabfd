/*
 * Keeps one method frame for symbolic simulation: a linked stack of variable scopes, innermost on
 * top, plus the regions for the target object, the actual arguments and the returned value. Scopes
 * are pushed with addLocalsScope and popped with removeLastLocalsScope, and every lookup, visit,
 * count and free walks from the topmost scope outward through getEnclosing. A variable is found by
 * matching its visibility scope against each stacked scope, with a this reference bound to the
 * nearest parameter scope. deepClone copies the whole frame through a shared identity map, and
 * free releases every region the frame holds.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelTypeParameter;

import java.util.IdentityHashMap;

/**
 * Provides access to the variables of the scopes of a simulated method.
 */
public final class MethodVariables implements IMethodVariables, IRemovableSimpleLValueTable
{
  private final IModelMethod _method; // the method simulated by this instance
  private ScopeVariables _topmostScopeVariables = null; // region values for local variables and parameters
  /**
   * Region that receives the method's result; null for void methods and after
   * setNullReturnedRegion.
   */
  private Region _returnedRegion = null;
  /**
   * Region of the object the method is invoked on; may be null. When it is a scalar region, its
   * type resolves a generic return type.
   */
  private Region _targetObjectRegion = null;
  private Region[] _aActualParameterRegions = null;

  /**
   * Takes a return region supplied by the caller instead of creating one.
   */
  public MethodVariables(
    IModelMethod method,
    Region targetObjectRegion,
    Region[] actualParameterRegions,
    Region returnedRegion )
  {
    this( method, targetObjectRegion, actualParameterRegions );
    _returnedRegion = returnedRegion;
  }

  /**
   * Creates a fresh return region in the caller's state, typed by the method's return type after
   * generic resolution; a void method gets none, so the returned region stays null.
   */
  public MethodVariables(
    IModelMethod method,
    Region targetObjectRegion,
    Region[] actualParameterRegions,
    PathSimulationState caller )
  {
    this( method, targetObjectRegion, actualParameterRegions );
    IModelGeneralType retGeneralType = getReturnGeneralType( method, targetObjectRegion );
    if( retGeneralType != null ) {
      _returnedRegion = USimulationState.createRegion( caller, retGeneralType );
    }
  }

  /**
   * Shared by both public constructors. The frame starts with no scopes, so hasSimpleLValues
   * answers from the argument, target and return regions until a scope is pushed.
   */
  private MethodVariables(
    IModelMethod method,
    Region targetObjectRegion,
    Region[] actualParameterRegions )
  {
    _method = method;
    _targetObjectRegion = targetObjectRegion;
    _aActualParameterRegions = actualParameterRegions;
  }

  /**
   * Returns the method associated with this instance.
   */
  public IModelMethod getMethod() {
    return _method;
  }

  /**
   * {@inheritDoc}
   */
  public final Region removeVariable( ISimpleLValue lValue ) {
    // getScopeVariables throws IllegalStateException for a this reference when no parameter scope
    // is stacked; a variable whose scope is not stacked yields null.
    ScopeVariables variables = getScopeVariables( lValue );
    return variables != null ? variables.removeVariable( lValue ) : null;
  }

  public void addLocalsScope( VariableVisibilityScope scope ) {
    ScopeVariables variables;
    // A parameter scope gets a Parameters object with no enclosing link, so any scope pushed
    // before it is no longer reached by the walks. Any other scope is linked above the current
    // top.
    if( scope instanceof MethodParameterScope ) {
      variables = new Parameters( (MethodParameterScope)scope );
    }
    else {
      variables = new LocalVariables( scope, _topmostScopeVariables );
    }
    _topmostScopeVariables = variables;
  }

  public ScopeVariables removeLastLocalsScope() {
    ScopeVariables removedVariableScope = _topmostScopeVariables;
    // Needs a scope on the stack, otherwise the top is null and this throws NullPointerException.
    // Popping a parameter scope empties the stack, since it has no enclosing scope.
    _topmostScopeVariables = _topmostScopeVariables.getEnclosing();
    return removedVariableScope;
  }

  /**
   * {@inheritDoc}
   */
  public final int size() {
    if( _topmostScopeVariables == null ) {
      return 0;
    }
    int result = 0;
    ScopeVariables currentScopeVariables = _topmostScopeVariables;
    while( currentScopeVariables != null ) {
      // Sums the per-scope counts from top to bottom; for example, a block scope with 3 entries
      // above a parameter scope with 2 gives 5.
      result += currentScopeVariables.size();
      currentScopeVariables = currentScopeVariables.getEnclosing();
    }
    return result;
  }

  public ScopeVariables getLastVariableScope() {
    return _topmostScopeVariables;
  }

  /**
   * {@inheritDoc}
   */
  public void visitSimpleLValueRegionPairs( ISimpleLValueRegionVisitor visitor ) {
    ScopeVariables currentScopeVariables = _topmostScopeVariables;
    // Innermost scope first, so the visitor sees inner variables before outer ones.
    while( currentScopeVariables != null ) {
      currentScopeVariables.visitSimpleLValueRegionPairs( visitor );
      currentScopeVariables = currentScopeVariables.getEnclosing();
    }
  }

  /**
   * {@inheritDoc}
   */
  public Region getRegion( ISimpleLValue key ) {
    // An unmatched scope yields null; a this reference with no parameter scope throws
    // IllegalStateException instead.
    ScopeVariables variables = getScopeVariables( key );
    return variables != null ? variables.getRegion( key ) : null;
  }

  /**
   * {@inheritDoc}
   */
  public boolean setRegion( ISimpleLValue key, Region region ) {
    // Uses the non-throwing lookup, so a variable whose scope is not stacked makes this return
    // false, and no entry is created.
    ScopeVariables variables = getScopeVariablesNoException( key );
    if( variables != null ) {
      variables.setRegion( key, region );
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * If the <code>var</code> is an {@link IScopedVariable} then returns {@link IScopedVariable#getScope()},
   * otherwise if the var is a {@link ThisReference} the first available {@link Parameters#getScope()} will be chosen.
   * 
   * @throws IllegalStateException if it is a ThisReference reference for a case there's no {@link Parameters#getScope()}
   *         and the <code>throwException</code> is true
   */
  private VariableVisibilityScope getScope( ISimpleLValue var, boolean throwException )
  {
    VariableVisibilityScope key;
    // Every lvalue other than a ThisReference is cast to IScopedVariable and supplies its own
    // scope.
    if( !(var instanceof ThisReference) ) {
      key = ((IScopedVariable)var).getScope();
    }
    else {
      key = null;
      // A this reference has no scope of its own, so it binds to the nearest parameter scope found
      // walking outward. With throwException false, a missing one returns null.
      ScopeVariables current = _topmostScopeVariables;
      while( current != null ) {
        if( current instanceof Parameters ) {
          key = current.getScope();
          break;
        }
        current = current.getEnclosing();
      }
      if( key == null && throwException ) {
        throw new IllegalStateException( "Scope for this reference not found" );
      }
    }
    return key;
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasSimpleLValues( Region region ) {
    // With no scope pushed yet, the frame's only values are the argument, target and return
    // regions, so those are checked directly. Once any scope exists, only the scope tables are
    // consulted and these three regions are not checked here.
    if( _topmostScopeVariables == null ) {
      if( _aActualParameterRegions != null ) {
        if( UArrays.contains( _aActualParameterRegions, region ) ) {
          return true;
        }
      }
      if( region.equals( _targetObjectRegion ) ) {
        return true;
      }
      if( region.equals( _returnedRegion ) ) {
        return true;
      }
      return false;
    }
    else {
      ScopeVariables currentScopeVariables = _topmostScopeVariables;
      while( currentScopeVariables != null ) {
        if( currentScopeVariables.hasSimpleLValues( region ) ) {
          return true;
        }
        currentScopeVariables = currentScopeVariables.getEnclosing();
      }
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visitSimpleLValues( ISimpleLValueVisitor visitor, Region region ) {
    // Visits matching variables in every stacked scope, innermost first.
    ScopeVariables currentScopeVariables = _topmostScopeVariables;
    while( currentScopeVariables != null ) {
      currentScopeVariables.visitSimpleLValues( visitor, region );
      currentScopeVariables = currentScopeVariables.getEnclosing();
    }
  }

  /**
   * {@inheritDoc}
   */
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The shallow clone keeps the same method. It is registered in the map before any field is
    // copied, so objects that refer back to this frame resolve to the clone instead of copying it
    // again. Each non-null field is then swapped for its clone from the shared map, and the
    // argument array is reallocated so the clone holds its own array.
    MethodVariables clone = (MethodVariables)super.clone();
    clones.put( this, clone );
    if( _targetObjectRegion != null ) {
      clone._targetObjectRegion = UDeepCloning.getClone( clones, _targetObjectRegion );
    }
    if( _topmostScopeVariables != null ) {
      clone._topmostScopeVariables = UDeepCloning.getClone( clones, _topmostScopeVariables );
    }
    if( _returnedRegion != null ) {
      clone._returnedRegion = UDeepCloning.getClone( clones, _returnedRegion );
    }
    if( _aActualParameterRegions != null ) {
      clone._aActualParameterRegions = new Region[_aActualParameterRegions.length];
      UDeepCloning.copyValues( clones, _aActualParameterRegions, clone._aActualParameterRegions );
    }
    return clone;
  }
  
  public Region getReturnedRegion() {
    return _returnedRegion;
  }

  /**
   * Replaces the whole scope stack as given, with no check of its links.
   */
  @SuppressWarnings( "hiding" )
  void setTopmostScopeVariables( ScopeVariables topmostScopeVariables ) {
    _topmostScopeVariables = topmostScopeVariables;
  }

  public Region getTargetObjectRegion() {
    return _targetObjectRegion;
  }

  public Region[] getActualParameterRegions() {
    return _aActualParameterRegions;
  }

  /**
   * Frees tracking data associated with regions used for all variable scopes located in this method's frame,
   * as well as the returned, target object and actual parameter regions.
   * 
   * @param ctx the execution context of the method that calls operation
   */
  public void free( ISimulationContext ctx ) {
    // Releases scope regions innermost first, then the returned, target and argument regions. A
    // region detached by setNullReturnedRegion is not removed here.
    ScopeVariables currentScopeVariables = _topmostScopeVariables;
    while( currentScopeVariables != null ) {
      currentScopeVariables.free( ctx );
      currentScopeVariables = currentScopeVariables.getEnclosing();
    }
    if( _returnedRegion != null ) {
      SimulationState.removeRegion( _returnedRegion, ctx );
    }
    if( _targetObjectRegion != null ) {
      SimulationState.removeRegion( _targetObjectRegion, ctx );
    }
    if( _aActualParameterRegions != null ) {
      for( int i = 0; i < _aActualParameterRegions.length; ++i ) {
        SimulationState.removeRegion( _aActualParameterRegions[i], ctx );
      }
    }
  }

  /**
   * Returns the general return type of the method, or null for void methods. If the return type is a type parameter
   * and the <code>targetObjectRegion</code> is a {@link ScalarRegion}, it is resolved against the type of that region.
   * 
   * @param method the method from which to get the general return type
   * @param targetObjectRegion a target region to resolve a generic return type
   */
  private static IModelGeneralType getReturnGeneralType( IModelMethod method, Region targetObjectRegion ) {
    IModelGeneralType retGeneralType = method.getReturnGeneralType();
    if( retGeneralType == null || retGeneralType.isVoid() ) {
      return null;
    }
    // Only a scalar target region carries a type to resolve against. Any other region, or null,
    // keeps the declared type parameter as the return type.
    return targetObjectRegion instanceof ScalarRegion && retGeneralType.isTypeParameter()
      ? resolveGenericReturnGeneralType( retGeneralType, ((ScalarRegion)targetObjectRegion).getType() )
      : retGeneralType;
  }

  /**
   * Tries to resolve the <code>targetType</code> type arguments for a given <code>retGeneralType</code> type parameter.
   * 
   * @param retGeneralType the method general return type to resolve
   * @param targetType the type of the target object, carrying the type arguments
   * @return the resolved <code>retGeneralType</code> or the <code>retGeneralType</code>
   */
  private static IModelGeneralType resolveGenericReturnGeneralType(
    IModelGeneralType retGeneralType,
    IModelGeneralType targetType )
  {
    // Example: the target type is Box<String>, Box declares parameter T, and the method returns T.
    // T matches index 0, so String is returned.
    IModelTypeParameter retTypeParam = retGeneralType.getTypeParameter();
    IModelGeneralType[] aTypeArgs = targetType.getTypeArguments();
    // A non-simple target type, or one without type arguments, leaves the type parameter
    // unresolved.
    if( targetType.isSimple() && aTypeArgs != null ) {
      IModelTypeParameter[] aTypeParams = targetType.getSimpleType().getTypeParameters();
      // Arguments are matched to parameters by position, so the two counts must agree; if they
      // differ, the declared type parameter is returned.
      if( aTypeArgs.length == aTypeParams.length ) {
        for( int i = 0; i < aTypeParams.length; ++i ) {
          if( aTypeParams[i].equals( retTypeParam ) ) {
            // An argument whose name is empty is not used as the result.
            if( aTypeArgs[i].getName().length() > 0 ) {
              return aTypeArgs[i];
            }
          }
        }
      }
      return retGeneralType;
    }
    return retGeneralType;
  }

  public void setTargetObjectRegion( Region targetObjectRegion ) {
    _targetObjectRegion = targetObjectRegion;
  }
  
  /**
   * Detaches the return region and hands it back, so free will no longer remove it.
   */
  public Region setNullReturnedRegion() {
    Region previousReturnedRegion = _returnedRegion;
    _returnedRegion = null;
    return previousReturnedRegion;
  }

  private ScopeVariables getScopeVariables( ISimpleLValue key ) {
    // Matching is by scope equality while walking outward, so the innermost matching scope wins.
    final VariableVisibilityScope scope = getScope( key, true );
    ScopeVariables current = _topmostScopeVariables;
    while( current != null ) {
      if( scope.equals( current.getScope() ) ) {
        return current;
      }
      current = current.getEnclosing();
    }
    return null;
  }

  private ScopeVariables getScopeVariablesNoException( ISimpleLValue key ) {
    // Same walk as getScopeVariables, except that an unresolvable this reference returns null
    // instead of throwing.
    final VariableVisibilityScope scope = getScope( key, false );
    if( scope == null ) {
      return null;
    }
    ScopeVariables current = _topmostScopeVariables;
    while( current != null ) {
      if( scope.equals( current.getScope() ) ) {
        return current;
      }
      current = current.getEnclosing();
    }
    return null;
  }
}
