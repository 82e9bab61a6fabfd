/*
 * Turns a CFG into a read-only ROCfg by routing every element through an IFAElementsStorage, which
 * keeps one replacement per original. The work runs in passes. First the graph's terminals and the
 * terminals of every exception block reached are mapped. Next a copy is created for each element,
 * and the first element becomes the leader. Each copy is then initialized once all copies exist in
 * the storage. Finally, loop descriptors are filled in from the copies of the loop headers.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.FAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphForwardAllIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.common.Logger;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class UOptimizedCfg
{

  private UOptimizedCfg()
    {
      // not for instantiation
    }

  public static ICfg optimize( ICfg cfg )
    {
      return optimize( cfg, new FAElementsStorage() );
    }

  public static ICfg optimize( ICfg cfg, IFAElementsStorage storage )
    {
      // The cast holds because getElements creates its result with the same component type as the
      // input array.
      IPossibleTerminal[] aTerminals = (IPossibleTerminal[])storage.getElements( cfg.getTerminals() );

      // The identity map is used as a set, so each distinct exception block is collected once.
      Map<IExceptionBlock, IExceptionBlock> exceptionBlocks = new IdentityHashMap<IExceptionBlock, IExceptionBlock>();

      for( FlowGraphIterator iterator = FlowGraphForwardAllIterator.iterator( cfg ); iterator.hasNext(); ) {
        final IExceptionBlock block = iterator.next().getContainingBlock();
        if( block != null ) {
          exceptionBlocks.put( block, block );
        }
      }
      // The result is discarded; the call only fills the storage with copies of each block's
      // terminals.
      for( Iterator<IExceptionBlock> iter = exceptionBlocks.keySet().iterator(); iter.hasNext(); ) {
        storage.getElements( iter.next().getTerminals() );
      }
      IControlFlowElement leader = null;

      FlowGraphIterator iterator = FlowGraphForwardAllIterator.iterator( cfg );
      // The first element from the forward iterator becomes the leader; the others are only
      // created and cached in the storage here.
      if( iterator.hasNext() ) {
        leader = storage.getCFE( iterator.next() );
        while( iterator.hasNext() ) {
          storage.getCFE( iterator.next() );
        }
      }

      // For an empty graph the leader stays null, initialization is skipped and ROCfg receives a
      // null leader.
      if( leader != null ) {
        iterator = FlowGraphForwardAllIterator.iterator( cfg );
        IControlFlowElement originalCfe = null;
        while( iterator.hasNext() ) {
          originalCfe = iterator.next();
          IControlFlowElement cfe = storage.getCFE( originalCfe );
          // getCFE returns the original element when no RO type matches it; such elements are
          // logged and left uninitialized.
          if( cfe instanceof ROControlFlowElement ) {
            ((ROControlFlowElement)cfe).initialize( storage, originalCfe );
          } else {
            Logger.INSTANCE.warn( "Not RO implementation has been returned for the source CFE: " + originalCfe );
          }
        }
      }

      for( Iterator<IControlFlowElement> iter = cfg.iterator(); iter.hasNext(); ) {
        IControlFlowElement originalCfe = iter.next();
        IControlFlowElement cfe = storage.getCFE( originalCfe );

        // A copy with no loop descriptor takes the descriptor already held by the copy of its
        // original loop header.
        if( cfe.getLoopDescriptor() == null && originalCfe.getLoopDescriptor() != null ) {
          cfe.setLoopDescriptor( storage.getCFE( originalCfe.getLoopDescriptor().getLoopHeader() ).getLoopDescriptor() );
        }
      }

      return new ROCfg( leader, aTerminals );
    }
}
