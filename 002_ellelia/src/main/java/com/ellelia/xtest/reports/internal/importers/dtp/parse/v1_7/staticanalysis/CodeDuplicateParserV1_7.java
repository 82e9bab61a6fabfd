/*
 * Turns a JSON array of code-duplicate entries into CodeDuplicate objects, each with a
 * description, a resource and an optional region; a null array yields null, and elements must be
 * JSON objects.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_7.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.CodeDuplicate;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceRegionParserV1_6;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CodeDuplicateParserV1_7 {

  public static List<CodeDuplicate> parseCodeDuplicates (JSONArray array) {
    
    if (array == null) {
      return null;
    }
    
    final List<CodeDuplicate> duplicates = new ArrayList<CodeDuplicate>(array.length());
    
    for (Object object : array) {
      JSONObject obj = (JSONObject)object;
      duplicates.add(parseCodeDuplicate(obj));
    }

    return duplicates;
  }
  
  private static CodeDuplicate parseCodeDuplicate (JSONObject obj) {
    
    CodeDuplicate dup = new CodeDuplicate();
    // description and resource are required: getString and getJSONObject throw JSONException when
    // the key is missing or of the wrong type, which ends parsing of the whole list.
    dup.description = obj.getString("description");
    dup.resource = ResourceParserV1_6.parseResource(obj.getJSONObject("resource"));
    // The region alone is optional and becomes null when absent.
    dup.resourceRegion = ResourceRegionParserV1_6.parseResourceRegion(obj.optJSONObject("region"));
    return dup;
  }
}
