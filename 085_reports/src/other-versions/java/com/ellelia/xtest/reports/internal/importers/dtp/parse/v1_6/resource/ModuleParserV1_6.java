/*
 * Copies the originalId, name and path strings of a module JSON object into a Module, and returns
 * null for a null object.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource;

import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Module;

/**
 * Static utility to parse Module containers from json objects.
 */
public final class ModuleParserV1_6 {

   public static Module parseModule( JSONObject moduleJson ) {
      if( moduleJson == null ) {
         return null;
      }

      final Module _module = new Module();
      // Each read passes null as the default, so an absent key leaves its field null.
      _module.originalId = moduleJson.optString( "originalId", null );
      _module.name = moduleJson.optString( "name", null );
      _module.path = moduleJson.optString( "path", null );
      return _module;
   }
}
