/*
 * Gathers the results of every input into one JSON object of the form {"results": [...]} and keeps
 * it in a static field that `getResultJSON` reads. It then writes that object, indented by four
 * spaces, to the configured output file. Each call to `write(List)` replaces the kept object, so
 * `getResultJSON` returns the last one built, or null before any call.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.common.dev.UTesting;
import com.ellelia.xtest.flowanalysis.precondition.json.PreconditionResult;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreConditionWriter {
  
  private static JSONObject _result;
  
  public static JSONObject getResultJSON() {
    return _result;
  }
  
  public static void write(List<PreConditionInputData> inputData) {
    _result = new JSONObject();
    JSONArray results = new JSONArray();
    for (PreConditionInputData preConditionInputData : inputData) {
      for (PreconditionResult preconditionResult : preConditionInputData.getResults()) {
         results.put(preconditionResult.dumpToJSONObject()); 
      }
    }
    _result.put("results", results);
    // Under unit testing the object is built and kept for `getResultJSON`, but no file is written.
    if(UTesting.isUnitTesting()){
      return;
    }
    write(
        _result, 
        FAGlobalProperties.INSTANCE.getUtaOutputFile());
  }

  /**
   * A null path writes nothing. Any exception while opening or writing is reported on standard
   * error and not rethrown, so a failed write may leave a partial or missing file.
   */
  public static void write(JSONObject jsonObject, String filePath) {
    if (filePath == null) {
      return;
    }
    FileWriter file = null;
    try {
        file = new FileWriter(filePath);
        file.write(jsonObject.toString(4));
        file.close();
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }    
  }
}
