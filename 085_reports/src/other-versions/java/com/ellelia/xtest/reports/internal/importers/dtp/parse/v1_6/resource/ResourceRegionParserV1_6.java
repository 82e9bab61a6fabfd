/*
 * Reads the four line and position bounds of a region JSON object into a ResourceRegion, returning
 * null for a null object.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource;

import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;

/**
 * Static utility to parse Resource Region containers from json objects.
 */
public final class ResourceRegionParserV1_6 {

   public static ResourceRegion parseResourceRegion( JSONObject resourceRegion ) {
      if( resourceRegion == null ) {
         return null;
      }

      final ResourceRegion _resourceRegion = new ResourceRegion();
      // Integer fields with a null default keep a missing bound apart from a real zero: a region
      // with only startLine 12 gets startPos null, not 0.
      _resourceRegion.startLine = resourceRegion.optInteger( "startLine", null );
      _resourceRegion.startPos = resourceRegion.optInteger( "startPos", null );
      _resourceRegion.endLine = resourceRegion.optInteger( "endLine", null );
      _resourceRegion.endPos = resourceRegion.optInteger( "endPos", null );
      return _resourceRegion;
   }
}
