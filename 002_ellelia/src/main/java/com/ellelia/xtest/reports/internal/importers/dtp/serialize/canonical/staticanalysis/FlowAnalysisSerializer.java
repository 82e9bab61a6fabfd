/*
 * Converts a flow-analysis path, a list of elements that may hold further element lists, into
 * JSON. Each element becomes a flat object with its type, description, file location and project
 * fields, region bounds and optional annotations. Its child elements are added under the key
 * elements by recursing through the array builder. The public entry point wraps the top-level
 * array the same way, so the outer object and every nested element use one shape for children.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Module;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.FlowAnalysisPathElement;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FlowAnalysisSerializer {

  public static JSONObject serializeFlowAnalysisElementsToObject(
      List<FlowAnalysisPathElement> elements) {

    JSONArray array = serializeFlowAnalysisElements(elements);
    JSONObject obj = new JSONObject();
    obj.put("elements", array);
    return obj;
  }

  private static JSONArray serializeFlowAnalysisElements(List<FlowAnalysisPathElement> elements) {
    JSONArray elementsArray = new JSONArray();

    for (FlowAnalysisPathElement element : elements) {
      elementsArray.put(serializeFlowAnalysisElement(element));
    }

    return elementsArray;
  }

  /**
   * Region and project keys are written flat onto the element object rather than nested, unlike
   * the code-duplicate output.
   */
  private static JSONObject serializeFlowAnalysisElement(FlowAnalysisPathElement element) {
    JSONObject obj = new JSONObject();

    obj.put("type", element.type);

    // The resource must be non-null, since its path is read directly. Each putOpt below omits a
    // key whose value is null.
    Resource resource = element.resource;

    obj.put("path", resource.path);

    ResourceRegion resourceRegion = element.resourceRegion;
    if (resourceRegion != null) {
      obj.putOpt("startLine", resourceRegion.startLine);
      obj.putOpt("startPos", resourceRegion.startPos);
      obj.putOpt("endLine", resourceRegion.endLine);
      obj.putOpt("endPos", resourceRegion.endPos);
    }

    obj.put("desc", element.description);

    obj.putOpt("sourceControlPath", resource.sourceControlPath);
    obj.putOpt("branch", resource.branch);

    obj.putOpt("fileHash", resource.hash);

    Module module = resource.module;
    if (module != null) {
      obj.putOpt("projectPath", module.path);
      obj.putOpt("projectId", module.originalId);
      obj.putOpt("projectName", module.name);
    }

    obj.putOpt("projectResourcePath", resource.moduleRelativePath);

    if (element.annotations != null) {
      obj.put("annotations", serializeAnnotations(element.annotations));
    }

    if (element.flowAnalysisPathElements != null) {
      // Recursing here gives a depth-first walk whose call depth grows with the nesting depth of
      // the path.
      obj.put("elements", serializeFlowAnalysisElements(element.flowAnalysisPathElements));
    }

    return obj;
  }

  private static JSONArray serializeAnnotations(
      List<FlowAnalysisPathElement.Annotation> annotations) {
    JSONArray res = new JSONArray();

    // A fresh object is created on each pass, so every annotation gets its own entry even though
    // the variable is declared outside the loop.
    JSONObject obj = null;

    for (FlowAnalysisPathElement.Annotation annotation : annotations) {
      obj = new JSONObject();
      obj.put("kind", annotation.kind);
      obj.put("message", annotation.message);
      res.put(obj);
    }

    return res;
  }
}
