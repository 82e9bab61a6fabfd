/*
 * Turns a JSON array of flow-analysis path elements into FlowAnalysisPathElement objects, each of
 * which may hold its own nested array of path elements, so the result is a tree.
 * parseFlowAnalysisElements and parseFlowAnalysisElement call each other to walk that tree depth
 * first, and each element also gets a resource, a region and a list of annotations.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_7.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.FlowAnalysisPathElement;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.FlowAnalysisPathElement.Annotation;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceRegionParserV1_6;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FlowAnalysisParserV1_7 {

  /**
   * A null array yields null; an empty array yields an empty list, which also ends recursion at
   * that level.
   */
  public static List<FlowAnalysisPathElement> parseFlowAnalysisElements (JSONArray elementsArray) {

    if (elementsArray == null) {
      return null;
    }

    final List<FlowAnalysisPathElement> elements = new ArrayList<FlowAnalysisPathElement>(elementsArray.length());

    for (Object object : elementsArray) {
      JSONObject elementObj = (JSONObject)object;
      elements.add(parseFlowAnalysisElement(elementObj));
    }

    return elements;
  }
  
  /**
   * Callers must pass a non-null object, since this method has no null guard.
   */
  public static FlowAnalysisPathElement parseFlowAnalysisElement (JSONObject elementObj) {
    FlowAnalysisPathElement element = new FlowAnalysisPathElement();
    element.resource = ResourceParserV1_6.parseResource(elementObj.optJSONObject("resource"));
    // type and description use optString without a default, so a missing key gives an empty string
    // rather than null.
    element.type = elementObj.optString("type");
    element.description = elementObj.optString("description");
    JSONObject region = elementObj.optJSONObject("region");
    element.resourceRegion = ResourceRegionParserV1_6.parseResourceRegion(region);
    
    element.annotations = parseAnnotations(elementObj.optJSONArray("flowAnalysisAnnotations"));
    
    // Recursion stops at an element that has no flowAnalysisPathElements array, whose child list
    // is then null.
    element.flowAnalysisPathElements = parseFlowAnalysisElements(elementObj.optJSONArray("flowAnalysisPathElements"));
    return element;
  }
  
  private static List<Annotation> parseAnnotations (JSONArray annotationsArray) {
    
    if( annotationsArray == null ) {
      return null;
    }
    
    List<Annotation> res = new ArrayList<Annotation>(annotationsArray.length());
    for (Object object : annotationsArray) {
      JSONObject elementObj = (JSONObject)object;
      Annotation ann = new Annotation();
      // kind and message are required: getString throws JSONException when either is missing, and
      // it propagates out of this parser.
      ann.kind = elementObj.getString("kind");
      ann.message = elementObj.getString("message");
      res.add(ann);
    }
    
    return res;
  }

}
