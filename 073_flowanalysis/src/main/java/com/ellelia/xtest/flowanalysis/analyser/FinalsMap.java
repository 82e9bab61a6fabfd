/*
 * Answers queries for the constant value and simple type of final fields, using two maps keyed by
 * field. Each query resolves the variable to a field through FinalsMapBuilder.getField and then
 * reads one map. It returns null when the variable models no field or when the field has no entry.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelType;

import java.io.Serializable;
import java.util.Map;

public class FinalsMap implements IFinalsMap, Serializable {

    private static final long serialVersionUID = 8359921994368123907L;

    private Map<IModelField, Value> _valueMap = null;
    private Map<IModelField, IModelType> _typeMap = null;

    /**
     * Keeps the passed maps by reference, so entries added to them afterwards show up in lookups.
     */
    FinalsMap(Map<IModelField, Value> valueMap, Map<IModelField, IModelType> typeMap) {
        _valueMap = valueMap;
        _typeMap = typeMap;
    }

    /**
     * @return final value for specified variable
     */
    @Override
    public Value getFinalValue(ILValue variable) {
        IModelField field = FinalsMapBuilder.getField(variable);
        if (field != null) {
            return _valueMap.get(field);
        }
        return null;
    }

    /**
     * @return final type for specified variable
     */
    @Override
    public IModelType getFinalType(ILValue variable) {
        IModelField field = FinalsMapBuilder.getField(variable);
        if (field != null) {
            return _typeMap.get(field);
        }
        return null;
    }

}
