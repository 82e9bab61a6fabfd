/*
 * Answers terminator queries by combining the base terminator matcher with the method sets found
 * during pre-analysis. The indirect set widens the terminators matcher through an OR composite.
 * The possible set gets its own equality matcher. Memento carries both sets for serialization, so
 * a map can be rebuilt later around a base matcher supplied by the caller.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrMethodMatcher;
import com.ellelia.xtest.language.api.matchers.EqualMethodMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Contains all terminators methods (base + indirect ones)
 */
public class TerminatorsMap implements ITerminatorsMap {

  private final AbstractMethodMatcher<IModelDescriptor> _baseTerminatorsMatcher;
  /**
   * Both sets are kept by reference, so changes made by their owner after construction affect the
   * matchers built later.
   */
  private final Set<IModelMethod> _foundIndirectTerminators;
  private final Set<IModelMethod> _lastFoundPossibleTerminators;

  public TerminatorsMap( AbstractMethodMatcher<IModelDescriptor> baseTerminatorsMatcher,
                         Set<IModelMethod> foundIndirectTerminators,
                         Set<IModelMethod> lastFoundPossibleTerminators ) {
    _baseTerminatorsMatcher = baseTerminatorsMatcher;
    _foundIndirectTerminators = foundIndirectTerminators;
    _lastFoundPossibleTerminators = lastFoundPossibleTerminators;
  }

  @Override
  public AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher() {
    // With no indirect terminators the base matcher is returned unchanged. Otherwise each found
    // method maps to the shared terminator descriptor, and that equality matcher is OR-ed with the
    // base one.
    if( _foundIndirectTerminators.size() > 0 ) {
      return CompositeOrMethodMatcher.create( new AbstractMethodMatcher[] { _baseTerminatorsMatcher,
          new EqualMethodMatcher( buildModelMethodMap( _foundIndirectTerminators,
                                                       ModelMethodDescriptor.TERMINATOR_DESCRIPTOR ) ) } );
    }
    else {
      return _baseTerminatorsMatcher;
    }

  }

  /**
   * Returns matcher for possible terminators methods (methods that if called
   * further can lead to a terminator call). This is only a subset of all
   * terminator methods that were found during a pre-analysis - other ones can
   * be matched by terminators matcher.
   */
  @Override
  public AbstractMethodMatcher<IModelDescriptor> getPossibleTerminatorMatcher() {
    // An empty set yields FalseMethodMatcher.INSTANCE instead of an equality matcher over an empty
    // map.
    if( _lastFoundPossibleTerminators.size() > 0 ) {
      return (AbstractMethodMatcher)new EqualMethodMatcher( buildModelMethodMap( _lastFoundPossibleTerminators,
                                                          ModelMethodDescriptor.TERMINATOR_DESCRIPTOR ) );
    }
    else {
      return FalseMethodMatcher.INSTANCE;
    }
  }

  public Memento toMemento() {
    return new Memento( _foundIndirectTerminators, _lastFoundPossibleTerminators );
  }

  private static Map<IModelMethod, IModelDescriptor> buildModelMethodMap(
                                                                          Collection<IModelMethod> methodCollection,
                                                                          IModelDescriptor associatedObject ) {
    // Presized to the collection; every method gets the same descriptor, so a repeated method
    // would only overwrite an identical entry.
    Map<IModelMethod, IModelDescriptor> result = UCollection.createHashMap( methodCollection.size() );
    for( IModelMethod method : methodCollection ) {
      result.put( method, associatedObject );
    }
    return result;
  }

  /**
   * Serializing needs both sets and their IModelMethod elements to be serializable, or Java
   * serialization throws NotSerializableException.
   */
  public static final class Memento implements Serializable {

    private static final long serialVersionUID = -5964368104574162991L;

    private final Set<IModelMethod> _foundIndirectTerminators;
    private final Set<IModelMethod> _lastFoundPossibleTerminators;

    private Memento( Set<IModelMethod> foundIndirectTerminators,
                     Set<IModelMethod> lastFoundPossibleTerminators ) {
      _foundIndirectTerminators = foundIndirectTerminators;
      _lastFoundPossibleTerminators = lastFoundPossibleTerminators;
    }

    /**
     * The base matcher is not stored in the memento, so the caller supplies it on restore.
     */
    public TerminatorsMap toTerminatorsMap( AbstractMethodMatcher<IModelDescriptor> terminatorsMatcher ) {
      return new TerminatorsMap( terminatorsMatcher, _foundIndirectTerminators, _lastFoundPossibleTerminators );
    }
  }

}
