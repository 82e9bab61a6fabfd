package com.ellelia.xtest.flowanalysis.graph;

/**
 * Directed edge of a {@link DirectedGraph}.
 *
 * @param <V> type of the values held by the vertices
 */
public interface IEdge<V> {

  /**
   * DirectedGraph keeps at most one edge for each source and target pair.
   */
  Vertex<V> source();

  Vertex<V> target();
}
