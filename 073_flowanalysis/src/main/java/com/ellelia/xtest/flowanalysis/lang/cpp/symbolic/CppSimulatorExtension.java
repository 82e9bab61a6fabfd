/*
 * Completes the incomplete simple types held in a simulation state, using the complete types found
 * for the method's control flow graph. Those types come from the method's parent unit with
 * ARTIFICIAL types left out. When the method has no parent unit, the types are collected by
 * walking the graph's object network, and each graph's result is cached until clear is called. The
 * remaining overrides pass type and component-type updates straight through to the refineable
 * values.
 */
package com.ellelia.xtest.flowanalysis.lang.cpp.symbolic;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulatorExtension;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.util.ObjectNetworkTraverser;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelUnit;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Manages types in simulation state. Incomplete types in the simulation state
 * are completed with complete <code>IModelType</code> instances taken from the CFG
 * when the simulation state becomes updated with the CFG.
 */
public class CppSimulatorExtension implements ISimulatorExtension{
   
  /**
   * The complete types are fetched at most once per call, and only when the first simple type with
   * incomplete types appears, so a state without any skips the graph lookup. A
   * LanguageModelException is logged and ends the loop, leaving later types unchanged. The meter
   * stops in finally either way.
   */
  @Override
  public void updateSimulationStateForCfg( SimulationState simulationState, IMethodCfg graph ) {
    _TYPES_COMPLETION_METER.start();
    
    IModelType[] newTypes = null;
    try {
      for( RefineableGeneralType refineableType :  simulationState.getValueTypeMap().values() ) {
        // Only simple general types are refined here; the rest stay as they are.
        if( refineableType.isSimple() ) {
          RefineableType simpleType = refineableType.getSimpleType();
          if( simpleType.hasIncompleteTypes() ) {
            if( newTypes == null ) {
              newTypes = getAllCompleteModelTypesFromGraph( graph );
            }            
            simpleType.updateType( newTypes );
          }
        }
      }
    }
    catch( LanguageModelException e ) {
      Logger.INSTANCE.error( e );
    }
    finally {
      _TYPES_COMPLETION_METER.stop();
    }   
  }
  
  @Override
  public void clear() {
    // After this, the next lookup for a graph whose method has no parent unit traverses the graph
    // again.
    _TYPES_FROM_GRAPH_CACHE.clear();
  }
   
  @Override
  public void updateType( final RefineableGeneralType valueType, IModelType type ) {
    // A null general type is ignored, unlike the RefineableType overload, which calls through
    // without a check.
    if( valueType != null ) {
      valueType.updateType( type );
    }
  }
  
  @Override
  public void updateType( RefineableType valueType, IModelType type ) {
    valueType.updateType( type );    
  }
  
  @Override
  public void updateComponentType(ArrayRegion region, IModelGeneralType type) {
    region.getGeneralType().updateComponentType( type );
  }

  /**
   * Results taken from the parent unit are rebuilt on every call and never cached; only the
   * traversal branch uses the cache.
   */
  private static IModelType[] getAllCompleteModelTypesFromGraph( IMethodCfg graph ) throws LanguageModelException {
    final IModelMethod method = graph.getMethod();
    IModelUnit parent = method.getParentUnit();
    if( parent != null ) {
      IModelType[] result = parent.getTypes();
      final int iLength = result.length;
      final Collection<IModelType> filteredResult = new ArrayList<IModelType>( iLength );
      for( int ii = 0; ii < iLength; ++ii ) {
        IModelType type = result[ ii ];
        // Types with flag ARTIFICIAL set are left out of the result.
        if( ( type.getFlags() & UFlags.ARTIFICIAL ) == 0L ) {
          filteredResult.add( type );
        }
      }
      return UModelType.toArray(filteredResult);
    }
    else {
      // The lookup, traversal and put share one lock, so two threads cannot traverse the same
      // graph at once. The synchronized map alone would not make this check-then-put atomic.
      synchronized ( _TYPES_FROM_GRAPH_CACHE ) {
        IModelType[] result =  _TYPES_FROM_GRAPH_CACHE.get( graph );
        if( result != null ) {
          return result;
        }
        
        final CompleteTypesCollector completeTypesCollector = new CompleteTypesCollector();
        ObjectNetworkTraverser.traverse( graph, completeTypesCollector );
        result =  completeTypesCollector.getCompleteTypes();
        _TYPES_FROM_GRAPH_CACHE.put( graph, result );
        return result;
      }
    }
  }

  private static final class CompleteTypesCollector implements ObjectNetworkTraverser.Listener {

    private final Collection<IModelType> _types = new ArrayList<IModelType>();

    @Override
    @SuppressWarnings( { "synthetic-access" } )
    public boolean visitObject( final Object object ) {
      // A complete model type is collected and answered with false; every other object, including
      // incomplete types, is answered with true.
      if( object instanceof IModelType && !UFlags.isIncomplete( ( (IModelType)object ).getFlags() ) ) {
        _types.add( (IModelType) object );
        return false;
      }
      return true;
    }

    @SuppressWarnings( { "synthetic-access" })
    public IModelType[] getCompleteTypes() {
      return UModelType.toArray(_types);
    }

  }

  /**
   * Weak keys let a graph's entry be dropped once the graph is no longer strongly reachable
   * elsewhere.
   */
  private final static Map<IMethodCfg, IModelType[]> _TYPES_FROM_GRAPH_CACHE = Collections
      .synchronizedMap( new WeakHashMap<IMethodCfg, IModelType[]>() );

  private final static PerformanceMeter _TYPES_COMPLETION_METER = UProfiler
      .getMeter( "USimulationState.updateSimulationStateWithTypesFromGraph" );
  

  /**
   * No C/C++ type is known to keep its value when passed to a method whose body is not analysed.
   */
  @Override
  public String[] getTypesRetainingValueWhenPassedToUnknownMethod() {
    return new String[0];
  }
}
