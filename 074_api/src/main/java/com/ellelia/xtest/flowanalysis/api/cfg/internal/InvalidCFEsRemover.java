/*
 * Walks a mutable graph and removes each element a subclass's isValid rejects, plus any element
 * that defines or accesses a variable declared by an element removed earlier in the walk. Removal
 * visits the element first. If-statements are detached by rewiring their predecessors to the merge
 * point, while declarations record their variables. Anything not detached is then removed with
 * USubCfg.removeCfe.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.building.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.IRWCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.building.IfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.NoOp;
import com.ellelia.xtest.flowanalysis.api.cfg.building.USubCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.building.USubCfg.CfeRemovalException;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.RuntimeLanguageModelException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for removing of invalid CFEs.
 */
public abstract class InvalidCFEsRemover extends CfeVisitorAdapter {

  protected InvalidCFEsRemover( IRWCfg graph ){
    _graph = graph;
  }

  public final void checkGraph() 
    throws LanguageModelException, ValidationException, CfeRemovalException{

    Iterator<IControlFlowElement> iterator = _graph.iterator();
    while( iterator.hasNext() ){
      // Elements must be ControlFlowElement instances, or the cast throws.
      ControlFlowElement cfe = (ControlFlowElement)iterator.next();
      checkCFE( cfe );
    }
  }

  protected abstract boolean isValid( ControlFlowElement cfe ) 
    throws ValidationException, LanguageModelException;
  
  @Override
  public void visit( IIfStatement ifStatement ){
    ControlFlowElement mergePoint = (ControlFlowElement)ifStatement.getElseFlowElement();
    if( mergePoint instanceof NoOp && mergePoint.getPreviousFlowElements().length == 1 ){
      //empty branch, we can remove end-if first
      try{
        USubCfg.removeCfe( _graph, mergePoint );
      }
      catch( CfeRemovalException exc ){
        // visit cannot declare checked exceptions, so a removal failure leaves wrapped in an
        // unchecked exception.
        throw new RuntimeLanguageModelException( new LanguageModelException( exc ) );
      }
      // The else element is read again because the removed NoOp no longer fills that role.
      mergePoint = (ControlFlowElement)ifStatement.getElseFlowElement();
    }

    // When the if is the leader, the merge point becomes leader of the graph and of each enclosing
    // exception block, found by climbing containing blocks until null.
    if( _graph.getLeader() == ifStatement ){
      //the leader node disappears, replace it by the merge point
      _graph.setLeader( mergePoint );
      ChangeableBlock block = ( (IfStatement)ifStatement ).getChangeableBlock();
      while( null != block ){
        IRWCfg exBlock = (IRWCfg)block.getExceptionBlock();
        if( null != exBlock ){
          exBlock.setLeader( mergePoint );
        }
        block = block.getContainingBlock();
      }

      //now break the link to the removed if-statement from the merge point
      IControlFlowElement[] aPreviousCFEs = mergePoint.getPreviousFlowElements();
      // Each predecessor other than the if gets its next link to the merge point set to null, and
      // the merge point is then left with no predecessors.
      for( int i = 0; i < aPreviousCFEs.length; ++i ){
        if( aPreviousCFEs[ i ] != ifStatement ){
          ( (ControlFlowElement)aPreviousCFEs[ i ] ).replaceNextFlowElement( mergePoint, null );
        }
      }
      mergePoint.setPreviousFlowElements( UControlFlowElement.EMPTY );
    }
    else{
      //break links to the removed if from its previous CFEs and connect them to the merge point
      IControlFlowElement[] aPreviousCFEs = ifStatement.getPreviousFlowElements();
      // Each predecessor now flows straight to the merge point, and the merge point's back link to
      // the if is replaced with that predecessor.
      for( int i = 0; i < aPreviousCFEs.length; ++i ){
        ( (ControlFlowElement)aPreviousCFEs[ i ] ).replaceNextFlowElement( (ControlFlowElement)ifStatement, mergePoint );
        mergePoint.replacePreviousElement( ifStatement, aPreviousCFEs[ i ] );
      }
    }

    //the IfStatement must also be invalidated
    IfStatement ifCFE = ( (IfStatement)ifStatement );
    // Both branches point at fresh NoOps, so the detached if no longer leads into the graph.
    ifCFE.setThenFlowElement( new NoOp( null, ifCFE.getChangeableBlock() ) );
    ifCFE.setElseFlowElement( new NoOp( null, ifCFE.getChangeableBlock() ) );
    // Tells removeCFE that the if is already detached, so USubCfg.removeCfe is skipped for it.
    _bCfeRemoved = true;
  }

  @Override
  protected void visitDefinitionCfe( IDefinitionCfe definition ){
    // Only declarations cascade; a plain assignment is removed without marking its variables. The
    // element itself is still removed by removeCFE, because this hook leaves _bCfeRemoved false.
    if( UCfeFlags.testFlag( definition, UCfeFlags.DECLARATION ) ){
      //variables defined by a removed definition are removed too
      _removedVariables.addAll( Arrays.asList( definition.getDefinedVariables() ) );
    }
  }


  private void removeCFE( ControlFlowElement cfe ) throws CfeRemovalException{
    // The flag is reset before each visit, so a value left by an earlier if-statement cannot skip
    // this removal.
    _bCfeRemoved = false;
    cfe.accept( this );
    if( !_bCfeRemoved ){
      //delete unmodified CFE
      USubCfg.removeCfe( _graph, cfe );
    }
  }
  
  /**
   * Gathers the variables of removed declarations. Only elements walked after that removal can be
   * caught by it.
   */
  private final Set<ILValue> _removedVariables = new HashSet<ILValue>();
  private final IRWCfg _graph;
  private boolean _bCfeRemoved = false;

  private void checkCFE( ControlFlowElement cfe ) 
    throws LanguageModelException, ValidationException, CfeRemovalException{
    
    // The removed-variable check runs first, so isValid is not called for elements it already
    // condemns.
    if( isRemovedVariableUser( cfe ) || !isValid( cfe ) ){
      removeCFE( cfe );
    }
  }

  private boolean isRemovedVariableUser( ControlFlowElement cfe ){
    //cfe that defines any of removed var is user of removed var
    if( cfe instanceof IDefinition ){
      for( ILValue var : ( (IDefinition)cfe ).getDefinedVariables() ){
        if( _removedVariables.contains( var ) ){
          return true;
        }
      }
    }
    //cfe that accesses any of removed vars is user of removed var
    return !UCollection.disjoint( _removedVariables, Arrays.asList( cfe.getAccessedValues() ) );
  }
  
  /**
   * Wraps the failure that stopped a validity check; because it is checked, checkGraph declares
   * it.
   */
  public static final class ValidationException extends Exception{
    private static final long serialVersionUID = -8792484507299251762L;

    public ValidationException( Exception exc ){
      super( exc );
    }
  }
}
