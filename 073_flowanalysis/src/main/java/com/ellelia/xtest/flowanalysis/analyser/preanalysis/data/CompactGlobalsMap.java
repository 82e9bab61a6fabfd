/*
 * Answers which global variables a method uses and what constant value a global holds, from
 * string-keyed tables handed in ready-made. A global id becomes a GlobalVariable object lazily.
 * The CFG identifier recorded for the id is used to load the full graph from the repository. Each
 * element's accessed values and defined variables are then walked with a visitor until one carries
 * a global whose unique key equals the id. Once found, the object is cached per id, so later
 * requests for that id get the same instance, and per-method lookups resolve each of the method's
 * ids through that cache.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IGlobalsMap;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides mapping between methods and global variables using compact data.
 */
public class CompactGlobalsMap implements IGlobalsMap {

  /**
   * Keyed by method identifier, as read in getAccessedGlobals; each key maps to a set of global
   * ids.
   */
  private final MultiMap<String, String> _globalsMap;
  private final Map<String, Constant> _globalsValuesMap;
  /**
   * Global id to the graph that is searched for that global's object; an id with no entry can
   * never be resolved and yields null.
   */
  private final Map<String, ICfgIdentifier> _globalsToCfgIdentifier;
  private final Map<String, GlobalVariable> _globalVariableCache;
  private final IAggregatedGraphsRepository _graphsRepository;

  public CompactGlobalsMap( IAggregatedGraphsRepository graphsRepository, MultiMap<String, String> globalsMap,
      Map<String, Constant> globalsValuesMap, Map<String, ICfgIdentifier> globalsToCfgIdentifier ) {
    _graphsRepository = graphsRepository;
    _globalsMap = globalsMap;
    _globalsValuesMap = globalsValuesMap;
    _globalsToCfgIdentifier = globalsToCfgIdentifier;
    _globalVariableCache = new HashMap<String, GlobalVariable>();
  }

  /**
   * Searches globalVariable by Id
   */
  static class GlobalVariableSearcher implements ILValueVisitor {

    private final String _sGlobalVariableId;
    private GlobalVariable _result = null;

    private GlobalVariableSearcher( String sGlobalVariableId ) {
      _sGlobalVariableId = sGlobalVariableId;
    }

    @Override
    public void visit( ILValue value ) {
      // A later match in the same walk overwrites an earlier one, but the caller checks _result
      // after each element, so the search stops at the first element holding the key.
      if( (value instanceof GlobalVariable) && _sGlobalVariableId.equals( ((GlobalVariable)value).getUniqueKey() ) ) {
        _result = (GlobalVariable)value;
      }
    }
  }

  private GlobalVariable retrieveGlobalVariable( String sGlobalVariableId, ICfgIdentifier cfgIdentifier ) {
    if( cfgIdentifier == null ) {
      return null;
    }
    
    GlobalVariableSearcher searcher = new GlobalVariableSearcher( sGlobalVariableId );
    IMethodCfg cfg = _graphsRepository.retrieve( cfgIdentifier );
    if( cfg == null ) {
      Logger.INSTANCE.warn( "Could not get cfg for id: " + cfgIdentifier );
      return null;
    }
    //search for variable in all elements
    for( IControlFlowElement cfe : cfg ) {
      for( ISimpleExpression expression : cfe.getAccessedValues() ) {
        expression.visitAllLValues( searcher );
      }
      if( cfe instanceof IDefinition ) {
        for( ILValue definedVariable : ((IDefinition)cfe).getDefinedVariables() ) {
          definedVariable.visitAllLValues( searcher );
        }
      }
      // Checked only after both walks of an element, so a global is found whether that element
      // reads it or defines it.
      if( searcher._result != null ) {
        _globalVariableCache.put( sGlobalVariableId, searcher._result );
        return searcher._result;
      }
    }
    return null;
  }

  /**
   * Returns the same instance of global variable for all places where the global is accessed
   */
  public GlobalVariable getGlobalVariable( String sGlobalVariableId ) {
    GlobalVariable result = _globalVariableCache.get( sGlobalVariableId );
    if( result == null ) {
      // A null result is stored too, but a null entry reads like a missing one, so the graph
      // search runs again on every later call for that id.
      result = retrieveGlobalVariable( sGlobalVariableId, _globalsToCfgIdentifier.get( sGlobalVariableId ) );
      _globalVariableCache.put( sGlobalVariableId, result );
    }
    return result;
  }

  /**
   * @return globals accessed in method
   */
  @Override
  public GlobalVariable[] getAccessedGlobals( IModelMethod method ) {
    Set<String> globalVariableIds = _globalsMap.get( method.getIdentifier() );
    if( globalVariableIds == null ) {
      // can be null, if we have not found any globals in method
      return GlobalVariable.EMPTY;
    }
    List<GlobalVariable> result = new ArrayList<GlobalVariable>();
    for( String sGlobalVariableId : globalVariableIds ) {
      GlobalVariable globalVariable = getGlobalVariable( sGlobalVariableId );
      // Unresolvable ids are logged and dropped, so the array can be shorter than the id set; for
      // example, ids {a, b} with only a found give a one-element array.
      if( globalVariable == null ) {
        Logger.INSTANCE.error( "Global variable could not be found in method " + method.getName() );
        continue;
      }
      result.add( globalVariable );
    }
    return result.toArray( new GlobalVariable[result.size()] );
  }

  /**
   * @return symbolic value of global variable, if was a symbolic const and there are no operations
   * performed on value of given global variable
   */
  @Override
  public Value getGlobalValue( GlobalVariable globalVariable ) {
    // Null when the id was never recorded as a constant; the key is the unique key, the same
    // string that getGlobalVariable matches ids against.
    return _globalsValuesMap.get( globalVariable.getUniqueKey() );
  }

}
