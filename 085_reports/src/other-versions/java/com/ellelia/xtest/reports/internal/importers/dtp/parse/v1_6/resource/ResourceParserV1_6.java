/*
 * Maps a resource JSON object onto a Resource by copying its string fields and handing the nested
 * module object to ModuleParserV1_6. A null object yields null.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource;

import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;

/**
 * Static utility to parse Resource containers from json objects.
 */
public final class ResourceParserV1_6 {

   public static Resource parseResource( JSONObject resourceJson ) {
      if( resourceJson == null ) {
         return null;
      }

      final Resource _resource = new Resource();
      _resource.id = resourceJson.optString( "id", null );
      _resource.hash = resourceJson.optString( "hash", null );
      _resource.path = resourceJson.optString( "path", null );
      _resource.moduleRelativePath = resourceJson.optString( "moduleRelativePath", null );
      _resource.sourceControlPath = resourceJson.optString( "sourceControlPath", null );
      _resource.branch = resourceJson.optString( "branch", null );
      // If the module key gives no object, parseModule receives null and returns null, so module
      // stays null rather than becoming an empty Module.
      _resource.module = ModuleParserV1_6.parseModule( resourceJson.optJSONObject( "module" ) );
      _resource.uri = resourceJson.optString( "uri", null );
      return _resource;
   }
}
