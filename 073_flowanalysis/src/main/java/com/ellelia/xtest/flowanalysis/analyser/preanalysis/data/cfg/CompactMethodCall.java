/*
 * Records one call site in a compact cfg: index, flags, target binary and source method ids,
 * target object type id and enclosing block id. It also holds a back-reference to the owning cfg,
 * which CompactCfg's constructor sets. Equality is identity, but ordering is by owning method
 * unique id, then index.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg;

import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactMethodCall;
import com.ellelia.xtest.flowanalysis.common.text.UString;

public class CompactMethodCall implements ICompactMethodCall {
	private ICompactCfg _compactCfg;
	private final int _index;
	private final long _flags;
	private final String _targetBinaryMethodUniqueId;
	private final String _targetSourceMethodUniqueId;
	private final String _targetObjectTypeId;
    private final int _containingBlockId;

    public CompactMethodCall(
        int index,
        long flags,
        String targetBinaryMethodUniqueId,
        String targetSourceMethodUniqueId,
        String targetObjectTypeId,
        int containingBlockId) {
        _index = index;
        _flags = flags;
        _targetBinaryMethodUniqueId = targetBinaryMethodUniqueId;
        _targetSourceMethodUniqueId = targetSourceMethodUniqueId;
        _targetObjectTypeId = targetObjectTypeId;
        _containingBlockId = containingBlockId;
    }

	@Override
	public ICompactCfg getCompactCfg() {
		return _compactCfg;
	}

	@Override
	public void setCompactCfg(ICompactCfg compactCfg) {
		_compactCfg = compactCfg;
	}

	@Override
	public long getFlags() {
		return _flags;
	}

	@Override
	public String getTargetBinaryMethodUniqueId() {
		return _targetBinaryMethodUniqueId;
	}

    @Override
    public String getTargetSourceMethodUniqueId() {
        return _targetSourceMethodUniqueId;
    }

    @Override
	public String getTargetObjectTypeId() {
		return _targetObjectTypeId;
	}

	@Override
	public int getIndex() {
		return _index;
	}

    @Override
    public int getContainingBlockId() {
        return _containingBlockId;
    }
    
	/**
	 * Delegates to Object, so two calls are equal only when they are the same instance, even
	 * though compareTo may return 0 for them.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

    @Override
    public int compareTo(ICompactMethodCall o) {
        ICompactCfg cfg = getCompactCfg();
        ICompactCfg oCfg = o.getCompactCfg();
        // Compares method ids only when both cfgs are set and the ids differ: a call in method "a"
        // sorts before one in "b" whatever the indices. Otherwise, including a null cfg, indices
        // decide: 3 against 7 gives -1, and equal indices give 0.
        if(cfg != null && oCfg != null && !UString.equals(cfg.getMethodUniqueId(), oCfg.getMethodUniqueId())) {
            return cfg.getMethodUniqueId().compareTo(oCfg.getMethodUniqueId());
        }else{
            return getIndex() == o.getIndex() ? 0 : 
                getIndex() > o.getIndex() ? 1 : -1;
        }
    }
}
