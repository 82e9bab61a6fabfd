/*
 * Records a throw site in a compact cfg by index, thrown type id and enclosing block id, with a
 * back-reference to the owning cfg that CompactCfg's constructor sets. Equality and hashing use
 * the three data fields.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactThrowStatement;
import com.ellelia.xtest.flowanalysis.common.text.UString;

public class CompactThrowStatement implements ICompactThrowStatement {
	private ICompactCfg _compactCfg;
	private final int _index;
	private final String _sThrownTypeId;
    private final int _containingBlockId;
    
    public CompactThrowStatement(int index, String sThrownTypeId, int containingBlockId) {
        _index = index;
        _sThrownTypeId = sThrownTypeId;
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
	public int getIndex() {
		return _index;
	}
	
	@Override
	public String getThrownTypeId() {
	    return _sThrownTypeId;
	}

	@Override
    public int getContainingBlockId() {
        return _containingBlockId;
    }
	
    @Override
    public boolean equals(Object obj) {
        // The cfg back-reference is not compared, so matching throws from different cfgs are
        // equal.
        if(!(obj instanceof CompactThrowStatement)) return false;
        CompactThrowStatement other = (CompactThrowStatement) obj;
        return
            _index == other._index &&
            _containingBlockId == other._containingBlockId &&
            UString.equals(_sThrownTypeId, other._sThrownTypeId);
    }
    
    @Override
    public int hashCode() {
        // Starting at 4 and multiplying by 9: index 2, block 1 and a type hash h give 9*(9*(9*4 +
        // 2) + h) + 1 = 3079 + 9h.
        int result = 4;
        result = 9*result + _index;
        result = 9*result + UObject.hashCode(_sThrownTypeId);
        result = 9*result + _containingBlockId;
        return result;
    }
}
