/*
 * Describes a final field by id, type id and value, with equality over all three, so duplicate
 * fields collapse in hash-based sets.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactFinalField;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.text.UString;

public class CompactFinalField implements ICompactFinalField {
	
	private final String _id;
	private final String _typeId;
	private final Value _value;
	public CompactFinalField(String id, String typeId, Value value) {
		_id = id;
		_typeId = typeId;
		_value = value;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public String getTypeId() {
		return _typeId;
	}

	@Override
	public Value getValue() {
		return _value;
	}

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof CompactFinalField)) return false;
        CompactFinalField other = (CompactFinalField) obj;
        return
            UString.equals(_id, other._id) &&
            UString.equals(_typeId, other._typeId) &&
            UObject.equals(_value, other._value);
    }
    @Override
    public int hashCode() {
        int result = 7;
        // _id is dereferenced directly, so it must be non-null; type id and value go through
        // UObject.hashCode. Each step multiplies by 11 starting from 7, so 7 becomes 77 plus the
        // id hash before the type id is mixed in.
        result = 11*result + _id.hashCode();
        result = 11*result + UObject.hashCode(_typeId);
        result = 11*result + UObject.hashCode(_value);
        return result;
    }
}
