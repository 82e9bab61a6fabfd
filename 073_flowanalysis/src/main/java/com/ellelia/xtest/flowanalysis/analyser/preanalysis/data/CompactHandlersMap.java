/*
 * Answers which calls register handlers of a given type, and which of those calls register a given
 * method. The table it is built with maps each handler type to the compact calls that register
 * such handlers, each paired with the index of the argument holding the handler. A compact call is
 * expanded to the full method call by rebuilding its graph's CFG identifier from method
 * identifier, version and element count, loading the graph and taking the element at the call's
 * index. Matching a method means reading that argument's type and comparing the member it points
 * to with the method.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IHandlersMap;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.xtest.language.api.IMemberPointerGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Provides mapping between handlers registration calls and registered handlers 
 */
public class CompactHandlersMap implements IHandlersMap {

  private final Map<String, Map<ICompactMethodCall, Integer>> _handlers;
  private final IAggregatedGraphsRepository _graphsRepository;

  public CompactHandlersMap( IAggregatedGraphsRepository graphsRepository,
      Map<String, Map<ICompactMethodCall, Integer>> handlers ) {
    _graphsRepository = graphsRepository;
    _handlers = handlers;
  }

  private IMethodCall getMethodCall( ICompactMethodCall compactMethodCall ) {
    ICompactCfg compactCfg = compactMethodCall.getCompactCfg();
    ICfgIdentifier cfgIdentifier = DefaultCfgIdentifierFactory.INSTANCE.create( compactCfg.getMethodIdentifier(),
          compactCfg.getVersion(), compactCfg.getNoOfElements() );
    IControlFlowElement cfe = _graphsRepository.retrieve( cfgIdentifier ).getCfe( compactMethodCall.getIndex() );
    // An element that is not a method call is logged and answered with null; both callers below
    // skip such calls.
    if( cfe instanceof IMethodCall ) {
      return (IMethodCall)cfe;
    }
    Logger.INSTANCE.error( "Retrieved element which is not method call! - method identifier " +
        compactCfg.getMethodIdentifier() );
    return null;
  }
  
  /**
   * Provides a set of registration calls for registered handler
   */
  @Override
  public Set<IMethodCall> getHandlerRegistrations( String sHandlerType ) {
    Map<ICompactMethodCall, Integer> callsMap = _handlers.get( sHandlerType );
    // Null only for an unknown handler type; a known type whose calls all fail to resolve gives an
    // empty set.
    if( callsMap == null ) {
      return null;
    }
    Set<ICompactMethodCall> calls = callsMap.keySet();
    Set<IMethodCall> result = new LinkedHashSet<IMethodCall>();
    for (ICompactMethodCall compactMethodCall : calls) {
      IMethodCall call = getMethodCall(compactMethodCall);
      if (call != null) {
        result.add(call);
      }
    }
    return result;
  }

  /**
   * Provides map of handler types and registration calls which register given method as handler
   */
  @Override
  public Map<String, Set<IMethodCall>> getHandlerRegistrations( IModelMethod method ) {
    //for every handler registration call check if the registered handler is the given method
    Map<String, Set<IMethodCall>> result = new LinkedHashMap<String, Set<IMethodCall>>();
    for( Entry<String, Map<ICompactMethodCall, Integer>> entry : _handlers.entrySet() ) {
      for( ICompactMethodCall compactMethodCall : entry.getValue().keySet() ) {
        IMethodCall call = getMethodCall(compactMethodCall);
        if (call == null) {
          continue;
        }
        ISimpleExpression[] aParameters = call.getParameters();
        // The stored index must lie within the call's parameter array.
        int handlerParameterIndex = entry.getValue().get( compactMethodCall ).intValue();
        if( !(aParameters[handlerParameterIndex] instanceof ITyped) ) {
          continue;
        }
        IModelGeneralType type = ((ITyped)aParameters[handlerParameterIndex]).getType().getElementType();
        // Example: type T maps to {c → 1}, and c has arguments (x, pointer to member m), so
        // argument 1's element type is a member pointer to m; if method equals m, the result gets
        // T → {c}. Untyped arguments and non-member-pointer types are skipped.
        if( type instanceof IMemberPointerGeneralType ) {
          if( method.equals( ((IMemberPointerGeneralType)type).getPointedMember() ) ) {
            // given method is registered as handler
            Set<IMethodCall> value = result.get( entry.getKey() );
            if( value == null ) {
              value = new LinkedHashSet<IMethodCall>();
              result.put( entry.getKey(), value );
            }
            value.add( call );
          }
        }
      }
    }
    // Never null; only handler types with at least one matching call appear.
    return result;
  }

  /**
   * Provides a set of registration calls of given handler type which register given method as handler
   */
  @Override
  public Set<IMethodCall> getHandlerRegistrations( IModelMethod method, String sHandlerType ) {
    Map<String, Set<IMethodCall>> registrations = getHandlerRegistrations( method );
    // Returns null when the method has no registration of this handler type, whether or not the
    // type is known.
    return registrations == null ? null : registrations.get( sHandlerType );
  }

}
