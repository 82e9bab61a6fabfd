/*
 * Turns a textual response holding a JSON array of flow analysis path elements into canonical JSON
 * text. FlowAnalysisParserV1_7 builds the element list, and FlowAnalysisSerializer wraps it in one
 * object whose string form is returned.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.transform;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.FlowAnalysisPathElement;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_7.staticanalysis.FlowAnalysisParserV1_7;
import com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.staticanalysis.FlowAnalysisSerializer;

import java.util.List;

public final class FlowAnalysisPathResponseTransformer implements IStringTransformer {
    @Override
    public String transform(String value) {
        // The whole input must be the text of a JSON array of path elements.
        JSONArray elementsArray = new JSONArray(value);
        List<FlowAnalysisPathElement> elements = FlowAnalysisParserV1_7.parseFlowAnalysisElements(elementsArray);
        JSONObject canonicalObj = FlowAnalysisSerializer.serializeFlowAnalysisElementsToObject(elements);
        return canonicalObj.toString();
    }
}
