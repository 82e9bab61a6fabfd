package com.ellelia.xtest.common.json;

import java.util.Collection;

/**
 * JSON array (an ordered list of values), kept as a Jackson tree.
 */
public class JSONArray extends JacksonArrayImpl {

  /**
   * Creates an empty array.
   */
  public JSONArray() {
    super();
  }

  /**
   * Parses the JSON text of an array.
   * @throws JSONException if the text is not a JSON array
   */
  public JSONArray(String source) throws JSONException {
    // Parse errors reach callers as the unchecked JSONException.
    super(source);
  }

  /**
   * Creates an array of the strings of the collection.
   */
  public JSONArray(Collection<String> collection) {
    super(collection);
  }
}
