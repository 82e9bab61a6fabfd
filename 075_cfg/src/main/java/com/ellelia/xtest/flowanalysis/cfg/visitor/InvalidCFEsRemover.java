/*
 * Removes from a read-write control flow graph each element that a subclass rejects through
 * isValid, or that defines or reads a variable whose declaration was already removed. Each removal
 * first dispatches the element back to this visitor. If-statements are unlinked by the visit
 * override, and declarations add their variables to a shared set that later checks consult. Any
 * other element is handed to USubCfg.removeCfe.
 */
package com.ellelia.xtest.flowanalysis.cfg.visitor;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.NoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.USubCfg;
import com.ellelia.xtest.flowanalysis.cfg.utils.USubCfg.CfeRemovalException;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.RuntimeLanguageModelException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class InvalidCFEsRemover extends CfeVisitorAdapter {

  /**
   * Checked wrapper that isValid implementations throw; checkGraph passes it straight on to its
   * caller.
   */
  public static final class ValidationException extends Exception {

    private static final long serialVersionUID = -8792484507299251762L;

    public ValidationException( Exception ex ) {
      super( ex );
    }
  }

  /**
   * Variables declared by removed declaration elements; the set only grows, so later elements that
   * define or read them are removed as well.
   */
  private final Set<ILValue> _removedVariables = new HashSet<>();
  private final IRWCfg _graph;

  /**
   * Set by visit(IIfStatement) to tell removeCFE that the element is already unlinked; it is reset
   * before each dispatch.
   */
  private boolean _bCfeRemoved = false;

  protected InvalidCFEsRemover( IRWCfg graph ) {
    _graph = graph;
  }

  public final void checkGraph() throws LanguageModelException, ValidationException, CfeRemovalException {
    for( Iterator<IControlFlowElement> it = _graph.iterator(); it.hasNext(); ) {
      checkCFE( (ControlFlowElement)it.next() );
    }
  }

  protected abstract boolean isValid( ControlFlowElement cfe )
    throws ValidationException,
           LanguageModelException;

  @Override
  public void visit( IIfStatement stat ) {
    ControlFlowElement mergePoint = (ControlFlowElement)stat.getElseFlowElement();
    // A NoOp reached only from this if carries nothing, so it is removed first and the new else
    // successor is used instead; checked exceptions are wrapped because a visitor method cannot
    // throw them.
    if( mergePoint instanceof NoOp && mergePoint.getPreviousFlowElements().length == 1 ) {
      try {
        USubCfg.removeCfe( _graph, mergePoint );
      }
      catch( CfeRemovalException e ) {
        throw new RuntimeLanguageModelException( new LanguageModelException( e ) );
      }
      mergePoint = (ControlFlowElement)stat.getElseFlowElement();
    }

    // An if that starts the graph has no predecessors to rewire; instead the merge point becomes
    // the leader of the graph and of every exception block in the chain of enclosing blocks.
    if( _graph.getLeader() == stat ) {
      _graph.setLeader( mergePoint );
      for( ChangeableBlock block = ((IfStatement)stat).getChangeableBlock(); block != null; block = block.getContainingBlock() ) {
        IRWCfg exceptionBlock = (IRWCfg)block.getExceptionBlock();
        if( exceptionBlock != null ) {
          exceptionBlock.setLeader( mergePoint );
        }
      }

      // Every other predecessor loses its edge to the merge point, and the list is then cleared,
      // so the new leader has no incoming edges.
      IControlFlowElement[] aPreviousCFEs = mergePoint.getPreviousFlowElements();
      for( int i = 0; i < aPreviousCFEs.length; i++ ) {
        if( aPreviousCFEs[i] != stat ) {
          ((ControlFlowElement)aPreviousCFEs[i]).replaceNextFlowElement( mergePoint, null );
        }
      }

      mergePoint.setPreviousFlowElements( UControlFlowElement.EMPTY );
    }
    else {
      // Each predecessor of the if is pointed at the merge point, bypassing the if and its
      // branches, and the merge point lists that predecessor in place of the if.
      IControlFlowElement[] aPreviousCFEs = stat.getPreviousFlowElements();
      for( int i = 0; i < aPreviousCFEs.length; i++ ) {
        ((ControlFlowElement)aPreviousCFEs[i]).replaceNextFlowElement( (ControlFlowElement)stat, mergePoint );
        mergePoint.replacePreviousElement( stat, aPreviousCFEs[i] );
      }
    }

    // make this CFE consistent
    IfStatement ifCFE = (IfStatement)stat;
    // Fresh, unlinked NoOps replace both successors, so the detached if no longer refers to graph
    // elements.
    ifCFE.setThenFlowElement( new NoOp( null, ifCFE.getChangeableBlock() ) );
    ifCFE.setElseFlowElement( new NoOp( null, ifCFE.getChangeableBlock() ) );

    _bCfeRemoved = true;
  }

  @Override
  protected void visitDefinitionCfe( IDefinitionCfe definition ) {
    // Only declarations record variables; removing a definition without this flag does not
    // invalidate later uses.
    if( UCfeFlags.testFlag( definition, UCfeFlags.DECLARATION ) ) {
      _removedVariables.addAll( Arrays.asList( definition.getDefinedVariables() ) );
    }
  }

  private void removeCFE( ControlFlowElement cfe ) throws CfeRemovalException {
    _bCfeRemoved = false;
    cfe.accept( this );
    if( !_bCfeRemoved ) {
      // IfStatements will be removed in the visitor
      USubCfg.removeCfe( _graph, cfe );
    }
  }

  /**
   * The removed-variable test runs first, so isValid is never called for an element that would be
   * removed anyway.
   */
  private void checkCFE( ControlFlowElement cfe ) throws LanguageModelException, ValidationException, CfeRemovalException {
    // do not promote removed variables
    boolean bInvalid = isRemovedVariableUser( cfe ) || !isValid( cfe );
    if( bInvalid ) {
      removeCFE( cfe );
    }
  }

  /**
   * True when the element defines a removed variable or reads a value equal to one; e.g. after a
   * declaration of x is removed, both a later x = 1 and a read of x qualify.
   */
  private boolean isRemovedVariableUser( ControlFlowElement cfe ) {
    if( cfe instanceof IDefinition ) {
      ILValue[] aDefinedVariables = ((IDefinition)cfe).getDefinedVariables();
      for( ILValue lValue : aDefinedVariables ) {
        if( _removedVariables.contains( lValue ) ) {
          return true;
        }
      }
    }
    if( !UCollection.disjoint( _removedVariables, Arrays.asList( cfe.getAccessedValues() ) ) ) {
      return true;
    }
    return false;
  }
}
