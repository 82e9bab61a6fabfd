/*
 * Builds a Resource from a JSON object, copying its string keys with null for any missing key and
 * handing the nested module object to ModuleParserV1_6. A null input yields null.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;

import org.json.JSONObject;

public final class ResourceParserV1_6 {

  public static Resource parseResource (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final Resource resource = new Resource();
    
    resource.id = obj.optString("id", null);
    resource.hash = obj.optString("hash", null);
    resource.path = obj.optString("path", null);
    resource.moduleRelativePath = obj.optString("moduleRelativePath", null);
    resource.sourceControlPath = obj.optString("sourceControlPath", null);
    resource.branch = obj.optString("branch", null);
    
    // A missing or non-object module key passes null to the module parser, which returns null, so
    // resource.module stays null.
    resource.module = ModuleParserV1_6.parseModule(obj.optJSONObject("module"));
    
    resource.uri = obj.optString("uri", null);
    return resource;
  }
}
