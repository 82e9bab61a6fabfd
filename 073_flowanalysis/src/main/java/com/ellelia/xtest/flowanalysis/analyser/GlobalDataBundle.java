/*
 * Bundles the results of whole-program analysis into one serializable object: the method call
 * graph, the exceptions finder, the globals, finals and handlers maps, and a terminators map
 * memento. The constructor stores the six parts as given, and the getters hand them back
 * unchanged. store() and read() go through an ElementSerializer whose policy swaps two
 * language-specific helper objects for small id mementos when writing. When reading, the same
 * policy rebuilds those helpers from the language factory passed to read(). So a bundle can be
 * written with one factory and read back with another factory for the same language.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.flowanalysis.checker.IFlowAnalysisLanguageFactory;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.SerializationPolicyDecorator;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class GlobalDataBundle implements Serializable 
{ 
  private static final long serialVersionUID = 1L;


  /**
   * The id is the interface's class name, so it differs from the other id below; resolveObject
   * tells the two mementos apart only by these strings.
   */
  private static final String _THROWN_TYPES_PROVIDER_ID = IThrownTypesProvider.class.getName();
  private static final String _FULL_BINARY_COMPARATOR_ID = "FullBinaryComparator";


  private final IMethodCallGraph _methodCallGraph;
  private final IExceptionsFinder _exceptionsFinder;
  private final IGlobalsMap _globalsMap;
  private final IFinalsMap _finalsMap;
  private final IHandlersMap _handlersMap;
  private final TerminatorsMap.Memento _terminatorsMapMemento;

  
  public GlobalDataBundle(IMethodCallGraph methodCallGraph, IExceptionsFinder exceptionsFinder, 
    IGlobalsMap globalsMap, IFinalsMap finalsMap, IHandlersMap handlersMap, 
    TerminatorsMap.Memento terminatorsMapMemento)
  {
    _methodCallGraph = methodCallGraph;
    _exceptionsFinder = exceptionsFinder;
    _globalsMap = globalsMap;
    _finalsMap = finalsMap;
    _handlersMap = handlersMap;
    _terminatorsMapMemento = terminatorsMapMemento;
  }
  
  public IMethodCallGraph getMethodCallGraph() {
    return _methodCallGraph;
  }

  public IExceptionsFinder getExceptionsFinder() {
    return _exceptionsFinder;
  }

  public IGlobalsMap getGlobalsMap() {
    return _globalsMap;
  }
  
  public IFinalsMap getFinalsMap() {
    return _finalsMap;
  }
  
  public IHandlersMap getHandlersMap() {
    return _handlersMap;
  }
  
  public TerminatorsMap.Memento getTerminatorsMapMemento() {
    return _terminatorsMapMemento;
  }
  
  /**
   * read() needs an equivalent languagePolicy and factory, because replaced helpers are stored
   * only as ids and are rebuilt from the factory on reading.
   */
  public static void store( File file, ISerializationPolicy languagePolicy, 
      IFlowAnalysisLanguageFactory langaugeFactory, GlobalDataBundle bundle ) throws IOException {
    ElementSerializer serializer = new ElementSerializer(new LanguageFactoryItemsSerizationPolicy(languagePolicy, langaugeFactory));
    serializer.serialize(file, bundle);
  }

  public static GlobalDataBundle read( File file, ISerializationPolicy languagePolicy,
      IFlowAnalysisLanguageFactory langaugeFactory ) throws IOException, ClassNotFoundException 
  {
    GlobalDataBundle result;
    ElementSerializer serializer = new ElementSerializer(new LanguageFactoryItemsSerizationPolicy(languagePolicy, langaugeFactory));
    result = (GlobalDataBundle)serializer.deserialize(file);
    return result;
  }
  
  private static final class LanguageFactoryItemsSerizationPolicy extends SerializationPolicyDecorator {
    private final IFlowAnalysisLanguageFactory _langaugeFactory;

    LanguageFactoryItemsSerizationPolicy(ISerializationPolicy decorated, IFlowAnalysisLanguageFactory langaugeFactory) {
      super(decorated);
      _langaugeFactory = langaugeFactory;
    }

    @Override
    public Object replaceObject( Object obj ) throws IOException {
      // Any IThrownTypesProvider is written as the same id, whatever its class or state; after
      // reading, the factory's own provider stands in its place.
      if (obj instanceof IThrownTypesProvider) {
        return new LanguageFactoryItemMemento(_THROWN_TYPES_PROVIDER_ID);
      } else if (obj instanceof IObjectComparator && 
                 _langaugeFactory.getLanguageElementsComparatorProvider().createFullBinaryComparator().equals(obj)) 
      {
        // A comparator is swapped only if it equals a fresh full binary comparator from the
        // factory; any other comparator goes on to the decorated policy.
        return new LanguageFactoryItemMemento(_FULL_BINARY_COMPARATOR_ID);
      }
      return super.replaceObject(obj);
    }

    @Override
    public Object resolveObject( Object obj ) throws IOException {
      // A memento whose id matches neither constant falls through to the decorated policy
      // unchanged.
      if (obj instanceof LanguageFactoryItemMemento) {
        String id = ((LanguageFactoryItemMemento)obj).getId();
        if (_THROWN_TYPES_PROVIDER_ID.equals(id)) {
          return _langaugeFactory.getModelProvider().getThrownTypesProvider();
        } else if (_FULL_BINARY_COMPARATOR_ID.equals(id)) {
          return _langaugeFactory.getLanguageElementsComparatorProvider().createFullBinaryComparator();
        }
      }
      return super.resolveObject(obj);
    }
  }

  /**
   * Holds nothing but the id string, so the written form of a replaced helper does not depend on
   * its class or contents.
   */
  private static final class LanguageFactoryItemMemento implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final String _id;

    LanguageFactoryItemMemento(String id) {
      _id = id;
    }

    String getId() {
      return _id;
    }
  }  
}
