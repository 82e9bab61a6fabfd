/*
 * Builds the precondition input provider from a JSON file named in the global properties. The
 * empty provider is returned when the feature is off, when no file is set, or when the file is
 * missing. Otherwise each inputData item becomes a specific-lines or an all-lines input. A missing
 * string key falls back to the "*" wildcard, except the target object type, which stays null.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.input.IPreconditionInputProvider;
import com.ellelia.xtest.flowanalysis.precondition.input.PreconditionInputProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreConditionReader {

  public static JSONObject loadJSONObject(File file) {
    // A missing path or a directory yields null rather than an exception; a malformed file still
    // throws from the JSONObject constructor.
    if (file.exists() && file.isFile()) {
      String sFile = UIO.readFileIntoString(file);
      return new JSONObject(sFile);
    }
    
    return null;
  }
  
  public static IPreconditionInputProvider getPreconditionProvider() {
    if (!FAGlobalProperties.INSTANCE.isUtaEnabled()) {
      return IPreconditionInputProvider.EMPTY;
    }
    
    String sInputFile = FAGlobalProperties.INSTANCE.getUtaInputFile();
    if (sInputFile == null) {
      return IPreconditionInputProvider.EMPTY;
    }
    
    JSONObject rootObject = loadJSONObject(new File(sInputFile));
    if (rootObject == null) {
      return IPreconditionInputProvider.EMPTY;
    }
    JSONArray inputData = rootObject.getJSONArray(IPreconditionKeys.INPUT_DATA);
    List<PreconditionInput> result = new LinkedList<>();
    for (int i = 0; i < inputData.length(); i++) {
      // The cast requires every inputData element to be an object; any other element throws
      // ClassCastException.
      JSONObject item = (JSONObject)inputData.get(i);
      PreconditionInput input = create(item);
      result.add(input);
    }
    
    return new PreconditionInputProvider(result);
  }
  
  private static String getValue(JSONObject item, String sKey, String sDefault) {
    if (item.has(sKey)) {
      return item.getString(sKey);
    }
    return sDefault;
  }
  
  private static PreconditionInput create(JSONObject item) {
    String sEntryPointMethod = getValue(item, IPreconditionKeys.ENTRY_POINT_METHOD, "*");
    String sEntryPointFile = getValue(item, IPreconditionKeys.ENTRY_POINT_FILE, "*");
    String sTargetObjectType = getValue(item, IPreconditionKeys.TARGET_OBJECT_TYPE, null);
    String sLinePointFile = getValue(item, IPreconditionKeys.FILE_NAME, "*");
    
    // The presence of "lines" selects SpecificLinesInput even when the array is empty, and an
    // empty array then matches no line. Without the key, AllLinesInput matches every line. Each
    // element must be an integer or getInt throws.
    if (item.has(IPreconditionKeys.LINES)) {
      JSONArray lines = item.getJSONArray(IPreconditionKeys.LINES);
      int[] aLines = new int[lines.length()];
      for (int i = 0; i < lines.length(); i++) {
        aLines[i] = lines.getInt(i);
      }
      return new SpecificLinesInput(sEntryPointMethod, sEntryPointFile, sTargetObjectType, sLinePointFile, aLines, new ArrayList<String>());
    }
    
    return new AllLinesInput(sEntryPointMethod, sEntryPointFile, sTargetObjectType, sLinePointFile, new ArrayList<String>());
  }

}
