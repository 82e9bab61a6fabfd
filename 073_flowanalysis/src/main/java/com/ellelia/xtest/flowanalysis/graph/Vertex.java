package com.ellelia.xtest.flowanalysis.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Vertex of a {@link DirectedGraph}: a value with its incoming and outgoing edges.
 *
 * @param <V> type of the value
 */
public final class Vertex<V> {

  private final V _value;
  /**
   * Edges are keyed by the vertex at their other end, so two vertices have at most one edge in
   * each direction. Adding a second edge replaces the first. LinkedHashMap keeps the edges in
   * insertion order.
   */
  private final Map<Vertex<V>, IEdge<V>> _incoming = new LinkedHashMap<Vertex<V>, IEdge<V>>();
  private final Map<Vertex<V>, IEdge<V>> _outgoing = new LinkedHashMap<Vertex<V>, IEdge<V>>();

  Vertex( V value ) {
    _value = value;
  }

  public V value() {
    return _value;
  }

  /**
   * @return unmodifiable view of the edges ending in this vertex
   */
  public Collection<IEdge<V>> incoming() {
    return Collections.unmodifiableCollection( _incoming.values() );
  }

  /**
   * @return unmodifiable view of the edges starting in this vertex
   */
  public Collection<IEdge<V>> outgoing() {
    return Collections.unmodifiableCollection( _outgoing.values() );
  }

  /**
   * @return the edge from this vertex to the given one or <code>null</code>
   */
  public IEdge<V> getEdgeTo( Vertex<V> target ) {
    return _outgoing.get( target );
  }

  /**
   * Only half of an edge is recorded here; the target's incoming map is updated separately, by
   * addIncoming.
   */
  void addOutgoing( IEdge<V> edge ) {
    _outgoing.put( edge.target(), edge );
  }

  void addIncoming( IEdge<V> edge ) {
    _incoming.put( edge.source(), edge );
  }

  IEdge<V> removeOutgoing( Vertex<V> target ) {
    return _outgoing.remove( target );
  }

  IEdge<V> removeIncoming( Vertex<V> source ) {
    return _incoming.remove( source );
  }

  @Override
  public String toString() {
    return String.valueOf( _value );
  }
}
