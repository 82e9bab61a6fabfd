package com.ellelia.xtest.flowanalysis.rules.util;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Walks the graph backwards from an element and hands every definition met to a visitor, nearest
 * first (breadth first); each element is visited once.
 */
public final class UPreviousDefinitionsTraverser {

  private UPreviousDefinitionsTraverser() {}

  /**
   * The start element is never handed to the visitor, even when it is a definition, because only
   * its predecessors are queued.
   */
  public static void processPreviousDefinitions( IControlFlowElement start, IDefinitionVisitor visitor ) {
    // An identity map keeps elements that are equal but distinct apart. Elements are marked when
    // queued, so none is queued twice and cycles in the graph end.
    Map<IControlFlowElement, Boolean> visited = new IdentityHashMap<IControlFlowElement, Boolean>();
    Deque<IControlFlowElement> queue = new ArrayDeque<IControlFlowElement>();
    visited.put( start, Boolean.TRUE );
    addPrevious( start, visited, queue );
    while( !queue.isEmpty() ) {
      IControlFlowElement element = queue.poll();
      if( element instanceof IDefinition ) {
        visitor.visit( (IDefinition)element );
      }
      addPrevious( element, visited, queue );
    }
  }

  private static void addPrevious( IControlFlowElement element, Map<IControlFlowElement, Boolean> visited,
                                   Deque<IControlFlowElement> queue ) {
    IControlFlowElement[] aPrevious = element.getPreviousFlowElements();
    if( aPrevious == null ) {
      return;
    }
    for( IControlFlowElement previous : aPrevious ) {
      // put returns null only for an element not seen before.
      if( previous != null && visited.put( previous, Boolean.TRUE ) == null ) {
        queue.add( previous );
      }
    }
  }
}
