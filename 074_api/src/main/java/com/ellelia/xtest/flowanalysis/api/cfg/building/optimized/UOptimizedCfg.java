/*
 * Converts a CFG into a read-only copy in several passes over one storage. First the CFG's
 * terminals and every reachable exception block's terminals are mapped. Then every element in
 * forward iteration is mapped to a counterpart. Only after all counterparts exist is each one
 * initialized against its source, so initialize can resolve links to any element. A final pass
 * copies missing loop descriptors from the loop headers' counterparts, and the result wraps the
 * mapped first element and terminals in an ROCfg.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.FlowGraphForwardAllIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Creates a read-only CFG.
 */
public class UOptimizedCfg

{
  private UOptimizedCfg(){}
  
  /**
   * Optimizes a CFG.
   */
  public static ICfg optimize( ICfg cfg )
 
  {
    // A fresh storage means no mappings from earlier calls are reused.
    return optimize( cfg, new FAElementsStorage() );
  }
  
  /**
   * Optimizes a CFG.
   */
  public static ICfg optimize( ICfg cfg, IFAElementsStorage storage )
 
  {
    // The cast expects the storage to return an IPossibleTerminal array for the terminals.
    IPossibleTerminal[] aTerminals =
        ( IPossibleTerminal[] )storage.getElements( cfg.getTerminals() );
    
    // Identity map used as a set, so each block is kept once by reference regardless of equals.
    final Map<IExceptionBlock, IExceptionBlock> exceptionBlocks =
        new IdentityHashMap<IExceptionBlock, IExceptionBlock>();
    
    for( Iterator<IControlFlowElement> iterator = 
          FlowGraphForwardAllIterator.iterator( cfg ); iterator.hasNext(); ) {
      
      final IExceptionBlock block = iterator.next().getContainingBlock();
      if( block != null ) {
        exceptionBlocks.put( block, block );
      }
    }
    
    for( Iterator<IExceptionBlock> iter = exceptionBlocks.keySet().iterator(); iter.hasNext(); ) {
      // The returned array is discarded; only the call's effect on the storage is used.
      storage.getElements( iter.next().getTerminals() );
    }

    FlowGraphIterator iterator = FlowGraphForwardAllIterator.iterator( cfg );
    
    IControlFlowElement leader = null;
    // The first element of forward iteration becomes the leader; an empty graph leaves it null and
    // skips the initialization pass.
    if( iterator.hasNext() ) {
      leader = storage.getCFE( iterator.next() );
      while( iterator.hasNext() ) {
        storage.getCFE( iterator.next() );
      }
    }
    
    IControlFlowElement originalCfe = null;
    if( leader != null ) { 
      // A new iterator is needed because the previous one is exhausted.
      iterator = FlowGraphForwardAllIterator.iterator( cfg );
      while( iterator.hasNext() ) {
        originalCfe = iterator.next();
        
        IControlFlowElement cfe = storage.getCFE( originalCfe );
        
        // Counterparts that are not ROControlFlowElement cannot be initialized, so they are logged
        // and left as they are.
        if( cfe instanceof ROControlFlowElement ) {
          ( ( ROControlFlowElement )cfe ).initialize( storage, originalCfe );
        } else {
          Logger.INSTANCE.warn( "Not RO implementation has been returned for the source CFE: " + originalCfe ); //$NON-NLS-1$
        }
      }
    }
    
    for( Iterator<IControlFlowElement> iter = cfg.iterator(); iter.hasNext(); ) {
      originalCfe = iter.next();

      IControlFlowElement cfe = storage.getCFE( originalCfe );
      // Fills only a missing descriptor, taking it from the loop header's counterpart, so each
      // loop member shares its header's descriptor.
      if( cfe.getLoopDescriptor() == null && originalCfe.getLoopDescriptor() != null ) {
        cfe.setLoopDescriptor( storage.getCFE( originalCfe.getLoopDescriptor().getLoopHeader() ).getLoopDescriptor() );
      }
    }
    
    return new ROCfg( leader, aTerminals );
  }
}
