/*
 * Builds a ResourceRegion from a JSON object by reading its start and end line and position; a
 * missing key gives a null field.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;

import org.json.JSONObject;

public final class ResourceRegionParserV1_6 {

  public static ResourceRegion parseResourceRegion (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final ResourceRegion region = new ResourceRegion();
    
    // Each present value must be held as an Integer, since any other type, JSON null included,
    // makes the cast throw ClassCastException.
    region.startLine = (Integer)obj.opt("startLine");
    region.startPos = (Integer)obj.opt("startPos");
    region.endLine = (Integer)obj.opt("endLine");
    region.endPos = (Integer)obj.opt("endPos");
    
    return region;
  }
}
