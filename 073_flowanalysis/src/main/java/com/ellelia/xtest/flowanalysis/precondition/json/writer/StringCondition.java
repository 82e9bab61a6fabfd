/*
 * Holds a fixed condition text and writes it out as a quoted JSON string, after
 * UPreconditionJSONWriter.cleanString has processed the text, prefixed by the caller's indent.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

/**
 * 
 * A String based condition.
 * 
 *
 */
public class StringCondition implements IBaseCondition {
    private final String _sCondition;

    public StringCondition(String sCondition) {
        _sCondition = sCondition;
    }

    @Override
    public String getConditionValue() {
        return _sCondition;
    }


    @Override
    public String dumpCondition(String indent) {
        StringBuilder sb = new StringBuilder();
        sb.append(indent);
        sb.append("\"");
        // The raw text is returned unchanged by getConditionValue; only this dumped form is
        // cleaned and quoted.
        sb.append(UPreconditionJSONWriter.cleanString(_sCondition));
        sb.append("\"");
        return sb.toString();
    }
}
