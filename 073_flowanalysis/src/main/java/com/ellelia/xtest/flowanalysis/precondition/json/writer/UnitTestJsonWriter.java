/*
 * Turns a JSONObject into text by wrapping it in a RootJSONObject and rendering it with no indent.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import org.json.JSONObject;

public class UnitTestJsonWriter {
  /**
   * The private constructor prevents instantiation, since only the static convert method is meant
   * to be used.
   */
  private UnitTestJsonWriter() {}
  
  public static String convert(JSONObject jsonObject) {
    RootJSONObject root = new RootJSONObject(jsonObject);
    return root.toString("");
  }


}
