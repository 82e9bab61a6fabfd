/*
 * Record for one exception-handling block of a compact cfg: its id, the id of the block containing
 * it, its BlockType, the ids of its catch blocks, a catch-all flag and the caught type ids.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg;

import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactExceptionBlock;

import java.util.Set;

/**
 * Uses Object identity equality, so blocks with the same data stay distinct in hash sets.
 */
public class CompactExceptionBlock implements ICompactExceptionBlock {

    private final int _id;
    private final int _containingBlockId;
    private final BlockType _blockType;
    /**
     * The set and the array are stored and returned as passed, not copied, so changes made through
     * either getter alter this block.
     */
    private final Set<Integer> _catchBlocksIds;
    private final boolean _bIsCatchAll;
    private final String[] _sCaughtTypeIds;

    public CompactExceptionBlock(
        int id,
        int containingBlockId,
        BlockType blockType,
        Set<Integer> catchBlocksIds,
        boolean bIsCatchAll,
        String[] sCaughtTypeIds) {
        _id = id;
        _containingBlockId = containingBlockId;
        _blockType = blockType;
        _catchBlocksIds = catchBlocksIds;
        _bIsCatchAll = bIsCatchAll;
        _sCaughtTypeIds = sCaughtTypeIds;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public int getContainingBlockId() {
        return _containingBlockId;
    }

    @Override
    public BlockType getBlockType() {
        return _blockType;
    }

    @Override
    public Set<Integer> getCatchBlocksIds() {
        return _catchBlocksIds;
    }

    @Override
    public boolean isCatchAll() {
        return _bIsCatchAll;
    }

    @Override
    public String[] getCaughtTypeIds() {
        return _sCaughtTypeIds;
    }
}
