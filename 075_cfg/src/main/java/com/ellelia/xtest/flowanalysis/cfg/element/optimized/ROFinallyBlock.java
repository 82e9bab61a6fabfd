package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.FAElementsStorage;

/**
 * A finally block adds nothing to the try-subordinate block behaviour; it exists so callers can
 * tell it apart by type.
 */
public final class ROFinallyBlock extends ROTrySubordinateBlock implements IFinallyBlock{
    
    private static final long serialVersionUID = -7146907942984665731L;

    /**
     * DEFAULT constructor ONLY FOR SERIALIZATION USAGE
     */
    public ROFinallyBlock(){}
    
    /**
     * Constructor for the finally block.
     * 
     * @param storage elements storage
     * @param cfe the original control flow element
     */
    public ROFinallyBlock(FAElementsStorage storage, IFinallyBlock cfe){
        super(storage, cfe);
    }

}
