/*
 * Turns a JSON array of code-duplicate records into a list of CodeDuplicate objects, each with a
 * description, a resource and an optional region, passing resource and region parsing to the
 * shared v1_6 resource parsers.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.CodeDuplicate;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceRegionParserV1_6;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CodeDuplicateParserV1_6 {

  /**
   * A null array gives null rather than an empty list, and every element must be a JSON object or
   * the cast throws ClassCastException.
   */
  public static List<CodeDuplicate> parseCodeDuplicates( JSONArray array ) {
    if( array == null ) {
      return null;
    }

    final List<CodeDuplicate> duplicates = new ArrayList<>( array.length() );
    final Iterator<Object> iter = array.iterator();
    while( iter.hasNext() ) {
      final JSONObject obj = (JSONObject)iter.next();
      duplicates.add( parseCodeDuplicate( obj ) );
    }

    return duplicates;
  }


  private static CodeDuplicate parseCodeDuplicate( JSONObject obj ) {
    final CodeDuplicate dup = new CodeDuplicate();
    // Description and resource are required: getString and getJSONObject throw JSONException when
    // the key is missing, while the region may be absent.
    dup.description = obj.getString( "description" );
    dup.resource = ResourceParserV1_6.parseResource( obj.getJSONObject( "resource" ) );
    dup.resourceRegion = ResourceRegionParserV1_6.parseResourceRegion( obj.optJSONObject( "region" ) );
    return dup;
  }

}
