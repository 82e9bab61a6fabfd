/*
 * Pairs a constant variable's id with its constant value and gives it value equality, so sets of
 * these compare by content.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactConstantVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;

public class CompactConstantVariable implements ICompactConstantVariable {
	
	private final String _id;
	private final Constant _constValue;
	public CompactConstantVariable(String id, Constant constValue) {
		_id = id;
		_constValue = constValue;
	}
	
	@Override
	public String getId() {
		return _id;
	}

	@Override
	public Constant getValue() {
		return _constValue;
	}

    @Override
    public boolean equals(Object obj) {
        // Accepts CompactConstantVariable and its subclasses only; any other
        // ICompactConstantVariable is unequal.
        if(!(obj instanceof CompactConstantVariable)) return false;
        CompactConstantVariable other = (CompactConstantVariable) obj;
        return
            UString.equals(_id, other._id) &&
            UObject.equals(_constValue, other._constValue);
    }
    @Override
    public int hashCode() {
        int result = 7;
        // _id must be non-null here or hashing throws. A null value is skipped, so id "x" with no
        // value hashes to 77 + "x".hashCode().
        result = 11*result + _id.hashCode();
        if(_constValue != null)
        result = 11*result + _constValue.hashCode();
        return result;
    }
    
}
