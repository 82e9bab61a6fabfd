/*
 * Builds a Module from a JSON object by copying originalId, name and path; a missing or JSON-null
 * key leaves its field null, and a null object yields null.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Module;

import org.json.JSONObject;

public final class ModuleParserV1_6 {

  public static Module parseModule (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final Module module = new Module();
    
    module.originalId = obj.optString("originalId", null);
    module.name = obj.optString("name", null);
    module.path = obj.optString("path", null);
    
    return module;
  }
}
