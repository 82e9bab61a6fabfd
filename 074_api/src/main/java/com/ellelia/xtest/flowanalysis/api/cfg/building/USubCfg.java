/*
 * Static in-place rewrites of a mutable control flow graph (IRWCfg), used to tidy a built
 * sub-graph. Each rewrite deletes or swaps elements through removeCfe or replaceGraphElement.
 * These relink predecessors and successors and keep the leader and terminal sets right, both in
 * the graph and in every enclosing exception block. On top of them sit small pattern rewrites and
 * a repeated pass that folds a temporary's definition into its single use. Sorting helpers reorder
 * successors, predecessors and terminals by shortest-path distance. None of the methods keeps
 * state between calls except the temporaries remover, which lives for one processCFG call.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.api.cfg.BackwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.api.cfg.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.ForwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfeIterationDirection;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeEnd;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.SequentialFlowGraphIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.UExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BinaryOperator;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IntegerConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.OperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.PointerDeref;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.SimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UOperator;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnaryOperator;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.CfgShortestWeightPathFinder;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Collection of utils transforming sub control flow graphs.
 */
public final class USubCfg {

  private USubCfg() {
    // prevents from instantiation
  }

  /**
   * Calculates (using {@link TemporaryVariable} scope) all dependencies between {@link IControlFlowElement} elements and
   * temporary variables. Next, it substitutes unnecessary temporary variables, their definitions and related
   * destructors.
   * 
   * @param subCfg
   *          the graph
   */
  public static void removeRedundantTemporaryVariables( IRWCfg subCfg ) {
    // The meter is stopped in the finally block so the timing is closed even when the removal
    // throws.
    _REMOVE_REDUNDANT_TMP_VARS.start();
    try {
      UnnecessaryTemporariesRemover.processCFG( subCfg );
    }
    finally {
      _REMOVE_REDUNDANT_TMP_VARS.stop();
    }
  }

  /**
   * Cuts a constant-defining element out of the path: the constant picks the then or else branch
   * of statement, and every predecessor of the definition is pointed straight at that branch. The
   * casts require the defining expression to be a PrimitiveConstant and every predecessor to be an
   * IfStatement. When a predecessor's then branch is the definition, only that branch is changed,
   * even if its else branch is the definition too.
   */
  private static void redirect( ISingleDefinition definition, IfStatement statement ) {
    boolean bTrue = ((PrimitiveConstant)definition.getDefiningExpression()).isTrue();
    ControlFlowElement redirectTo = (ControlFlowElement)(bTrue ? statement.getThenFlowElement() : statement.getElseFlowElement());
    for( IControlFlowElement prev : definition.getPreviousFlowElements() ) {
      IfStatement ifStatement = (IfStatement)prev;
      if( definition.equals( ifStatement.getThenFlowElement() ) ) {
        ifStatement.setThenFlowElement( redirectTo );
      }
      else {
        ifStatement.setElseFlowElement( redirectTo );
      }
    }
  }

  /**
   * Matches an if statement with exactly two predecessors that each set the tested temporary and
   * are reached only from if statements. Each outer if is sent directly to the branch that its
   * constant would select, and then both definitions and the inner if are deleted.
   */
  public static void simplifyIfStatements( IRWCfg graph ) {
    for( IControlFlowElement cfe : graph ) {
      // Only the two-predecessor shape is handled; any other count leaves the element untouched.
      if( cfe instanceof IfStatement && cfe.getPreviousFlowElements().length == 2 ) {
        IfStatement ifStatement = (IfStatement)cfe;
        boolean bOk = true;
        for( IControlFlowElement prev : cfe.getPreviousFlowElements() ) {
          // Each predecessor must be a single definition flagged IF_CONTROL; otherwise the loop
          // stops at once.
          if( !(prev instanceof ISingleDefinition) || !UCfeFlags.testFlag( prev, UCfeFlags.IF_CONTROL ) ) {
            bOk = false;
            break;
          }
          // Both definitions must write the very variable the if tests, or redirecting on their
          // constant would change behaviour.
          if( !ifStatement.getControlValue().equals( ((ISingleDefinition)prev).getDefinedVariable() ) ) {
            bOk = false;
          }
          if( !(ifStatement.getControlValue() instanceof TemporaryVariable) ) {
            bOk = false;
          }
          // redirect casts every predecessor of the definitions to IfStatement, so any other kind
          // of element there rejects the pattern.
          for( IControlFlowElement prev2 : prev.getPreviousFlowElements() ) {
            if( !(prev2 instanceof IfStatement) ) {
              bOk = false;
            }
          }
        }
        // Even with the shape matched, the rewrite also needs at least one branch of the inner if
        // to carry IF_CONTROL.
        if( bOk
          && (UCfeFlags.testFlag( ifStatement.getThenFlowElement(), UCfeFlags.IF_CONTROL ) || UCfeFlags.testFlag( ifStatement.getElseFlowElement(),
              UCfeFlags.IF_CONTROL )) ) {
          // Both redirects run before any removal, while the previous-element array still lists
          // the two definitions.
          redirect( (ISingleDefinition)cfe.getPreviousFlowElements()[0], ifStatement );
          redirect( (ISingleDefinition)cfe.getPreviousFlowElements()[1], ifStatement );
          try {
            // Index 1 is removed before index 0 so that, if removal shrinks this array, index 0
            // still names the remaining definition.
            removeCfe( graph, (ControlFlowElement)cfe.getPreviousFlowElements()[1] );
            removeCfe( graph, (ControlFlowElement)cfe.getPreviousFlowElements()[0] );
            removeCfe( graph, (ControlFlowElement)cfe );
          }
          catch( CfeRemovalException e ) {
            // A failed removal is only logged, and the loop goes on with the next element.
            Logger.INSTANCE.warn( e.getMessage() );
          }
        }
      }
    }
  }

  /**
   * Folds a chain t1 = (A) x; t2 = t1 op c; y = (B) t2 into y = x op c. The folding requires op to
   * be +, -, * or /, c to be an integer constant, t1 and t2 to be temporaries, y to be a
   * non-temporary, and x to have the same type as y. For example, with short x and y, t1 = (int)
   * x; t2 = t1 + 1; y = (short) t2 becomes y = x + 1.
   */
  public static void simplifyCasts( IRWCfg graph ) {
    for( IControlFlowElement cfe : graph ) {
      // The first element must have exactly one successor, so the three elements form one straight
      // chain.
      if( cfe instanceof ISingleDefinition && cfe.getPossibleNextFlowElements().length == 1 ) {
        IControlFlowElement next = cfe.getPossibleNextFlowElements()[0];
        // The middle element must have one predecessor and one successor, so no other path enters
        // or leaves the chain there.
        if( next instanceof ISingleDefinition && next.getPossibleNextFlowElements().length == 1
          && next.getPreviousFlowElements().length == 1 ) {
          IControlFlowElement nextNext = next.getPossibleNextFlowElements()[0];

          // The last element must also have a single predecessor; otherwise another path would
          // still reach the old cast.
          if( nextNext instanceof ISingleDefinition && nextNext.getPreviousFlowElements().length == 1 ) {
            ISingleDefinition elem1 = (ISingleDefinition)cfe;
            ISingleDefinition elem2 = (ISingleDefinition)next;
            ISingleDefinition elem3 = (ISingleDefinition)nextNext;

            if( elem1.getDefiningExpression() instanceof CastOperatorExpression
              && elem2.getDefiningExpression() instanceof BinaryOperatorExpression
              && elem3.getDefiningExpression() instanceof CastOperatorExpression
              && (elem1.getDefinedVariable() instanceof TemporaryVariable)
              && (elem2.getDefinedVariable() instanceof TemporaryVariable)
              && !(elem3.getDefinedVariable() instanceof TemporaryVariable) ) {
              CastOperatorExpression cast1 = (CastOperatorExpression)elem1.getDefiningExpression();
              BinaryOperatorExpression binary2 = (BinaryOperatorExpression)elem2.getDefiningExpression();
              CastOperatorExpression cast3 = (CastOperatorExpression)elem3.getDefiningExpression();

              BinaryOperator oper = binary2.getBinaryOperator();
              // Only the add/subtract and multiply/divide operator groups are folded.
              if( UOperator.isAnyOf( oper, UOperator.PLUS_MINUS | UOperator.TIMES_DIVIDE ) ) {
                // The source of the first cast must have the same type as y, and the last cast
                // must read exactly t2.
                if( cast1.getValues()[0] instanceof ITyped
                  && ((Object)((ITyped)cast1.getValues()[0]).getType()).equals( elem3.getDefinedVariable().getType() )
                  && cast3.getValues()[0].equals( elem2.getDefinedVariable() ) ) {
                  BinaryOperatorExpression newExpr = null;
                  ISimpleExpression[] aValues = binary2.getValues();
                  // The operand order of the binary expression is kept, so t1 - 3 becomes x - 3
                  // and 3 - t1 becomes 3 - x, which matters for subtraction and division.
                  if( aValues[0].equals( elem1.getDefinedVariable() ) && (aValues[1] instanceof IntegerConstant) ) {
                    newExpr = new BinaryOperatorExpression( oper, new ISimpleExpression[] { cast1.getValues()[0], aValues[1] } );
                  }
                  else if( aValues[1].equals( elem1.getDefinedVariable() ) && (aValues[0] instanceof IntegerConstant) ) {
                    newExpr = new BinaryOperatorExpression( oper, new ISimpleExpression[] { aValues[0], cast1.getValues()[0] } );
                  }
                  if( newExpr != null ) {
                    // swap definitions for case in which we remove (to keep in later source locations)
                    Definition newElement = new Definition( elem3.getSourceLocation(), elem3.getDefinedVariable(), newExpr, UCfeFlags.testFlag( elem3,
                      UCfeFlags.DECLARATION ), false, ((ControlFlowElement)elem3).getChangeableBlock() );
                    // The new definition takes the middle element's place and links, so the chain
                    // becomes first, new, last before the outer two are deleted.
                    replaceGraphElement( graph, (ControlFlowElement)elem2, newElement );
                    // The middle element's flags are merged in, except DECLARATION, which comes
                    // only from the last element's definition.
                    newElement.setFlags( newElement.getFlags() | (elem2.getFlags() & ~UCfeFlags.DECLARATION) );
                    try {
                      // Removing the first and last elements relinks their neighbours around the
                      // new definition.
                      removeCfe( graph, (ControlFlowElement)elem1 );
                      removeCfe( graph, (ControlFlowElement)elem3 );
                    }
                    catch( CfeRemovalException e ) {
                      Logger.INSTANCE.warn( e.getMessage() );
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Walks forward breadth-first from element, stopping at switch case entries, and collects
   * everything on the way. It returns null when no case entry is met, when case entries of two
   * different switches are met, or when any collected element can be reached from the switch
   * itself.
   */
  private static Set<IControlFlowElement> getElementsBeforeSwitchCases( IRWCfg graph, IControlFlowElement element ) {
    Set<IControlFlowElement> visited = new LinkedHashSet<IControlFlowElement>();

    visited.add( element );
    Queue<IControlFlowElement> queue = new LinkedList<IControlFlowElement>();
    queue.add( element );

    // ret records whether any edge led into a case clause; without one, nothing is returned.
    boolean ret = false;
    ISwitchStatement switchStatement = null;

    // visited doubles as the result, and its insertion order is the order of discovery.
    while (!queue.isEmpty()) {
      IControlFlowElement act = queue.remove();

      for( IControlFlowElement next : act.getPossibleNextFlowElements() ) {
        boolean isSwitchCase = false;

        // check element before clause
        for( IControlFlowElement prev : next.getPreviousFlowElements() ) {
          // A successor counts as a case entry when one of its predecessors is a switch that is
          // not part of the walk; the switch is remembered for the reachability check below.
          if( prev instanceof ISwitchStatement && !visited.contains( prev ) ) {
            isSwitchCase = true;
            if( switchStatement != null && !switchStatement.equals( prev ) ) {
              // Element before two switch statements, not optimizable for now
              return null;
            }
            switchStatement = (ISwitchStatement)prev;
          }
        }

        // Case entries are neither collected nor expanded, so they and everything after them
        // survive the removal.
        if( !isSwitchCase && visited.add( next ) ) {
          queue.add( next );
        }

        ret |= isSwitchCase;
      }
    }

    // Without any case entry the walk proves nothing, so null is returned.
    if( !ret ) {
      return null;
    }

    // Removing and re-adding the start element moves it to the end of the LinkedHashSet, so the
    // caller deletes it last.
    visited.remove( element );
    visited.add( element );
    // Give up if any of the found elements is reachable from the switch
    Set<IControlFlowElement> reachable = new HashSet<IControlFlowElement>();
    // reachable is filled by a breadth-first walk starting at the switch statement.
    UCfg.buildBreadthFirstSearchTree( switchStatement, reachable );
    // The elements are returned only if none of them can also be reached from the switch;
    // otherwise deleting them could cut a live path.
    if( Collections.disjoint( visited, reachable ) ) {
      return visited;
    }
    return null;
  }

  /**
   * Removes elements without previous elements which lead only to switch cases because they will never be executed
   * 
   * @param graph
   *          the graph
   */
  public static void removeElementsBeforeSwitchCases( IRWCfg graph ) {
    // Candidates are elements with no predecessor that are neither the graph leader nor a scope
    // end.
    for( IControlFlowElement cfe : graph ) {
      // Scope ends are left out here; removeEmptyScopeBlocks handles them.
      if( cfe.getPreviousFlowElements().length == 0 && !cfe.equals( graph.getLeader() ) && !(cfe instanceof IScopeEnd) ) {
        Set<IControlFlowElement> visited = getElementsBeforeSwitchCases( graph, cfe );
        if( visited != null ) {
          for( IControlFlowElement element : visited ) {
            try {
              // Each collected element is removed on its own, and a failure is logged without
              // stopping the rest.
              removeCfe( graph, (ControlFlowElement)element );
            }
            catch( CfeRemovalException e ) {
              Logger.INSTANCE.warn( e );
            }
          }
        }
      }
    }
  }

  /**
   * Removes each scope end whose scope has no members, together with the try/finally blocks that
   * enclose it.
   */
  public static void removeEmptyScopeBlocks( final IRWCfg subCfg ) {
    FlowGraphIterator iterator = SequentialFlowGraphIterator.forwardIterator( subCfg );

    while( iterator.hasNext() ) {
      Object cfgElement = iterator.next();

      if( cfgElement instanceof ScopeEnd ) {
        final ScopeEnd endElement = (ScopeEnd)cfgElement;
        // Scopes that still hold variables are kept.
        if( endElement.getScope().getMembers().length != 0 ) {
          continue;
        }
        // An empty scope end must be the only element in its block. Otherwise the block could not
        // be dropped without taking other elements with it, so the method throws instead.
        if( !UExceptionBlock.isTheOnlyElementInBlock( endElement ) ) {
          throw new IllegalStateException( "Some previous or next for the ScopeEnd element is in the same block with it." );
        }
        // The boolean result is ignored, so a scope end that cannot be removed is left in place.
        removeScopeEnd( subCfg, endElement );
      }
    }
  }

  /**
   * Deletes a scope end and unregisters its scope and its try/finally exception blocks. It returns
   * false, leaving everything unchanged, when the scope end is not in a finally block, when the
   * matching try block cannot be found, or when the element cannot be removed.
   */
  public static boolean removeScopeEnd( IRWCfg subCfg, ScopeEnd scopeEnd ) {
    ChangeableBlock finallyBlockToDelete = scopeEnd.getChangeableBlock();
    IExceptionBlock exceptionBlock = finallyBlockToDelete.getExceptionBlock();
    // Only a scope end inside a finally block has a try/finally pair to dismantle.
    if( !(exceptionBlock instanceof FinallyBlock) ) {
      return false;
    }

    FinallyBlock finallyBlock = (FinallyBlock)exceptionBlock;
    TryBlock tryBlock = (TryBlock)finallyBlock.getTryBlock();

    // The search starts at the try block's leader and climbs through the containing blocks until
    // it finds the one whose exception block is this try block.
    ChangeableBlock scopeBlockToDelete = tryBlock.getLeader().getChangeableBlock();
    // Running off the top (null) means the try block's changeable block is not an ancestor of its
    // own leader's block.
    while( (scopeBlockToDelete != null) && (scopeBlockToDelete.getExceptionBlock() != tryBlock) ) {
      scopeBlockToDelete = scopeBlockToDelete.getContainingBlock();
    }
    if( scopeBlockToDelete == null ) {
      return false;
    }

    // The element is removed before the scope and blocks are touched, so a failed removal leaves
    // them intact.
    try {
      removeCfe( subCfg, scopeEnd );
    }
    catch( CfeRemovalException e ) {
      Logger.INSTANCE.warn( e );
      return false;
    }

    // The cast requires the scope end's scope to be a ChangeableLocalScope.
    ChangeableLocalScope scope = (ChangeableLocalScope)scopeEnd.getScope();
    scope.setUnused();

    // Both the try-side block and the finally-side block drop the exception block, so neither side
    // is still registered with it.
    scopeBlockToDelete.removeExceptionBlock();
    finallyBlockToDelete.removeExceptionBlock();

    return true;
  }

  /**
   * Points each jump-in flow at its recorded jump target; a jump-in flow with no target keeps its
   * current successor.
   */
  public static void updateJumpInFlows( IRWCfg graph ) {
    for( IControlFlowElement cfe : graph ) {
      if( !(cfe instanceof JumpInFlow) ) {
        continue;
      }
      JumpInFlow jumpInFlow = (JumpInFlow)cfe;
      if( jumpInFlow.getJumpElement() != null ) {
        jumpInFlow.setNextFlowElement( jumpInFlow.getJumpElement() );
      }
    }
  }

  /**
   * Deletes NoOp elements except those that hold structure or a distinct source line. A NoOp is
   * kept when it leads or ends a block, when it sits between different source lines, when it keeps
   * the two branches of a plain if apart, or when it marks a switch default, case or exit.
   */
  public static void removeNoOps( IRWCfg graph ) {
    for( IControlFlowElement cfe : graph ) {
      if( !(cfe instanceof NoOp) ) {
        continue;
      }

      // don't remove elements which are leader or terminal of one of its containing block.
      if( UExceptionBlock.isBlockLeaderOrTerminal( cfe ) ) {
        continue;
      }

      final NoOp noOp = (NoOp)cfe;

      IControlFlowElement nextFlowElement = noOp.getNextFlowElement();
      // hasImportantSourceRange keeps a NoOp whose location differs from neighbours in both
      // directions, so a line still has an element to stop on.
      if( hasImportantSourceRange( noOp ) ) {
        continue;
      }

      final IControlFlowElement[] aPreviousCfes = cfe.getPreviousFlowElements();
      boolean isSimpleIfStatement = false;
      IControlFlowElement previousElement = null;
      // Only the first if-statement predecessor is examined, and an if flagged LOOP_CONDITION does
      // not count as simple.
      for( int i = 0; i < aPreviousCfes.length; i++ ) {
        previousElement = aPreviousCfes[i];
        if( (previousElement instanceof IfStatement) ) {
          isSimpleIfStatement = !UCfeFlags.testFlag( previousElement, UCfeFlags.LOOP_CONDITION );
          break;
        }
      }
      // If previousElement is not an if statement, isSimpleIfStatement stays false and this check
      // is skipped.
      if( previousElement != null && isSimpleIfStatement ) {
        IControlFlowElement thenElem = ((IfStatement)previousElement).getThenFlowElement();
        IControlFlowElement elseElem = ((IfStatement)previousElement).getElseFlowElement();
        IControlFlowElement[] nextElems = cfe.getPossibleNextFlowElements();
        // A NoOp with no successor, or one on one branch that leads straight to the other branch,
        // is kept. Removing it would merge the then and else targets into a single edge.
        if( nextElems.length == 0 || (cfe.equals( thenElem ) && nextElems[0].equals( elseElem )) ||
            (cfe.equals( elseElem ) && nextElems[0].equals( thenElem )) ) {
          continue;
        }
      }
      // The same search is repeated for a switch statement among the predecessors.
      SwitchStatement switchStatement = null;
      for( int i = 0; i < aPreviousCfes.length; i++ ) {
        if( aPreviousCfes[i] instanceof SwitchStatement ) {
          switchStatement = (SwitchStatement)aPreviousCfes[i];
          break;
        }
      }
      // Under a switch, the NoOp is kept if it leads to the default target, to an element outside
      // the INSIDE_SWITCH_FLAGS region, or to a case clause leader.
      if( switchStatement != null
        && (nextFlowElement == switchStatement.getDefaultFlowElement() || !UCfeFlags.testFlag( nextFlowElement, UCfeFlags.INSIDE_SWITCH_FLAGS )
          || UControlFlowElement.isCaseClauseLeader( switchStatement, nextFlowElement )) ) {
        continue;
      }
      // A NoOp that cannot be unlinked stays in the graph; this is logged only at debug level.
      try {
        removeCfe( graph, (ControlFlowElement)cfe );
      }
      catch( CfeRemovalException e ) {
        // NoOp can't be removed
        Logger.INSTANCE.debug( "NoOp can't be removed" );
      }
    }
  }

  /**
   * Clears INSIDE_SWITCH_FLAGS on every element; removeNoOps reads that flag, so running this
   * first changes which NoOps it keeps.
   */
  public static void removeTemporaryFlags( IRWCfg graph ) {
    for( IControlFlowElement cfe : graph ) {
      if( UCfeFlags.testFlag( cfe, UCfeFlags.INSIDE_SWITCH_FLAGS ) ) {
        UCfeFlags.setFlag( (ControlFlowElement)cfe, UCfeFlags.INSIDE_SWITCH_FLAGS, false );
      }
    }
  }

  /**
   * Unlinks cfe and joins its predecessors to its successors, updating leader and terminals in the
   * graph and in every enclosing block. For example, A -> cfe -> B becomes A -> B, and B's
   * predecessor entry cfe is replaced by A. The method returns silently when
   * addTerminalReplacements refuses. It throws CfeRemovalException when the leader has several
   * successors, or when an element with no successor has a predecessor that is not a
   * SimpleFlowElement.
   */
  public static void removeCfe( IRWCfg graph, ControlFlowElement cfe ) throws CfeRemovalException {
    // Predecessors must first take over cfe's terminal role in its blocks; if they cannot, the
    // element is left in place.
    if( !addTerminalReplacements( cfe ) ) {
      return;
    }

    // The successor and predecessor arrays are read before any relinking changes them.
    final IControlFlowElement[] aNextCfes = cfe.getPossibleNextFlowElements();

    // A leader with several successors has no single element to hand the leader role to.
    if( (cfe == graph.getLeader()) && (aNextCfes.length > 1) ) {
      throw new CfeRemovalException( "Can't remove leader '" + cfe + "' because it has several next elements." );
    }

    final IControlFlowElement[] aPreviousCfes = cfe.getPreviousFlowElements();

    // With no successor, cfe is an end point, and each predecessor's successor must be set to
    // null.
    if( aNextCfes.length == 0 ) {
      for( int i = 0; i < aPreviousCfes.length; i++ ) {
        final IControlFlowElement previousCfe = aPreviousCfes[i];
        if( !(previousCfe instanceof SimpleFlowElement) ) {
          throw new CfeRemovalException( "Can't remove element '" + cfe + "' because previous element '"
            + previousCfe + "' is not simple one." );
        }
      }

      // Clearing happens only after every predecessor has passed the check, so a refused removal
      // leaves no link changed.
      for( int i = 0; i < aPreviousCfes.length; i++ ) {
        ((SimpleFlowElement)aPreviousCfes[i]).setNextFlowElement( null );
      }

      // The predecessors that can be terminals now end the graph in cfe's place.
      removeFromTerminals( graph, cfe, aPreviousCfes );
    }
    else {
      // An element with no predecessor has nothing to splice, so each successor just forgets cfe.
      final boolean noPreviousElements = aPreviousCfes.length == 0;

      for( int j = 0; j < aNextCfes.length; j++ ) {
        final ControlFlowElement nextCfe = (ControlFlowElement)aNextCfes[j];

        if( noPreviousElements ) {
          nextCfe.removePreviousElement( cfe );
        }

        // Each predecessor's edge to cfe is redirected to this successor, and the successor's
        // back-edge to cfe is redirected to that predecessor.
        for( int i = 0; i < aPreviousCfes.length; i++ ) {
          removeCfe( (ControlFlowElement)aPreviousCfes[i], cfe, nextCfe );
        }
      }
    }

    // If cfe led the graph, its single successor, or nothing when it has none, becomes the new
    // leader.
    removeLeader( graph, cfe, aNextCfes );

    // Every enclosing exception block also gets its leader fixed and loses cfe as a terminal;
    // addTerminalReplacements has already added the replacement terminals.
    for( ChangeableBlock changeableBlock = cfe.getChangeableBlock(); changeableBlock != null; changeableBlock = changeableBlock.getContainingBlock() ) {
      final IRWCfg containingBlock = (IRWCfg)changeableBlock.getExceptionBlock();

      if( containingBlock != null ) {
        removeLeader( containingBlock, cfe, aNextCfes );
        containingBlock.getTerminalsCollection().remove( cfe );
      }
    }
  }

  /**
   * Replaces the specified CFE with the specified new CFE.
   * 
   * @param graph
   *          related CFG
   * @param originalElement
   *          CFE to be replaced
   * @param replacingElement
   *          the specified CFE.
   */
  public static void replaceGraphElement( IRWCfg graph,
                                          ControlFlowElement originalElement,
                                          SimpleFlowElement replacingElement ) {
    // The replacing element inherits the original's block, predecessors, successor, and leader or
    // terminal roles. A successor is carried over only when the original is a SimpleFlowElement;
    // otherwise the replacement gets none.
    ControlFlowElement nextElement;
    ChangeableBlock changeableBlock;

    changeableBlock = originalElement.getChangeableBlock();
    if( originalElement instanceof SimpleFlowElement ) {
      nextElement = (ControlFlowElement)((SimpleFlowElement)originalElement).getNextFlowElement();
    }
    else {
      nextElement = null;
    }
    // Predecessor links are rewritten from this array, so it is read before the replacement takes
    // it over.
    IControlFlowElement[] previousElements = originalElement.getPreviousFlowElements();

    // Both directions are patched: the replacement's own links first, then the neighbours' links
    // to the original.
    replacingElement.setNextFlowElement( nextElement );
    replacingElement.setPreviousFlowElements( previousElements );
    if( nextElement != null ) {
      nextElement.replacePreviousElement( originalElement, replacingElement );
    }
    for( int i = 0; i < previousElements.length; i++ ) {
      ((ControlFlowElement)previousElements[i]).replaceNextFlowElement( originalElement, replacingElement );
    }
    replacingElement.setChangeableBlock( changeableBlock );
    ChangeableBlock block = changeableBlock;
    // The climb stops at the first enclosing block whose exception block is not an IRWCfg; blocks
    // above that one are not updated.
    while( block.getExceptionBlock() instanceof IRWCfg ) {
      replaceInLeaderAndTerminals( (IRWCfg)block.getExceptionBlock(), originalElement, replacingElement );
      block = block.getContainingBlock();
    }
    // The graph itself is updated last, in case the original was its leader or one of its
    // terminals.
    replaceInLeaderAndTerminals( graph, originalElement, replacingElement );

    // The loop descriptor is copied so loop membership survives the swap.
    replacingElement.setLoopDescriptor( originalElement.getLoopDescriptor() );
  }

  private static boolean areReferringToSame( final SourceLocation sourceLocation1,
                                             final SourceLocation sourceLocation2 ) {
    if( sourceLocation1 == null || sourceLocation2 == null ) {
      // we can't say anything about elements without source location
      return false;
    }
    return sourceLocation1.getFile().equals( sourceLocation2.getFile() ) &&
      sourceLocation1.getStartLine() == sourceLocation2.getStartLine();
  }

  private static boolean hasImportantSourceRange( final ISimpleFlowElement cfe ) {
    final SourceLocation elementLocation = cfe.getSourceLocation();
    if( elementLocation == null ) {
      // we can't say anything about elements without source location
      return false;
    }
    // If every element in one direction is on the same line, or there is none, the NoOp adds no
    // distinct line.
    if( importantSourceRangeEquals( cfe, elementLocation, ForwardCfeIterationDirection.INSTANCE ) ) {
      // no different source line among the elements in forward direction
      return false;
    }
    if( importantSourceRangeEquals( cfe, elementLocation, BackwardCfeIterationDirection.INSTANCE ) ) {
      // no different source line among the elements in backward direction
      return false;
    }
    return true;
  }

  /**
   * Returns true when every nearest located element in the given direction starts on the same line
   * as sourceLocation. Elements without a location are looked through recursively. If there are no
   * following elements at all, the answer is true.
   */
  private static boolean importantSourceRangeEquals( final IControlFlowElement cfe,
                                                     final SourceLocation sourceLocation,
                                                     final ICfeIterationDirection direction ) {
    for( IControlFlowElement followingCfe : direction.getFollowingElements( cfe ) ) {
      final SourceLocation followingSourceLocation = followingCfe.getSourceLocation();
      if( followingSourceLocation != null ) {
        if( !areReferringToSame( sourceLocation, followingSourceLocation ) ) {
          // found element with different source location
          return false;
        }
      }
      else {
        // A location-less element is skipped over, and its own followers are tested in its place.
        if( !importantSourceRangeEquals( followingCfe, sourceLocation, direction ) ) {
          // element without source location leads to an element with different source location
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The new element becomes leader or terminal only where the old one held that role, so a graph
   * where old was not a terminal gains no new terminal.
   */
  private static void replaceInLeaderAndTerminals( IRWCfg graph,
                                                   IControlFlowElement oldElement,
                                                   SimpleFlowElement newElement ) {
    if( graph.getLeader() == oldElement ) {
      graph.setLeader( newElement );
    }
    Collection<IPossibleTerminal> terminals = graph.getTerminalsCollection();
    if( terminals.remove( oldElement ) ) {
      terminals.add( newElement );
    }
  }

  /**
   * Hands cfe's terminal role to its predecessors in its containing block and in each outer block
   * where it is also a terminal. cfe itself stays listed; removeCfe drops it afterwards. It
   * returns false only when some predecessor cannot be a terminal.
   */
  private static boolean addTerminalReplacements( IControlFlowElement possibleTerminal ) {
    IExceptionBlock containingBlock = possibleTerminal.getContainingBlock();

    // No block, not a terminal of that block, or alone in it: there is no role to hand over, so
    // removal may go on.
    if( containingBlock == null || !UExceptionBlock.isBlockTerminal( possibleTerminal, containingBlock )
      || UExceptionBlock.isTheOnlyElementInBlock( possibleTerminal ) ) {
      return true;
    }

    // Every predecessor is checked before any block is changed.
    IControlFlowElement[] previousElements = possibleTerminal.getPreviousFlowElements();
    int length = previousElements.length;
    for( int i = 0; i < length; i++ ) {
      if( !(previousElements[i] instanceof IPossibleTerminal) ) {
        Logger.INSTANCE.warn( "Can't remove element because it is a terminal and one of it's previous elements is not IPossibleTerminal." );
        return false;
      }
    }

    // The loop climbs outward while cfe is still a terminal of the next enclosing block.
    do {
      for( int i = 0; i < length; i++ ) {
        IControlFlowElement previousElement = previousElements[i];
        // A predecessor outside the block cannot end it, so this is treated as a broken graph and
        // an IllegalStateException is thrown.
        if( UExceptionBlock.contains( containingBlock, previousElement ) ) {
          ((IRWCfg)containingBlock).addTerminal( ((IPossibleTerminal)previousElement) );
        }
        else {
          throw new IllegalStateException( "Can't add element as a terminal to the block: the element is not contained by this block." );
        }
      }

      containingBlock = containingBlock.getContainingBlock();
    }
    while( containingBlock != null && UExceptionBlock.isBlockTerminal( possibleTerminal, containingBlock ) );

    return true;
  }

  /**
   * After an end point is removed, its predecessors that can be terminals become terminals of the
   * graph. For example, deleting a return R reached from A and B leaves A and B as terminals.
   */
  private static void removeFromTerminals( IRWCfg graph,
                                           ControlFlowElement cfe,
                                           IControlFlowElement[] aPreviousCfes ) {
    Collection<IPossibleTerminal> terminals;

    terminals = graph.getTerminalsCollection();
    terminals.remove( cfe );
    for( int i = 0; i < aPreviousCfes.length; i++ ) {
      if( aPreviousCfes[i] instanceof IPossibleTerminal ) {
        terminals.add( (IPossibleTerminal)aPreviousCfes[i] );
      }
    }
  }

  /**
   * If cfe is the leader, its one successor takes over and forgets cfe as a predecessor; with no
   * successor the leader becomes null. With more successors, the leader is left as it is.
   */
  private static void removeLeader( IRWCfg graph, ControlFlowElement cfe, IControlFlowElement[] aNextCfes ) {
    if( graph != null ) {
      if( cfe == graph.getLeader() ) {
        if( aNextCfes.length == 0 ) {
          graph.setLeader( null );
        }
        else if( aNextCfes.length == 1 ) {
          final ControlFlowElement nextCfe = (ControlFlowElement)aNextCfes[0];
          nextCfe.removePreviousElement( cfe );
          graph.setLeader( nextCfe );
        }
      }
    }
  }

  /**
   * Splices one predecessor-successor pair: next's back-edge to cfe and previous's edge to cfe
   * both now point past cfe.
   */
  private static void removeCfe( ControlFlowElement previousCfe,
                                 ControlFlowElement cfe,
                                 ControlFlowElement nextCfe ) {
    nextCfe.replacePreviousElement( cfe, previousCfe );
    previousCfe.replaceNextFlowElement( cfe, nextCfe );
  }

  // ///////////////// Substitution of Temporary Variables ///////////////////

  /**
   * Substitutes the specified temporary variable with the specified expression in the specified CFE. Returns
   * <code>true</code> if substitution took place.
   * 
   * @param cfe
   *          the specified CFE
   * @param tmpVariable
   *          the temporary variable to substitute
   * @param newExpression
   *          the expression to place in the place of the temporary variable
   * @return <code>true</code> if substitution took place and <code>false</code> otherwise
   */
  static boolean substituteTmpVariable( ControlFlowElement cfe,
                                        TemporaryVariable tmpVariable,
                                        IExpression newExpression ) {
    // A typed replacement must have a binary-equal type to the temporary, or nothing is changed.
    if( newExpression instanceof ITyped ) {
      if( !UModelGeneralType.binaryEqualTypes( tmpVariable.getType(), ((ITyped)newExpression).getType() ) ) {
        return false;
      }
    }
    // A definition that yields no match falls through to the terminal statement check.
    if( cfe instanceof Definition ) {
      if( substituteDefinition( (Definition)cfe, tmpVariable, newExpression ) ) {
        return true;
      }
    }
    if( cfe instanceof ControlFlowTerminalStatement ) {
      return substituteTerminalStatement( (ControlFlowTerminalStatement)cfe, tmpVariable, newExpression );
    }
    return false;
  }

  /**
   * The return or throw operand is replaced when it is the old expression itself, compared by
   * reference. Otherwise the old expression is searched inside the operand, in a pointer or index
   * position.
   */
  private static boolean substituteTerminalStatement( ControlFlowTerminalStatement terminal,
                                                      IExpression oldExpression,
                                                      IExpression newExpression ) {
    final ISimpleExpression resultExpression = getResultExpression( terminal );
    if( resultExpression == null ) {
      return false;
    }
    // substitute simple cases
    if( newExpression instanceof ISimpleExpression && resultExpression == oldExpression ) {
      // Setting may still fail: a throw accepts only typed values.
      return setResultExpression( terminal, (ISimpleExpression)newExpression );
    }
    else {
      // substitute inside the result expression
      return substituteSimpleExpression( resultExpression, oldExpression, newExpression );
    }
  }

  /**
   * Any terminal statement that is not a ThrowStatement is cast to ReturnStatement.
   */
  private static ISimpleExpression getResultExpression( ControlFlowTerminalStatement terminal ) {
    if( terminal instanceof ThrowStatement ) {
      return ((ThrowStatement)terminal).getThrownValue();
    }
    return ((ReturnStatement)terminal).getReturnedValue();
  }

  private static boolean setResultExpression( ControlFlowTerminalStatement terminal,
                                              ISimpleExpression expression ) {
    if( terminal instanceof ThrowStatement ) {
      if( !(expression instanceof ITyped) ) {
        return false;
      }
      ((ThrowStatement)terminal).setThrownValue( (ITyped)expression );
    }
    else {
      ((ReturnStatement)terminal).setReturnedValue( expression );
    }
    return true;
  }

  /**
   * Tries the places a temporary can occur in a definition, in order: the whole defining
   * expression, nested inside a simple defining expression, an operator operand or inside one, and
   * finally inside the defined lvalue. The first hit is replaced and the search stops, so only one
   * occurrence changes. Matching is by reference.
   */
  private static boolean substituteDefinition( Definition definition,
                                               IExpression oldExpression,
                                               IExpression newExpression ) {
    IExpression definingExpression = definition.getDefiningExpression();
    // When the temporary is the whole right-hand side, any expression can replace it, including an
    // operator expression.
    if( definingExpression == oldExpression ) {
      definition.setDefiningExpression( newExpression );
      return true;
    }
    if( definingExpression instanceof SimpleExpression
      && substituteSimpleExpression(
      (SimpleExpression)definingExpression, oldExpression, newExpression ) ) {
      return true;
    }
    if( definingExpression instanceof OperatorExpression ) {
      OperatorExpression operatorExpression = (OperatorExpression)definingExpression;
      final ISimpleExpression[] aOperands = operatorExpression.getValues();
      for( int i = 0; i < aOperands.length; i++ ) {
        final ISimpleExpression operand = aOperands[i];
        // An operand slot can hold only a simple expression, so a compound replacement is tried
        // only inside the operand.
        if( newExpression instanceof ISimpleExpression && operand == oldExpression ) {
          aOperands[i] = (SimpleExpression)newExpression;
          return true;
        }
        if( substituteSimpleExpression( operand, oldExpression, newExpression ) ) {
          return true;
        }
      }
    }
    // The target side can also read the temporary, as in *t = v or a[t] = v.
    final ILValue definedVariable = definition.getDefinedVariable();
    return substituteSimpleExpression( definedVariable, oldExpression, newExpression );
  }

  /**
   * Only pointer dereferences and array accesses nest other expressions; any other simple
   * expression returns false.
   */
  private static boolean substituteSimpleExpression( ISimpleExpression simpleExpression,
                                                     IExpression oldExpression,
                                                     IExpression newExpression ) {
    if( simpleExpression instanceof PointerDeref
      && substitutePointerDeref( (PointerDeref)simpleExpression, oldExpression, newExpression ) ) {
      return true;
    }
    if( simpleExpression instanceof ArrayElementAccess
      && substituteArrayElementAccess( (ArrayElementAccess)simpleExpression, oldExpression, newExpression ) ) {
      return true;
    }
    return false;
  }

  /**
   * Only the index is searched, recursively, and the replacement must be typed. For example, a[t]
   * with t = j becomes a[j].
   */
  private static boolean substituteArrayElementAccess( ArrayElementAccess element,
                                                       IExpression oldExpression,
                                                       IExpression newExpression ) {
    if( !(newExpression instanceof ITyped) ) {
      return false;
    }
    ITyped index = element.getIndex();
    if( index == oldExpression ) {
      element.setIndex( (ITyped)newExpression );
      return true;
    }
    return substituteSimpleExpression( index, oldExpression, newExpression );
  }

  /**
   * Only the pointer is searched, recursively, and the replacement must be an lvalue. For example,
   * *t with t = p becomes *p.
   */
  private static boolean substitutePointerDeref( PointerDeref pointerDeref,
                                                 IExpression oldExpression,
                                                 IExpression newExpression ) {
    if( !(newExpression instanceof ILValue) ) {
      return false;
    }
    ILValue pointer = pointerDeref.getPointer();
    if( pointer == oldExpression ) {
      pointerDeref.setPointer( (ILValue)newExpression );
      return true;
    }
    return substituteSimpleExpression( pointer, oldExpression, newExpression );
  }

  /**
   * Checked exception thrown by removeCfe when an element cannot be unlinked; callers here log it
   * and go on.
   */
  public static class CfeRemovalException extends Exception {

    private static final long serialVersionUID = -9187791803961750380L;

    /**
     * Creates an {@link CfeRemovalException} with the specified detail message.
     * 
     * @param sMessage
     *          the specified detail message
     */
    public CfeRemovalException( String sMessage ) {
      super( sMessage );
    }

    /**
     * Creates an {@link CfeRemovalException} with the specified cause.
     * 
     * @param cause
     *          the specified cause;
     */
    public CfeRemovalException( LanguageModelException cause ) {
      super( cause );
    }

  }

  /**
   * Removes redundant return statement from the specified CFG. Returns if there are not terminal or more then one
   * terminal. If there is only one terminal and it is {@link ReturnStatement} with no return value and no source
   * location and this terminal is not leader than it is removed from the specified CFG.
   * 
   * @param subCfg
   *          the specified CFG
   */
  public static void removeRedundantReturnStatement( IRWCfg subCfg ) {
    IPossibleTerminal[] aTerminals = subCfg.getTerminals();
    if( aTerminals.length == 1 ) {
      IPossibleTerminal terminal = aTerminals[0];
      if( terminal instanceof ReturnStatement ) {
        ReturnStatement returnStatement = (ReturnStatement)terminal;
        if( returnStatement.getSourceLocation() == null && returnStatement.getReturnedValue() == null
          && returnStatement != subCfg.getLeader() ) {
          // removeCfe turns the return's simple predecessors into the graph's terminals.
          try {
            removeCfe( subCfg, returnStatement );
          }
          catch( CfeRemovalException e ) {
            Logger.INSTANCE.warn( e );
          }
        }
      }
    }
  }

  /**
   * Sort previous elements for each {@link IControlFlowElement} in the specified CFG. Elements are sorted according to
   * their distance computed using shortest path algorithm.
   * 
   * @param subCfg
   *          the specified CFG
   */
  public static void sortPreviousElements( ICfg subCfg ) {
    // Predecessors are ordered by distances from a forward-direction path finder.
    sortElements( subCfg, false );
  }

  /**
   * Sort terminals in the specified CFG according to the distance from leader using shortest path algorithm and
   * update them.
   * 
   * @param subCfg
   *          the specified CFG
   */
  public static void sortTerminals( IRWCfg subCfg ) {
    // Without a leader there are no distances to compare.
    if( subCfg.getLeader() == null ) {
      return;
    }
    // Terminals are ordered by their forward-direction distance, weighted with SCALES_HEAVY_CALLS.
    CfgShortestWeightPathFinder pathFinder = CfgShortestWeightPathFinder.getShortestDistanceProvider(
      subCfg,
      ForwardCfeIterationDirection.INSTANCE,
      CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS );
    Collection<IPossibleTerminal> terminals = subCfg.getTerminalsCollection();
    sortElementsByDistance( terminals, pathFinder );
  }

  /**
   * Sort next elements for each {@link IControlFlowElement} in the specified CFG. Elements are sorted according to
   * their distance computed using shortest path algorithm.
   * 
   * @param subCfg
   *          the specified CFG
   */
  public static void sortNextFlowElements( ICfg subCfg ) {
    // Successors are ordered by distances from a backward-direction path finder.
    sortElements( subCfg, true );
  }

  /**
   * Find the definition of temporary variable by walking back from the first terminal through the first previous
   * {@link IControlFlowElement} of each element.
   * 
   * @param subCfg
   *          the CFG for searching
   * @param definedVariable
   *          the temporary variable for searching
   * @return found definition or <code>null</code>
   */
  public static Definition findDefinition( IRWCfg subCfg, TemporaryVariable definedVariable ) {
    // Only one chain is walked: the first terminal, then always the first predecessor. A
    // definition on any other branch is not found, and the walk ends with null at an element with
    // no predecessor.
    IControlFlowElement[] elements = subCfg.getTerminals();
    while( elements.length != 0 ) {
      IControlFlowElement element = elements[0];
      if( element instanceof Definition ) {
        Definition definition = (Definition)element;
        if( definedVariable.equals( definition.getDefinedVariable() ) ) {
          return definition;
        }
      }
      // step back to the previous elements
      elements = element.getPreviousFlowElements();
    }
    return null;
  }

  /**
   * The live collection is rewritten: its elements are copied out, sorted, cleared and added back
   * in order.
   */
  private static void sortElementsByDistance( Collection<IPossibleTerminal> collectionWithElements,
                                              CfgShortestWeightPathFinder pathFinder ) {
    IPossibleTerminal[] elements = collectionWithElements.toArray( new IPossibleTerminal[collectionWithElements.size()] );
    // Arrays.sort on objects is stable, so elements at equal distance keep their previous order.
    Arrays.sort( elements, new CfeComparator( pathFinder ) );
    collectionWithElements.clear();
    for( int i = 0; i < elements.length; i++ ) {
      collectionWithElements.add( elements[i] );
    }
  }

  /**
   * Orders either the successors or the predecessors of every element by ascending path distance.
   * The path finder runs backward when successors are sorted and forward when predecessors are
   * sorted.
   */
  private static void sortElements( ICfg subCfg, boolean sortNextElements ) {
    if( subCfg.getLeader() == null ) {
      return;
    }
    ICfeIterationDirection iterationDirection = sortNextElements ? BackwardCfeIterationDirection.INSTANCE
      : ForwardCfeIterationDirection.INSTANCE;
    CfgShortestWeightPathFinder pathFinder = CfgShortestWeightPathFinder.getShortestDistanceProvider(
      subCfg,
      iterationDirection,
      CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS );
    CfeComparator cfeComparator = new CfeComparator( pathFinder );
    for( IControlFlowElement element : subCfg ) {
      IControlFlowElement[] nextElements = sortNextElements
        ? element.getPossibleNextFlowElements()
        : element.getPreviousFlowElements();
      // Only elements with more than one neighbour can change, so the rest are skipped.
      if( nextElements.length > 1 ) {
        Arrays.sort( nextElements, cfeComparator );
        if( sortNextElements ) {
          ((ControlFlowElement)element).replaceNextFlowElements( nextElements );
        }
        else {
          element.setPreviousFlowElements( nextElements );
        }
      }
    }
  }

  /**
   * Shared meter that times every removeRedundantTemporaryVariables call.
   */
  private static final PerformanceMeter _REMOVE_REDUNDANT_TMP_VARS = UProfiler.getMeter(
    "USubCfg.removeRedundantTemporaryVariables" );

  /**
   * Removes temporaries whose only use is the element right after their definition. The value is
   * folded into that element, or a call's result is sent straight to its final target. Passes
   * repeat until one removes nothing.
   */
  private static class UnnecessaryTemporariesRemover {

    /**
     * Definitions and destructor calls already deleted, kept across passes so a tracker never acts
     * on a removed element.
     */
    private final Set<IControlFlowElement> _removedElements = new HashSet<IControlFlowElement>();
    private final IRWCfg _cfg;

    private UnnecessaryTemporariesRemover( final IRWCfg cfg ) {
      _cfg = cfg;
    }

    /**
     * Each pass gets a fresh iterator because the previous pass changed the graph; the loop ends
     * on the first pass that reports no removal.
     */
    public static void processCFG( final IRWCfg subCfg ) {
      final UnnecessaryTemporariesRemover remover = new UnnecessaryTemporariesRemover( subCfg );
      while( remover.processCFEs( SequentialFlowGraphIterator.forwardIterator( subCfg ) ) ) {
        // repeat until nothing more can be removed
      }
    }

    /**
     * One forward pass: each definition of a temporary without full-scope life starts a tracker.
     * Every element visited from then on, including that definition, is offered to all open
     * trackers, which record other uses and the temporary's destructor. After the pass, the
     * trackers try to remove their definitions; the result is true if any removal succeeded.
     */
    private boolean processCFEs( final Iterator<IControlFlowElement> iterator ) {
      boolean bResult = false;
      LinkedList<CFEInfoContainer> processedElements = new LinkedList<CFEInfoContainer>();

      while( iterator.hasNext() ) {
        final IControlFlowElement element = iterator.next();

        // The cast to ISingleDefinition assumes every IDefinitionCfe here is a single definition.
        if( element instanceof IDefinitionCfe
          && !_removedElements.contains( element ) ) {
          final ISingleDefinition definition = (ISingleDefinition)element;
          final ILValue definedVariable = definition.getDefinedVariable();

          // Temporaries that live for the full scope are kept.
          if( (definedVariable instanceof TemporaryVariable)
            && !((TemporaryVariable)definedVariable).hasFullScopeLife() ) {

            processedElements.add( new CFEInfoContainer(
              definition,
              new DependencyFinder( definedVariable ),
              (ControlFlowElement)definition.getNextFlowElement(),
              (TemporaryVariable)definedVariable ) );
          }
        }
        // DependencyFinder.processCfe always returns true, so testDependencyFor never asks to drop
        // a tracker here; what matters is whether a use gets recorded.
        final Iterator<CFEInfoContainer> iterator2 = processedElements.iterator();
        while( iterator2.hasNext() ) {
          if( iterator2.next().testDependencyFor( element ) ) {
            iterator2.remove();
          }
        }
      }
      // A definition that an earlier tracker in this loop already deleted is skipped.
      for( final CFEInfoContainer cfeInfoContainer : processedElements ) {
        if( !_removedElements.contains( cfeInfoContainer._temporaryDefinition ) ) {
          bResult |= cfeInfoContainer.tryToRemoveDefinition();
        }
      }

      return bResult;
    }

    /**
     * Tracks one temporary definition through the rest of the pass and then tries to remove it.
     */
    private class CFEInfoContainer {

      /**
       * The definition being tracked; it is ignored when offered back to its own tracker.
       */
      private final ISingleDefinition _temporaryDefinition;
      private final DependencyFinder _dependencyFinder;

      /**
       * The last destructor call seen whose target object is this temporary; it is deleted with
       * the definition.
       */
      private MethodCall _definedVariableDestructor = null;
      /**
       * The definition's only successor, the single place where the temporary may be used if it is
       * to be eliminated.
       */
      private final ControlFlowElement _nextCfe;
      private final TemporaryVariable _definedVariable;

      public CFEInfoContainer( final ISingleDefinition temporaryDefinition,
                               final DependencyFinder dependencyFinder,
                               final ControlFlowElement nextCfe,
                               final TemporaryVariable definedVariable ) {
        _temporaryDefinition = temporaryDefinition;
        _dependencyFinder = dependencyFinder;
        _nextCfe = nextCfe;
        _definedVariable = definedVariable;
      }

      /**
       * @return <code>true</code> if the temporary definition should no longer be tracked.
       */
      public boolean testDependencyFor( final IControlFlowElement element ) {
        // The definition and its successor are not counted as uses, because the successor is the
        // use being folded into.
        if( element != _temporaryDefinition
          && element != _nextCfe ) {
          // Destructor calls, recognised by the target method's flags, never count as uses.
          boolean destructorIsProcessed = (element instanceof MethodCall)
            && UFlags.isDestructor( ((MethodCall)element).getTargetMethod().getFlags() );

          // The destructor is matched to this temporary by reference to its target object.
          if( destructorIsProcessed && ((MethodCall)element).getTargetObject() == _definedVariable ) {
            _definedVariableDestructor = (MethodCall)element;
          }

          // Any other element that reads or writes the temporary marks a dependency, which blocks
          // removal.
          if( !destructorIsProcessed && !_dependencyFinder.processCfe( element ) ) {
            return true;
          }
        }
        return false;
      }

      /**
       * Three rewrites are tried, each needing the successor to have exactly this one predecessor.
       * For a call t = f(); x = t; the call stores into x directly, and x = t is removed. For t =
       * &v; y = *t; the second becomes y = v. Otherwise t's defining expression is substituted
       * into the successor, so t = a + b; x = t; becomes x = a + b.
       */
      public boolean tryToRemoveDefinition() {
        final IExpression expression = _temporaryDefinition.getDefiningExpression();

        // A successor with other predecessors would also be reached by paths where t was not just
        // defined.
        if( _nextCfe != null && _nextCfe.getPreviousFlowElements().length == 1 ) {
          // A method call followed by a definition is handled only by this branch. If that
          // definition does not simply copy t, or t is used elsewhere, nothing is removed.
          if( (_nextCfe instanceof Definition)
            && _temporaryDefinition instanceof IMethodCall ) {
            final Definition followingDefinition = (Definition)_nextCfe;
            // The successor's right-hand side must be the temporary itself, and no other element
            // may use it.
            if( _definedVariable.equals( followingDefinition.getDefiningExpression() )
              && !_dependencyFinder.dependencyFound() ) {
              ((MethodCall)_temporaryDefinition).setReturnedValueTarget(
                followingDefinition.getDefinedVariable(),
                UCfeFlags.testFlag( followingDefinition, UCfeFlags.DECLARATION ),
                followingDefinition.getSourceLocation() );
              // Here the copy x = t is deleted, not the call, which now defines x itself.
              removeVariableAndDefinition( _definedVariable, followingDefinition, _definedVariableDestructor );

              return true;
            }
          }
          else if( !_dependencyFinder.dependencyFound() ) {
            // special case for <temp_var> = &<variable>
            if( _nextCfe instanceof Definition
              && _temporaryDefinition.getDefiningExpression() instanceof UnaryOperatorExpression
              && ((UnaryOperatorExpression)_temporaryDefinition.getDefiningExpression()).getOperator() == UnaryOperator.ADDRESS ) {
              // This case needs the successor to dereference exactly the temporary, as in y = *t.
              final Definition followingDefinition = (Definition)_nextCfe;
              final IExpression nextDefExpression = followingDefinition.getDefiningExpression();

              if( nextDefExpression instanceof PointerDeref
                && ((PointerDeref)nextDefExpression).getPointer().equals( _definedVariable ) ) {
                final UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)_temporaryDefinition.getDefiningExpression();
                // Reading v directly replaces dereferencing its address.
                followingDefinition.setDefiningExpression( unaryExpression.getValues()[0] );

                removeVariableAndDefinition( _definedVariable, _temporaryDefinition, _definedVariableDestructor );
                return true;
              }
            }

            // Otherwise the defining expression is substituted into the successor; any type
            // mismatch or unsupported position makes this false.
            if( USubCfg.substituteTmpVariable( _nextCfe, _definedVariable, expression ) ) {
              // The successor takes the definition's location only when it has none, so its own
              // location wins.
              if( _nextCfe.getSourceLocation() == null ) {
                _nextCfe.setSourceLocation( _temporaryDefinition.getSourceLocation() );
              }
              // COMPILER_GENERATED and L_FLAG_NO_DEREF from the removed definition are carried
              // onto the element that now holds its expression.
              _nextCfe.setFlags( (_temporaryDefinition.getFlags() & (UCfeFlags.COMPILER_GENERATED | UCfeFlags.L_FLAG_NO_DEREF))
                | _nextCfe.getFlags() );

              if( removeVariableAndDefinition( _definedVariable, _temporaryDefinition, _definedVariableDestructor ) ) {
                // An earlier temporary's definition made adjacent to its single use by this
                // removal is handled by the next full pass of processCFG, which sees every use.
                return true;
              }
            }
          }
        }
        return false;
      }

    }

    /**
     * Unregisters the temporary from its scope, deletes the given definition and, if present, the
     * destructor call along with the try/finally block around it. Returns false when the scope is
     * not changeable or a removal fails.
     */
    private boolean removeVariableAndDefinition( final TemporaryVariable variable,
                                                 final IDefinitionCfe definition,
                                                 final MethodCall destructorCall ) {
      // Only a ChangeableLocalScope can drop a variable, so any other scope blocks removal.
      if( !(variable.getScope() instanceof ChangeableLocalScope) ) {
        return false;
      }
      ((ChangeableLocalScope)variable.getScope()).removeVariable( variable );
      variable.setScope( null );
      try {
        // Removed elements are recorded so later trackers and passes skip them.
        USubCfg.removeCfe( _cfg, (ControlFlowElement)definition );
        _removedElements.add( definition );
        // The casts require the destructor to sit in a finally block; its try block's leader block
        // then drops that exception block.
        if( destructorCall != null ) {
          USubCfg.removeCfe( _cfg, destructorCall );
          ((TryBlock)((FinallyBlock)destructorCall.getChangeableBlock().getExceptionBlock()).getTryBlock()).getLeader().getChangeableBlock().removeExceptionBlock();
          _removedElements.add( destructorCall );
        }
      }
      catch( final CfeRemovalException e ) {
        Logger.INSTANCE.warn( e );
        return false;
      }

      return true;
    }

    /**
     * Visitor that scans every lvalue of an element and flags a dependency when one is the target,
     * compared by reference.
     */
    private static class DependencyFinder implements ILValueVisitor {

      private boolean _dependencyFound = false;

      private final ISimpleExpression _target;

      public DependencyFinder( final ISimpleExpression target ) {
        _target = target;
      }

      public void visit( final ILValue value ) {
        if( value == _target ) {
          _dependencyFound = true;
        }
      }

      public boolean dependencyFound() {
        return _dependencyFound;
      }

      /**
       * Visits the variables that an IDefinition defines and the values any element accesses, so
       * both writes and reads of the target count as dependencies.
       */
      public boolean processCfe( final IControlFlowElement element ) {
        if( element instanceof IDefinition ) {
          final ILValue[] definedVariables = ((IDefinition)element).getDefinedVariables();
          for( int i = 0; i < definedVariables.length; i++ ) {
            definedVariables[i].visitAllLValues( this );
          }
        }

        final ISimpleExpression[] accessedValues = element.getAccessedValues();
        for( int i = 0, length = accessedValues.length; i < length; i++ ) {
          accessedValues[i].visitAllLValues( this );
        }

        // iteration always continues
        return true;
      }

    }

  }

  /**
   * Orders elements by ascending distance from the given path finder.
   */
  private static class CfeComparator implements Comparator<IControlFlowElement> {

    private final CfgShortestWeightPathFinder _pathFinder;

    /**
     * @param pathFinder
     *          provides distances of the compared elements
     */
    public CfeComparator( CfgShortestWeightPathFinder pathFinder ) {
      _pathFinder = pathFinder;
    }

    public int compare( IControlFlowElement cfe1, IControlFlowElement cfe2 ) {
      return compare( _pathFinder.getDistance( cfe1 ), _pathFinder.getDistance( cfe2 ) );
    }

    /**
     * Comparing instead of subtracting keeps the sign right even where a - b would overflow.
     */
    private static int compare( int a, int b ) {
      return a < b ? -1 : a == b ? 0 : 1;
    }
  }

}
