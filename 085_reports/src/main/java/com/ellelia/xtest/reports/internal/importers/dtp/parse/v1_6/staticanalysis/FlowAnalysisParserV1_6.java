/*
 * Parses flow-analysis path elements, which form a tree: each element holds its resource, type,
 * description and region, plus a nested list of child elements. The list parser and the element
 * parser call each other, so recursion depth follows the nesting depth of the JSON and each level
 * of children is built by the same code as the top level.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.FlowAnalysisPathElement;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceRegionParserV1_6;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FlowAnalysisParserV1_6 {

  /**
   * A missing array gives null, so a leaf element ends up with a null child list rather than an
   * empty one.
   */
  public static List<FlowAnalysisPathElement> parseFlowAnalysisElements( JSONArray elementsArray ) {
    if( elementsArray == null ) {
      return null;
    }

    final List<FlowAnalysisPathElement> elements = new ArrayList<>( elementsArray.length() );
    final Iterator<Object> elementObjIter = elementsArray.iterator();
    while( elementObjIter.hasNext() ) {
      final JSONObject elementObj = (JSONObject)elementObjIter.next();
      elements.add( parseFlowAnalysisElement( elementObj ) );
    }

    return elements;
  }


  public static FlowAnalysisPathElement parseFlowAnalysisElement( JSONObject elementObj ) {
    final FlowAnalysisPathElement element = new FlowAnalysisPathElement();
    element.resource = ResourceParserV1_6.parseResource( elementObj.optJSONObject( "resource" ) );
    // Every field of an element is optional, and a missing type or description becomes an empty
    // string through optString.
    element.type = elementObj.optString( "type" );
    element.description = elementObj.optString( "description" );
    final JSONObject region = elementObj.optJSONObject( "region" );
    element.resourceRegion = ResourceRegionParserV1_6.parseResourceRegion( region );
    element.flowAnalysisPathElements =
      parseFlowAnalysisElements( elementObj.optJSONArray( "flowAnalysisPathElements" ) );
    return element;
  }

}
