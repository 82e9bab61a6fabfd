/*
 * Supplies the shared machinery for iterator out-of-range enforcers: the constructor loads the
 * model streams once and derives three call matchers, for iterator getters, collection wrappers
 * and iterator usage. Every rule state is an IterationRuleState, which carries per-path iterator
 * states and a StatePropagationGraph and deep-clones both when the flow analysis forks. Tracked
 * sets are reached by fixed indices, with index 0 for collections and index 1 for iterators,
 * matching the key order that getTrackedSetsKeys returns. StatePropagationGraph is an undirected
 * graph on vertex indices, and a breadth-first search answers whether vertex 0, the suspicious
 * point, can be reached.
 */
package com.ellelia.xtest.flowanalysis.rules.iterators;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;

public abstract class DoNotAccessIteratorOutOfRangeRuleEnforcer extends ForwardRuleEnforcer
{

  protected final IMethodCallMatcher<ModelMethodDescriptor> _collectionWrapperMatcher;
  protected final IMethodCallMatcher<ModelMethodDescriptor> _iteratorGetterMatcher;
  protected final IMethodCallMatcher<ModelMethodDescriptor> _iteratorUsageMatcher;

  /**
   * One interpreter per model aspect, each naming the affected value it reads; the array is static
   * and shared, and is passed to buildModel in the constructor.
   */
  private static final IModelInterpreter[] _MODEL_INTERPRETERS = new IModelInterpreter[] { new SingleAffectedValueInterpreter(
      ModelAspectId.ITERATOR_GETTER_MODEL, "iteratedCollection" ),
      new SingleAffectedValueInterpreter( ModelAspectId.COLLECTION_WRAPPER_MODEL, "wrappedCollection" ),
      new SingleAffectedValueInterpreter( ModelAspectId.ITERATOR_USAGE_MODEL, "modifiedIterator" ) };
  /**
   * Position of the collections set in the state's tracked-set array; it must match the position
   * of KEY_TRACKED_COLLECTIONS among the keys.
   */
  private static final int _COLLECTIONS_INDEX = 0;
  /**
   * Position of the first iterators set; IterationRuleState also starts its
   * _usedIteratorsTrackedSets counter here.
   */
  private static final int _ITERATORS_INDEX = 1;
  public static final String KEY_TRACKED_COLLECTIONS = "Tracked collections";
  private final IRuleDescriptor _descriptor;
  /**
   * Vertex count of each state's propagation graph, so any vertex index passed to addEdge or to
   * the search must lie between 0 and 79.
   */
  protected static final int TRACKED_SETS_SIZE = 80;

  protected DoNotAccessIteratorOutOfRangeRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor,
      InputStream[] modelUrls )
  {
    super( parameters );
    _descriptor = descriptor;
    // A single builder serves all three matchers, so every matcher sees the same parsed models.
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( modelUrls, _MODEL_INTERPRETERS );
    _iteratorGetterMatcher = IterationRulesUtil.createMatcher( builder, ModelAspectId.ITERATOR_GETTER_MODEL );
    _collectionWrapperMatcher = IterationRulesUtil.createMatcher( builder, ModelAspectId.COLLECTION_WRAPPER_MODEL );
    _iteratorUsageMatcher = IterationRulesUtil.createMatcher( builder, ModelAspectId.ITERATOR_USAGE_MODEL );
  }

  /**
   * Callers must pass a state created by this enforcer so that the array index lines up with the
   * key order.
   */
  protected static TrackedSet getCollectionsTrackedSet( RuleState ruleState )
  {
    return ruleState.getTrackedSets()[_COLLECTIONS_INDEX];
  }

  public static TrackedSet getIteratorsTrackedSet( RuleState ruleState )
  {
    return ruleState.getTrackedSets()[_ITERATORS_INDEX];
  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation )
  {
    return new IteratorOutOfRangeRulePresentationProvider( violation );
  }

  /**
   * Every state this enforcer creates is an IterationRuleState, so subclasses can cast a RuleState
   * to reach the iterator states and the graph.
   */
  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory )
  {
    return new IterationRuleState( startingPath, trackedSetFactory );
  }

  @Override
  public IRuleDescriptor getDescriptor()
  {
    return _descriptor;
  }

  @Override
  protected String[] getTrackedSetsKeys()
  {
    // first key tracks collections, all remaining keys are additive sets
    String[] key = new String[100];
    key[_COLLECTIONS_INDEX] = KEY_TRACKED_COLLECTIONS;
    for( int i = 1; i < key.length; ++i )
      key[i] = "additive_tracked_set"; //$NON-NLS-1$
    return key;
  }

  public class IterationRuleState extends RuleState
  {
    /**
     * Holds INVALID_ERASE_METHOD, which is -10, until a caller stores a real parameter index.
     */
    public int _indexOfIteratorParameterInEraseMethod;
    public final static int INVALID_ERASE_METHOD = -10;
    private ArrayList<IteratorState> _actualIteratorState;
    private StatePropagationGraph _statePropagationGraph;
    /**
     * Starts at 1, the iterators index, and lives in the state, so forked paths each keep their
     * own value after cloning.
     */
    public int _usedIteratorsTrackedSets = _ITERATORS_INDEX;

    public IterationRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory )
    {
      super( path, trackedSetFactory );
      _indexOfIteratorParameterInEraseMethod = INVALID_ERASE_METHOD;
      _actualIteratorState = new ArrayList<IteratorState>();
      _statePropagationGraph = null;
      _statePropagationGraph = new StatePropagationGraph( TRACKED_SETS_SIZE );
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
    {
      // The superclass clone copies the base state, then the two mutable members are replaced so
      // the branches stop sharing them.
      IterationRuleState clone = (IterationRuleState)super.deepClone( clones );
      // ArrayList.clone copies only the list, so both states still share the same IteratorState
      // objects.
      clone._actualIteratorState = (ArrayList<IteratorState>)_actualIteratorState.clone();
      clone._statePropagationGraph = _statePropagationGraph.clone();
      return clone;
    }

    public ArrayList<IteratorState> getActualIteratorStatesList()
    {
      return _actualIteratorState;
    }

    public StatePropagationGraph getStateProgropagationGraph()
    {
      return _statePropagationGraph;
    }
  }

  /*
   * class for storing information about structure of statePropagationGraph, there
   * are additional functionalities like isSuspiciousPointReachableFrom(), which checks whether
   * path from vertex supplied by index, to point known to be suspicious exist
   */
  public final class StatePropagationGraph implements Cloneable
  {
    /**
     * Adjacency list indexed by vertex; each set holds that vertex's neighbours.
     */
    private ArrayList<HashSet<Integer> > _propagationGraph;
    public static final int SUSPICIOUS_POINT_INDEX = 0;

    public StatePropagationGraph( int graphSize )
    {
      _propagationGraph = null;
      _propagationGraph = new ArrayList<HashSet<Integer> >( graphSize );
      for( int i = 0; i < graphSize; ++i )
        _propagationGraph.add( new HashSet<Integer>() );
    }

    /**
     * Edges are undirected and stored at both ends; self-loops are ignored, and a repeated edge
     * changes nothing because the sets drop duplicates; an index outside the graph makes
     * ArrayList.get throw IndexOutOfBoundsException.
     */
    public void addEdge( int vertexA, int vertexB )
    {
      if( vertexA == vertexB )
        return;
      _propagationGraph.get( vertexA ).add( vertexB );
      _propagationGraph.get( vertexB ).add( vertexA );
    }

    /**
     * Breadth-first search from startPointIndex, with a visited set so cycles end. For example,
     * with edges 3–5 and 5–0, starting at 3 enqueues 5, and scanning 5's neighbours finds 0 and
     * returns true.
     */
    public boolean isSuspiciousPointReachableFrom( int startPointIndex )
    {
      if( startPointIndex == SUSPICIOUS_POINT_INDEX )
        return true;

      final LinkedList<Integer> queue = new LinkedList<Integer>();
      final HashSet<Integer> visitedVertices = new HashSet<Integer>();
      visitedVertices.add( startPointIndex );
      queue.addLast( startPointIndex );
      while( !queue.isEmpty() )
      {
        int iActualVertex = queue.removeFirst();
        for( int iElementToQueue : _propagationGraph.get( iActualVertex ) )
        {
          // The target is tested when each neighbour is scanned, not when it is dequeued, so the
          // search returns as soon as any reached vertex borders vertex 0.
          if( iElementToQueue == SUSPICIOUS_POINT_INDEX )
            return true;
          if( !visitedVertices.contains( iElementToQueue ) )
          {
            queue.add( iElementToQueue );
            visitedVertices.add( iElementToQueue );
          }
        }
      }
      return false;
    }

    @Override
    public StatePropagationGraph clone()
    {
      // The copy has the same size and takes a copy of each neighbour set; since Integer values
      // are immutable, edges added later to either graph do not reach the other.
      final StatePropagationGraph cloneGraph = new StatePropagationGraph( _propagationGraph.size() );
      for( int i = 0; i < _propagationGraph.size(); ++i )
      {
        cloneGraph._propagationGraph.set( i, (HashSet<Integer>)_propagationGraph.get( i ).clone() );
      }
      return cloneGraph;
    }

    @Override
    public String toString()
    {
      // Writes one line per vertex that has edges, for example "3: 5, 0, ", with a trailing
      // separator after each neighbour; the order of neighbours follows HashSet iteration.
      StringBuilder stringBuilder = new StringBuilder( "Propagation graph:\n" ); //$NON-NLS-1$
      for( int i = 0; i < _propagationGraph.size(); ++i )
      {
        if( !_propagationGraph.get( i ).isEmpty() )
        {
          stringBuilder.append( i );
          stringBuilder.append( ':' ).append( ' ' );
          for( Integer iterator : _propagationGraph.get( i ) )
          {
            stringBuilder.append( iterator );
            stringBuilder.append( ',' ).append( ' ' );
          }
          stringBuilder.append( '\n' );
        }
      }
      return stringBuilder.toString();
    }

  }
}
