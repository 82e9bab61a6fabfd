/*
 * Turns code-duplicate records into org.json structures. Each duplicate becomes one object with
 * its description, a nested resource object and a nested region object, and a list becomes an
 * array in the same order. The object form only wraps that array under the key codeDuplicates,
 * while the finding serializer in this package embeds the bare array.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.CodeDuplicate;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CodeDuplicateSerializer {

  public static JSONObject serializeCodeDuplicatesToObject(List<CodeDuplicate> duplicates) {
    JSONArray array = serializeCodeDuplicatesToArray(duplicates);
    JSONObject obj = new JSONObject();
    obj.put("codeDuplicates", array);
    return obj;
  }

  /**
   * An empty list yields an empty array, and a null list throws as soon as the loop starts.
   */
  public static JSONArray serializeCodeDuplicatesToArray(List<CodeDuplicate> duplicates) {
    JSONArray array = new JSONArray();
    for (CodeDuplicate dup : duplicates) {
      array.put(serializeCodeDuplicate(dup));
    }
    return array;
  }

  private static JSONObject serializeCodeDuplicate(CodeDuplicate dup) {
    JSONObject obj = new JSONObject();
    obj.put("desc", dup.description);
    {
      JSONObject resObj = new JSONObject();
      obj.put("resource", resObj);

      Resource resource = dup.resource;

      // The resource must be non-null because its fields are read without a check. The putOpt
      // calls skip null values, so optional keys are simply absent.
      resObj.put("location", resource.path);
      resObj.put("hash", resource.hash);
      resObj.putOpt("projectResourcePath", resource.moduleRelativePath);
      resObj.putOpt("scPath", resource.sourceControlPath);
      resObj.putOpt("branch", resource.branch);

      if (resource.module != null) {
        resObj.putOpt("projectId", resource.module.originalId);
        resObj.putOpt("projectName", resource.module.name);
        resObj.putOpt("projectPath", resource.module.path);
      }
    }
    {
      JSONObject regionObj = new JSONObject();
      // The region object is attached before it is filled, so a duplicate without a region still
      // carries an empty region object.
      obj.put("region", regionObj);

      if (dup.resourceRegion != null) {
        ResourceRegion region = dup.resourceRegion;

        regionObj.putOpt("startLine", region.startLine);
        regionObj.putOpt("startPos", region.startPos);
        regionObj.putOpt("endLine", region.endLine);
        regionObj.putOpt("endPos", region.endPos);
      }
    }
    return obj;
  }
}
