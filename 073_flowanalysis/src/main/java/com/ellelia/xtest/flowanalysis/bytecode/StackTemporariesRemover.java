/*
 * Works on a block entered with temporaries left on the operand stack. It walks the block's
 * leading chain of definitions, each of which copies a stack temporary into a variable. For each
 * such copy, it searches backwards through the predecessor blocks for every definition of that
 * temporary. If every path supplies one, those definitions are rewritten to assign the real
 * variable directly. The temporary is then dropped from its scope, and the copy is unlinked from
 * the body.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.Definition;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.SimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.USubCfg;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TypeRefinableTemporary;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Remove temporary variables stored on stack before setting them to real value.
 */
public class StackTemporariesRemover extends BasicBlockOptimizer {

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.flowanalysis.bytecode.BasicBlockOptimizer#optimizeBlock(BasicBlockInfo)
   */
  @Override
  protected void optimizeBlock( BasicBlockInfo aBlock )
  {
    TypeRefinableTemporary[] stackSnapshot = aBlock.getStackSnapshot();
    // No stack temporaries at block entry means there is nothing to remove.
    if( stackSnapshot.length == 0 ) {
      return;
    }
    BasicBlockInfo[] predecessors = aBlock.getPredecessors();
    // A predecessor that branches to several blocks also feeds other paths, so rewriting its
    // definitions could change them; the block is skipped.
    for( BasicBlockInfo predecessor : predecessors ) {
      if( predecessor.getSuccessors().length > 1 ) {
        return;
      }
    }
    IRWCfg body = aBlock.getBody();
    for( IControlFlowElement cfe = body.getLeader(); cfe != null; ) {
      // Read before any removal, because removeCfe clears the element's own links.
      IControlFlowElement[] next = cfe.getPossibleNextFlowElements();
      if( cfe instanceof Definition ) {
        Definition definition = (Definition)cfe;
        IExpression definingExpression = definition.getDefiningExpression();
        // The first definition that does not copy a snapshot temporary ends the whole pass;
        // contains matches with equals.
        if( !Arrays.asList( stackSnapshot ).contains( definingExpression ) ) {
          return;
        }
        TypeRefinableTemporary temporary =
          (TypeRefinableTemporary)definingExpression;

        // Scope removal and deletion of the copy happen only after all predecessor definitions
        // were found and rewritten. The scope is cast to ChangeableLocalScope.
        if( definition.getDefinedVariable() != null &&
          replaceTemporaryDefinitions( aBlock,
            temporary,
            definition.getDefinedVariable() ) ) {
          ((ChangeableLocalScope)temporary.getScope()).removeVariable( temporary );
          removeCfe( body, definition );
        }
      }
      // The walk stops at an element with zero or several possible successors.
      cfe = (next.length == 1) ? next[0] : null;
    }
  }

  /**
   * Collects every definition before rewriting any, so a failed search leaves the graph untouched.
   */
  private boolean replaceTemporaryDefinitions( BasicBlockInfo aCurrentBlock,
                                               TypeRefinableTemporary aTemporary,
                                               ILValue aDefinedValue )
  {
    Map<Definition, BasicBlockInfo> definitionsMap =
      new HashMap<Definition, BasicBlockInfo>();
    if( !findTemporaryDefinitionsInPredecessors( aCurrentBlock,
      aTemporary,
      definitionsMap ) ) {
      return false;
    }
    for( Map.Entry<Definition, BasicBlockInfo> entry : definitionsMap.entrySet() ) {
      replaceDefinedVariable( entry.getValue(), entry.getKey(), aDefinedValue );
    }
    return true;
  }

  /**
   * Builds a copy of the old definition with the same source location, expression and changeable
   * block, but the new target and both boolean flags false, and swaps it into the block body.
   */
  private void replaceDefinedVariable( BasicBlockInfo aBlock,
                                       Definition oldDefinition,
                                       ILValue definedVariable )
  {
    Definition newDefinition =
      new Definition( oldDefinition.getSourceLocation(),
        definedVariable,
        oldDefinition.getDefiningExpression(),
        false,
        false,
        oldDefinition.getChangeableBlock() );
    USubCfg.replaceGraphElement( aBlock.getBody(),
      oldDefinition,
      newDefinition );
  }

  /**
   * A definition found in this block ends the search along this path. Otherwise the search
   * continues into this block's predecessors.
   */
  private boolean findTemporaryDefinitions( BasicBlockInfo aBlock,
                                            TypeRefinableTemporary aTemporary,
                                            Map<Definition, BasicBlockInfo> aDefinitionsMap )
  {
    Definition definition = USubCfg.findDefinition( aBlock.getBody(), aTemporary );
    if( definition != null ) {
      aDefinitionsMap.put( definition, aBlock );
      return true;
    } else {
      return findTemporaryDefinitionsInPredecessors( aBlock,
        aTemporary,
        aDefinitionsMap );
    }
  }

  /**
   * Fails at a block with no predecessors, or when any predecessor has other than one successor.
   * Example: if B has predecessors P1, which defines t, and P2, whose predecessor Q defines t, the
   * map becomes {def in P1 to P1, def in Q to Q}.
   */
  private boolean findTemporaryDefinitionsInPredecessors( BasicBlockInfo aBlock,
                                                          TypeRefinableTemporary aTemporary,
                                                          Map<Definition, BasicBlockInfo> aDefinitionsMap )
  {
    BasicBlockInfo[] predecessors = aBlock.getPredecessors();
    if( predecessors.length == 0 ) {
      return false;
    }
    for( BasicBlockInfo predecessor : predecessors ) {
      if( predecessor.getSuccessors().length != 1 ) {
        return false;
      }
    }

    for( BasicBlockInfo predecessor : predecessors ) {
      if( !findTemporaryDefinitions( predecessor, aTemporary, aDefinitionsMap ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Links each previous element to the candidate's next and moves the leader if needed. If the
   * candidate was a terminal, its previous elements become terminals instead. Previous elements
   * are cast to SimpleFlowElement.
   */
  private void removeCfe( IRWCfg aBody, SimpleFlowElement aCandidateToRemove )
  {
    ControlFlowElement next = (ControlFlowElement)aCandidateToRemove.getNextFlowElement();
    IControlFlowElement[] prev = aCandidateToRemove.getPreviousFlowElements();

    if( next != null ) {
      next.removePreviousElement( aCandidateToRemove );
    }

    for( int i = 0; i < prev.length; i++ ) {
      SimpleFlowElement p = (SimpleFlowElement)prev[i];
      p.setNextFlowElement( next );
    }

    if( aCandidateToRemove.equals( aBody.getLeader() ) ) {
      aBody.setLeader( next );
    }

    Collection<IPossibleTerminal> terminals = aBody.getTerminalsCollection();
    if( terminals.remove( aCandidateToRemove ) ) {
      for( int i = 0; i < prev.length; i++ ) {
        SimpleFlowElement p = (SimpleFlowElement)prev[i];
        ((Collection)terminals).add( p );
      }
    }
    // Detaches the removed element so that it keeps no links into the body.
    aCandidateToRemove.setPreviousFlowElements( IControlFlowElement.EMPTY );
    aCandidateToRemove.setNextFlowElement( null );
  }

}
