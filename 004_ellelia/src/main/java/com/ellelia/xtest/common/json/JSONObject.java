package com.ellelia.xtest.common.json;

/**
 * JSON object (a set of named values), kept as a Jackson tree.
 */
public class JSONObject extends JacksonObjectImpl {

  /**
   * Creates an empty object.
   */
  public JSONObject() {
    super();
  }

  /**
   * Parses the JSON text of an object.
   * @throws JSONException if the text is not a JSON object
   */
  public JSONObject(String source) throws JSONException {
    // Throws the unchecked JSONException, so callers need no throws clause.
    super(source);
  }

  /**
   * Wraps a value for JSON: a string stays as it is, any other value becomes a JSON node whose
   * text is the JSON form of the value.
   */
  public static Object wrap(Object object) {
    return wrapImpl(object);
  }
}
