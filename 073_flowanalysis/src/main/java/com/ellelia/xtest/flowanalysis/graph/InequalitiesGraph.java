package com.ellelia.xtest.flowanalysis.graph;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValuesContradictionException;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Graph of the known inequalities between values of a simulation state.
 * <p>
 * An edge goes from the smaller value to the greater one; it is strict (&lt;) or not strict (&lt;=).
 * Vertices are unknown values and the numeric constants they were compared with. Relations between
 * two constants are not stored, they follow from the constants themselves, so bounds are found by
 * walking the edges to the constants and comparing those.
 */
public final class InequalitiesGraph implements IDeepCloneable {

  /**
   * Edge of the inequalities graph: source &lt; target, or source &lt;= target when not strict.
   */
  public static final class InequalityEdge implements IEdge<InequalitiesGraphVertexValue> {
    private final Vertex<InequalitiesGraphVertexValue> _source;
    private final Vertex<InequalitiesGraphVertexValue> _target;
    /**
     * Starts non-strict; it is only ever set inside this class, by addInequality and deepClone.
     */
    private boolean _bStrict = false;

    InequalityEdge( Vertex<InequalitiesGraphVertexValue> source, Vertex<InequalitiesGraphVertexValue> target ) {
      _source = source;
      _target = target;
    }

    @Override
    public Vertex<InequalitiesGraphVertexValue> source() {
      return _source;
    }

    @Override
    public Vertex<InequalitiesGraphVertexValue> target() {
      return _target;
    }

    public boolean isStrict() {
      return _bStrict;
    }

    @Override
    public String toString() {
      return _source + (_bStrict ? " < " : " <= ") + _target;
    }
  }

  private static final DirectedGraph.IEdgeFactory<InequalitiesGraphVertexValue, InequalityEdge> _EDGE_FACTORY =
    new DirectedGraph.IEdgeFactory<InequalitiesGraphVertexValue, InequalityEdge>() {
      @Override
      public InequalityEdge createEdge( Vertex<InequalitiesGraphVertexValue> source,
                                        Vertex<InequalitiesGraphVertexValue> target ) {
        return new InequalityEdge( source, target );
      }
    };

  /**
   * Edges always touch at least one unknown value (see addInequality), so no edge between two
   * constants is ever stored.
   */
  private DirectedGraph<InequalitiesGraphVertexValue, InequalityEdge> _dag =
    new DirectedGraph<InequalitiesGraphVertexValue, InequalityEdge>( _EDGE_FACTORY );

  public InequalitiesGraph() {
    // empty graph
  }

  /**
   * @return the operator of the edge read from its source to its target: LESS_THAN or
   *         LESS_THAN_OR_EQUAL
   */
  public static InequalityOperator getInequalityOperator( IEdge<InequalitiesGraphVertexValue> edge ) {
    // The cast assumes the edge belongs to an inequalities graph.
    return ((InequalityEdge)edge).isStrict() ? InequalityOperator.LESS_THAN : InequalityOperator.LESS_THAN_OR_EQUAL;
  }

  public DirectedGraph<InequalitiesGraphVertexValue, InequalityEdge> getDag() {
    return _dag;
  }

  /**
   * Records "first operator second". Equalities found on the way (x &lt;= y and y &lt;= x) are
   * applied to the simulation state through the context.
   *
   * @throws ValuesContradictionException when the graph already proves the opposite
   */
  public void assertInequality( ISimulationContext context, Value first, Value second, InequalityOperator operator ) {
    // Equalities are collected while the edge is added and applied afterwards; without a context
    // they are dropped.
    Modifications modifications = new Modifications();
    addInequality( context, modifications, first, second, operator );
    if( context != null ) {
      context.apply( modifications );
    }
  }

  /**
   * Records "first operator second"; equalities found on the way are added to the modifications.
   */
  public void assertInequality( Modifications modifications, UnknownValue first, Value second,
                                InequalityOperator operator ) {
    // No context is passed, so equal values are only recorded in the modifications.
    addInequality( null, modifications, first, second, operator );
  }

  /**
   * Records "first operator second"; equalities found on the way are added to the modifications.
   */
  public void addInequality( ISimulationContext context, Modifications modifications, Value first, Value second,
                             InequalityOperator operator ) {
    // A missing operand or operator records nothing and raises no contradiction.
    if( first == null || second == null || operator == null ) {
      return;
    }
    // Normalises to "lower < greater" or "lower <= greater"; for example "x > 5" becomes "5 < x".
    Value lower = operator.isLessType() ? first : second;
    Value greater = operator.isLessType() ? second : first;
    boolean bStrict = operator.isStrict();
    // The graph is asked before anything is added: FALSE means the opposite is already proven.
    Boolean holds = checkLess( lower, greater, bStrict );
    if( Boolean.FALSE.equals( holds ) ) {
      throw new ValuesContradictionException( "Inequality contradicts known relations:", //$NON-NLS-1$
                                              lower + (bStrict ? " < " : " <= ") + greater ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // An already implied relation adds no edge, and values that are neither unknown values nor
    // numeric constants cannot be vertices.
    if( Boolean.TRUE.equals( holds ) || !isVertexValue( lower ) || !isVertexValue( greater ) ) {
      return;
    }
    // Two constants are never linked; their order follows from the constants themselves.
    if( !(lower instanceof UnknownValue) && !(greater instanceof UnknownValue) ) {
      return;
    }
    InequalityEdge edge = _dag.addEdge( InequalitiesGraphVertexValue.create( lower ),
                                        InequalitiesGraphVertexValue.create( greater ) );
    // OR keeps an existing strict edge strict: a non-strict assertion never weakens it, while a
    // strict one upgrades a non-strict edge.
    edge._bStrict |= bStrict;
    // lower <= greater together with greater <= lower means both are equal
    if( !bStrict && Boolean.TRUE.equals( checkLess( greater, lower, false ) ) && modifications != null ) {
      // The check above guarantees at least one side is an UnknownValue; that side is the one set
      // equal to the other.
      if( lower instanceof UnknownValue ) {
        USimulationStateMerging.addSetEqualsModifications( modifications, (UnknownValue)lower, greater );
      } else {
        USimulationStateMerging.addSetEqualsModifications( modifications, (UnknownValue)greater, lower );
      }
    }
  }

  /**
   * @return <code>Boolean.TRUE</code> when "first operator second" follows from the graph,
   *         <code>Boolean.FALSE</code> when its negation follows, <code>null</code> when unknown
   */
  public Boolean checkInequality( InequalityOperator operator, Value first, Value second ) {
    // Same normalisation as in addInequality, but null operands are not tolerated here.
    Value lower = operator.isLessType() ? first : second;
    Value greater = operator.isLessType() ? second : first;
    return checkLess( lower, greater, operator.isStrict() );
  }

  /**
   * @return the relation of the first value to the second one (for example LESS_THAN when
   *         first &lt; second) or <code>null</code> when the graph tells nothing
   */
  public InequalityOperator compare( Value first, Value second ) {
    if( first == null || second == null ) {
      return null;
    }
    // Identical values, or constants that compare equal, give LESS_THAN_OR_EQUAL, not an equality
    // operator.
    if( isSame( first, second ) ) {
      return InequalityOperator.LESS_THAN_OR_EQUAL;
    }
    // A proof of first <= second is sought before the reverse; TRUE from findLess means strict.
    Boolean strictLess = findLess( first, second );
    if( strictLess != null ) {
      return strictLess.booleanValue() ? InequalityOperator.LESS_THAN : InequalityOperator.LESS_THAN_OR_EQUAL;
    }
    Boolean strictGreater = findLess( second, first );
    if( strictGreater != null ) {
      return strictGreater.booleanValue() ? InequalityOperator.GREATER_THAN : InequalityOperator.GREATER_THAN_OR_EQUAL;
    }
    return null;
  }

  /**
   * @return the greatest integer the value may have (a strict bound lowered by one, a decimal bound
   *         rounded down), or <code>null</code>
   */
  public BigInteger getLowestUpperBound( UnknownValue value ) {
    Bound bound = findBound( value, true );
    // For example, x < 10 gives 9, x <= 9.5 gives 9, and x < 9.0 as a decimal gives 8.
    return bound == null ? null : bound.toBigInteger( true );
  }

  /**
   * @return the lowest integer the value may have (a strict bound raised by one, a decimal bound
   *         rounded up), or <code>null</code>
   */
  public BigInteger getHighestLowerBound( UnknownValue value ) {
    Bound bound = findBound( value, false );
    return bound == null ? null : bound.toBigInteger( false );
  }

  /**
   * @return the greatest number the value may have, or <code>null</code>; a strict integer bound
   *         is lowered by one
   */
  public Number getLowestUpperBoundNumber( UnknownValue value ) {
    Bound bound = findBound( value, true );
    // Unlike getLowestUpperBound, decimal bounds come back unchanged whether strict or not: x < 10
    // gives 9, but x < 9.5 gives 9.5.
    return bound == null ? null : bound.toNumber( -1 );
  }

  /**
   * @return the lowest number the value may have, or <code>null</code>; a strict integer bound is
   *         raised by one
   */
  public Number getHighestLowerBoundNumber( UnknownValue value ) {
    Bound bound = findBound( value, false );
    return bound == null ? null : bound.toNumber( 1 );
  }

  /**
   * Removes the value and its edges.
   */
  public void removeValue( UnknownValue value ) {
    // Does nothing when the value has no vertex.
    _dag.removeVertex( new UnknownValueVertexValue( value ) );
  }

  /**
   * Moves the relations of the old value to the new value and removes the old value.
   */
  public void replaceValue( ISimulationContext context, Modifications modifications, UnknownValue oldValue,
                            Value newValue ) {
    Vertex<InequalitiesGraphVertexValue> vertex = _dag.getVertex( new UnknownValueVertexValue( oldValue ) );
    if( vertex == null ) {
      return;
    }
    // Edges are copied because removeVertex clears them. Re-adding them against the new value
    // checks each relation again, so this may throw ValuesContradictionException or produce
    // equalities.
    List<InequalityEdge> incoming = new ArrayList<InequalityEdge>();
    for( IEdge<InequalitiesGraphVertexValue> edge : vertex.incoming() ) {
      incoming.add( (InequalityEdge)edge );
    }
    List<InequalityEdge> outgoing = new ArrayList<InequalityEdge>();
    for( IEdge<InequalitiesGraphVertexValue> edge : vertex.outgoing() ) {
      outgoing.add( (InequalityEdge)edge );
    }
    // Removed before re-adding so the old value takes no part in the new proofs.
    _dag.removeVertex( vertex.value() );
    for( InequalityEdge edge : incoming ) {
      addInequality( context, modifications, edge.source().value().getValue(), newValue,
                     getInequalityOperator( edge ) );
    }
    for( InequalityEdge edge : outgoing ) {
      addInequality( context, modifications, newValue, edge.target().value().getValue(),
                     getInequalityOperator( edge ) );
    }
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // super.clone copies fields shallowly; _dag is rebuilt so the clone's edges and strictness
    // change independently. The vertex value objects are shared with this graph.
    InequalitiesGraph clone = (InequalitiesGraph)super.clone();
    clones.put( this, clone );
    clone._dag = new DirectedGraph<InequalitiesGraphVertexValue, InequalityEdge>( _EDGE_FACTORY );
    for( Vertex<InequalitiesGraphVertexValue> vertex : _dag.getVertices() ) {
      // Also keeps vertices that have no edges.
      clone._dag.getOrCreateVertex( vertex.value() );
      // Only outgoing edges are walked, so each edge is added once.
      for( IEdge<InequalitiesGraphVertexValue> edge : vertex.outgoing() ) {
        InequalityEdge cloneEdge = clone._dag.addEdge( edge.source().value(), edge.target().value() );
        cloneEdge._bStrict = ((InequalityEdge)edge).isStrict();
      }
    }
    return clone;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for( Vertex<InequalitiesGraphVertexValue> vertex : _dag.getVertices() ) {
      for( IEdge<InequalitiesGraphVertexValue> edge : vertex.outgoing() ) {
        if( sb.length() > 0 ) {
          sb.append( '\n' );
        }
        sb.append( edge );
      }
    }
    return sb.toString();
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Implementation.

  /**
   * Constant bound found for a value.
   */
  private static final class Bound {
    private final NumericConstant _constant;
    private final boolean _bStrict;

    Bound( NumericConstant constant, boolean bStrict ) {
      _constant = constant;
      _bStrict = bStrict;
    }

    Number toNumber( int iStrictCorrection ) {
      // Only integer bounds are corrected; a strict decimal bound is returned as it is.
      if( _bStrict && _constant instanceof IntegerConstant ) {
        return ((IntegerConstant)_constant).getValue().add( BigInteger.valueOf( iStrictCorrection ) );
      }
      return _constant.getNumber();
    }

    BigInteger toBigInteger( boolean bUpper ) {
      if( _constant instanceof IntegerConstant ) {
        BigInteger value = ((IntegerConstant)_constant).getValue();
        return _bStrict ? value.add( BigInteger.valueOf( bUpper ? -1 : 1 ) ) : value;
      }
      // Rounds the decimal through its string. An upper bound of 9.5 floors to 9. A strict upper
      // bound of 9.0 floors to 9, equals the decimal, and so becomes 8. A strict bound that is not
      // whole is already excluded by rounding.
      java.math.BigDecimal decimal = new java.math.BigDecimal( _constant.getNumber().toString() );
      java.math.BigDecimal rounded = decimal.setScale( 0, bUpper ? java.math.RoundingMode.FLOOR
                                                                 : java.math.RoundingMode.CEILING );
      BigInteger result = rounded.toBigInteger();
      if( _bStrict && rounded.compareTo( decimal ) == 0 ) {
        result = result.add( BigInteger.valueOf( bUpper ? -1 : 1 ) );
      }
      return result;
    }
  }

  private static boolean isVertexValue( Value value ) {
    return value instanceof UnknownValue || value instanceof NumericConstant;
  }

  private static boolean isSame( Value first, Value second ) {
    // Constants are compared by value, not by equals, so constants that compare equal count as the
    // same.
    if( first instanceof NumericConstant && second instanceof NumericConstant ) {
      return ((NumericConstant)first).compareTo( (NumericConstant)second ) == 0;
    }
    return first.equals( second );
  }

  /**
   * @return TRUE when lower &lt; greater (or &lt;= when not strict) follows from the graph, FALSE
   *         when greater &lt;= lower (or &lt;) follows, null otherwise
   */
  private Boolean checkLess( Value lower, Value greater, boolean bStrict ) {
    if( isSame( lower, greater ) ) {
      // "x < x" is false and "x <= x" is true.
      return Boolean.valueOf( !bStrict );
    }
    Boolean less = findLess( lower, greater );
    // A non-strict proof settles only a non-strict question.
    if( less != null && (less.booleanValue() || !bStrict) ) {
      return Boolean.TRUE;
    }
    Boolean greaterOrEqual = findLess( greater, lower );
    // Asked "lower < greater" while "greater <= lower" is proven gives FALSE; asked "lower <=
    // greater" needs "greater < lower" to be proven strictly.
    if( greaterOrEqual != null && (greaterOrEqual.booleanValue() || bStrict) ) {
      return Boolean.FALSE;
    }
    return null;
  }

  /**
   * Looks for a proof of first &lt;= second.
   *
   * @return null when there is no proof, TRUE when first &lt; second, FALSE when first &lt;= second
   */
  private Boolean findLess( Value first, Value second ) {
    // Constants are compared directly; when first is greater this gives null (no proof), not
    // FALSE.
    if( first instanceof NumericConstant && second instanceof NumericConstant ) {
      int cmp = ((NumericConstant)first).compareTo( (NumericConstant)second );
      return cmp < 0 ? Boolean.TRUE : (cmp == 0 ? Boolean.FALSE : null);
    }
    Map<InequalitiesGraphVertexValue, Boolean> reachable = reach( first, true );
    Boolean result = null;
    // A direct path only counts for a non-constant second; a constant second is handled by the
    // constant loop below, which compares by value.
    if( !(second instanceof NumericConstant) ) {
      result = reachable.get( InequalitiesGraphVertexValue.create( second ) );
      // A strict direct path ends the search; a non-strict one is kept while a strict proof
      // through constants is sought.
      if( result != null && result.booleanValue() ) {
        return result;
      }
    }
    // first <= c1 and c1 <= c2 <= second for constants c1, c2
    Map<InequalitiesGraphVertexValue, Boolean> reachingSecond = second instanceof NumericConstant
      ? singleConstant( (NumericConstant)second )
      : reach( second, false );
    // A constant first has no outgoing edges of its own here; it stands for itself, non-strictly.
    if( first instanceof NumericConstant ) {
      reachable = singleConstant( (NumericConstant)first );
    }
    for( Map.Entry<InequalitiesGraphVertexValue, Boolean> upper : reachable.entrySet() ) {
      if( !(upper.getKey().getValue() instanceof NumericConstant) ) {
        continue;
      }
      NumericConstant c1 = (NumericConstant)upper.getKey().getValue();
      for( Map.Entry<InequalitiesGraphVertexValue, Boolean> lower : reachingSecond.entrySet() ) {
        if( !(lower.getKey().getValue() instanceof NumericConstant) ) {
          continue;
        }
        NumericConstant c2 = (NumericConstant)lower.getKey().getValue();
        int cmp = c1.compareTo( c2 );
        // For example, x <= 3 and 5 < y give x < y: 3 is not above 5, and the path to y is strict.
        if( cmp > 0 ) {
          continue;
        }
        // Strict when the constants differ or either path is strict; equal constants with two
        // non-strict paths prove only <=.
        boolean bStrict = cmp < 0 || upper.getValue().booleanValue() || lower.getValue().booleanValue();
        if( bStrict ) {
          return Boolean.TRUE;
        }
        result = Boolean.FALSE;
      }
    }
    return result;
  }

  private static Map<InequalitiesGraphVertexValue, Boolean> singleConstant( NumericConstant constant ) {
    Map<InequalitiesGraphVertexValue, Boolean> result = new LinkedHashMap<InequalitiesGraphVertexValue, Boolean>();
    result.put( new ConstantVertexValue( constant ), Boolean.FALSE );
    return result;
  }

  /**
   * Collects the vertices reachable from the value along (forward) or against (backward) the
   * edges, each with the information whether some path to it is strict. The value itself is not
   * in the result.
   */
  private Map<InequalitiesGraphVertexValue, Boolean> reach( Value value, boolean bForward ) {
    Map<InequalitiesGraphVertexValue, Boolean> result = new LinkedHashMap<InequalitiesGraphVertexValue, Boolean>();
    if( !isVertexValue( value ) ) {
      return result;
    }
    Vertex<InequalitiesGraphVertexValue> start = _dag.getVertex( InequalitiesGraphVertexValue.create( value ) );
    if( start == null ) {
      return result;
    }
    Deque<Vertex<InequalitiesGraphVertexValue>> queue = new ArrayDeque<Vertex<InequalitiesGraphVertexValue>>();
    // Vertices are unique objects within the graph, so identity lookup is enough.
    Map<Vertex<InequalitiesGraphVertexValue>, Boolean> visited = new IdentityHashMap<Vertex<InequalitiesGraphVertexValue>, Boolean>();
    // The start is marked non-strict and dropped from the result at the end. A vertex is queued
    // again only when a strict path follows a non-strict one. Each vertex is therefore queued at
    // most twice, and the walk ends even on cycles.
    visited.put( start, Boolean.FALSE );
    queue.add( start );
    while( !queue.isEmpty() ) {
      Vertex<InequalitiesGraphVertexValue> vertex = queue.poll();
      boolean bStrictSoFar = visited.get( vertex ).booleanValue();
      for( IEdge<InequalitiesGraphVertexValue> edge : bForward ? vertex.outgoing() : vertex.incoming() ) {
        Vertex<InequalitiesGraphVertexValue> next = bForward ? edge.target() : edge.source();
        boolean bStrict = bStrictSoFar || ((InequalityEdge)edge).isStrict();
        Boolean known = visited.get( next );
        if( known == null || (bStrict && !known.booleanValue()) ) {
          visited.put( next, Boolean.valueOf( bStrict ) );
          queue.add( next );
        }
      }
    }
    visited.remove( start );
    for( Map.Entry<Vertex<InequalitiesGraphVertexValue>, Boolean> entry : visited.entrySet() ) {
      result.put( entry.getKey().value(), entry.getValue() );
    }
    return result;
  }

  /**
   * Finds the tightest constant bound of the value: the lowest constant above it (upper) or the
   * highest constant below it.
   */
  private Bound findBound( UnknownValue value, boolean bUpper ) {
    Bound best = null;
    // Upper bounds walk forward (value <= ... <= constant); lower bounds walk backward.
    for( Map.Entry<InequalitiesGraphVertexValue, Boolean> entry : reach( value, bUpper ).entrySet() ) {
      if( !(entry.getKey().getValue() instanceof NumericConstant) ) {
        continue;
      }
      NumericConstant constant = (NumericConstant)entry.getKey().getValue();
      boolean bStrict = entry.getValue().booleanValue();
      if( best == null ) {
        best = new Bound( constant, bStrict );
        continue;
      }
      int cmp = constant.compareTo( best._constant );
      // Among equal constants the strict one wins, since it is the tighter bound.
      if( (bUpper && cmp < 0) || (!bUpper && cmp > 0) || (cmp == 0 && bStrict) ) {
        best = new Bound( constant, bStrict );
      }
    }
    return best;
  }
}
