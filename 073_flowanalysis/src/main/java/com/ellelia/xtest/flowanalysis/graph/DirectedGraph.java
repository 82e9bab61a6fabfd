package com.ellelia.xtest.flowanalysis.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Directed graph whose vertices are identified by their values (equals and hashCode of the value).
 *
 * @param <V> type of the vertex values
 * @param <E> type of the edges
 */
public class DirectedGraph<V, E extends IEdge<V>> {

  /**
   * Creates an edge between two vertices.
   */
  public interface IEdgeFactory<V, E extends IEdge<V>> {
    E createEdge( Vertex<V> source, Vertex<V> target );
  }

  /**
   * Insertion ordered, so getVertices and whatever walks it, such as cloning and printing, see
   * vertices in the order they were first added.
   */
  private final Map<V, Vertex<V>> _vertices = new LinkedHashMap<V, Vertex<V>>();
  private final IEdgeFactory<V, E> _edgeFactory;

  public DirectedGraph( IEdgeFactory<V, E> edgeFactory ) {
    _edgeFactory = edgeFactory;
  }

  /**
   * @return vertex holding the value or <code>null</code> when the value is not in the graph
   */
  public Vertex<V> getVertex( V value ) {
    return _vertices.get( value );
  }

  public Vertex<V> getOrCreateVertex( V value ) {
    Vertex<V> vertex = _vertices.get( value );
    if( vertex == null ) {
      vertex = new Vertex<V>( value );
      _vertices.put( value, vertex );
    }
    return vertex;
  }

  public Collection<Vertex<V>> getVertices() {
    return Collections.unmodifiableCollection( _vertices.values() );
  }

  public boolean isEmpty() {
    return _vertices.isEmpty();
  }

  /**
   * Adds the edge between the values, creating the vertices when needed. An existing edge between
   * the same vertices is returned unchanged.
   */
  @SuppressWarnings( "unchecked" )
  public E addEdge( V source, V target ) {
    Vertex<V> sourceVertex = getOrCreateVertex( source );
    Vertex<V> targetVertex = getOrCreateVertex( target );
    // At most one edge per ordered pair of vertices. The factory is not called for a duplicate, so
    // state such as strictness must be merged by the caller.
    IEdge<V> existing = sourceVertex.getEdgeTo( targetVertex );
    if( existing != null ) {
      return (E)existing;
    }
    E edge = _edgeFactory.createEdge( sourceVertex, targetVertex );
    sourceVertex.addOutgoing( edge );
    targetVertex.addIncoming( edge );
    return edge;
  }

  public void removeEdge( IEdge<V> edge ) {
    // Edges are removed by their endpoint vertex, which relies on there being at most one edge per
    // direction between two vertices.
    edge.source().removeOutgoing( edge.target() );
    edge.target().removeIncoming( edge.source() );
  }

  /**
   * Removes the vertex of the value with all its edges.
   *
   * @return the removed vertex or <code>null</code>
   */
  public Vertex<V> removeVertex( V value ) {
    Vertex<V> vertex = _vertices.remove( value );
    if( vertex != null ) {
      // Iterates over copies because removeEdge changes the edge lists being walked. The vertex
      // leaves the map first; its neighbours stay in the graph.
      for( IEdge<V> edge : new ArrayList<IEdge<V>>( vertex.incoming() ) ) {
        removeEdge( edge );
      }
      for( IEdge<V> edge : new ArrayList<IEdge<V>>( vertex.outgoing() ) ) {
        removeEdge( edge );
      }
    }
    return vertex;
  }
}
