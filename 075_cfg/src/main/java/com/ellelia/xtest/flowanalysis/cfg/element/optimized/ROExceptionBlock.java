/*
 * Read-only exception block that also records its enclosing exception block, taken as the
 * storage's counterpart of the source's one, after the superclass constructor has copied the graph
 * contents. It iterates forward through its elements with the exception-block iterator. Writing
 * and reading handle the enclosing block under its own key, after the superclass has handled the
 * graph.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.FAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.ForwardExceptionBlockIterator;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

/**
 * Implementation of exception block CFG element.
 */
abstract class ROExceptionBlock extends ROCfg implements IExceptionBlock {

    private static final long serialVersionUID = 7931942734009453424L;

    /**
     * Stays null for a block that is not nested in another exception block.
     */
    private IExceptionBlock _containingBlock = null;
    
    private static final String _BLOCK = "block";
    
    /**
     * DEFAULT constructor ONLY FOR SERIALIZATION USAGE
     */
    ROExceptionBlock(){}

    /**
     * @param storage elements storage
     * @param source source CFG
     */
    ROExceptionBlock(FAElementsStorage storage, IExceptionBlock source) {
        super(storage, source);
        
        IExceptionBlock containingBlock = source.getContainingBlock();
        if(containingBlock != null){
          // Mapped through the storage so the reference points at the storage's element for that
          // block, not at the source graph.
          _containingBlock = storage.getExceptionBlock(containingBlock);
        }
    }

    /*
     * Class : ExceptionBlock
     * 
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock#getContainingBlock()
     */
    public final IExceptionBlock getContainingBlock() {
        return _containingBlock;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.xtest.flowanalysis.cfg.iterator.CfgElement#iterator()
     */
    @Override
    public FlowGraphIterator iterator() {
        return ForwardExceptionBlockIterator.iterator(this);
    }
    
    @Override
    public void processCfg(ICfgProcessor pWriter) {
        super.processCfg(pWriter);
        
        pWriter.processBlock(_containingBlock, _BLOCK);
    }
    
    @Override
    public void readCfg(ICfgReadProcessor pReader) {
        super.readCfg(pReader);
        
        // Read under the same key that processCfg writes.
        _containingBlock = pReader.readBlock(_BLOCK);
    }
}
