package com.ellelia.xtest.reports.internal.importers.dtp.transform;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.FlowAnalysisPathElement;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_7.staticanalysis.FlowAnalysisParserV1_7;
import com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.staticanalysis.FlowAnalysisSerializer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flow analysis counterpart of the code duplicate transformer: parses a DTP JSON array with the
 * version 1.7 parser and serializes the elements as one canonical JSON object.
 */
public final class FlowAnalysisPathResponseTransformer implements
    IStringTransformer {

  /**
   * Converts DTP flow analysis path elements into their canonical form.
   *
   * @param value DTP format string of Flow Analysis tags to be transformed.
   * @return Canonical format string of the flow analysis path elements.
   */
  public String transform(String value) {

    // Only a top-level JSON array is accepted; any other shape makes the org.json constructor
    // throw, and the failure reaches the caller.
    JSONArray elementsArray = new JSONArray(value);
    List<FlowAnalysisPathElement> elements = FlowAnalysisParserV1_7
      .parseFlowAnalysisElements(elementsArray);

    // The canonical form is a single JSON object wrapping the parsed elements, even though the
    // input was an array.
    JSONObject canonicalObj = FlowAnalysisSerializer
      .serializeFlowAnalysisElementsToObject(elements);

    return canonicalObj.toString();
  }
}
