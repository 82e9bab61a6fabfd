package com.ellelia.xtest.common.json;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON text to a writer as a stream of calls: <code>object()</code>, <code>key(..)</code>,
 * <code>value(..)</code>, <code>endObject()</code>, <code>array()</code>, <code>endArray()</code>.
 */
public class JSONWriter {

  private final JsonGenerator _generator;

  public JSONWriter(Writer writer) {
    try {
      _generator = JSON.getObjectMapper().getFactory().createGenerator(writer);
    } catch (IOException e) {
      throw new JSONException(e);
    }
    // The caller keeps ownership of the writer: closing the generator does not close it.
    _generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
  }

  public JSONWriter object() throws JSONException {
    return write(() -> _generator.writeStartObject());
  }

  public JSONWriter endObject() throws JSONException {
    return write(() -> _generator.writeEndObject());
  }

  public JSONWriter array() throws JSONException {
    return write(() -> _generator.writeStartArray());
  }

  public JSONWriter endArray() throws JSONException {
    return write(() -> _generator.writeEndArray());
  }

  public JSONWriter key(String sKey) throws JSONException {
    // Null is rejected here with its own message before the generator sees it.
    if (sKey == null) {
      throw new JSONException("Null key.");
    }
    return write(() -> _generator.writeFieldName(sKey));
  }

  public JSONWriter value(String sValue) throws JSONException {
    return write(() -> _generator.writeString(sValue));
  }

  public JSONWriter value(long value) throws JSONException {
    return write(() -> _generator.writeNumber(value));
  }

  public JSONWriter value(double value) throws JSONException {
    return write(() -> _generator.writeNumber(value));
  }

  public JSONWriter value(boolean value) throws JSONException {
    return write(() -> _generator.writeBoolean(value));
  }

  public JSONWriter value(Object value) throws JSONException {
    return write(() -> _generator.writeObject(value));
  }

  /**
   * Writes the buffered text to the writer.
   */
  public void flush() throws JSONException {
    // Output may stay buffered in the generator until this is called.
    write(() -> _generator.flush());
  }

  private interface IWrite {
    void run() throws IOException;
  }

  private JSONWriter write(IWrite write) {
    try {
      write.run();
    } catch (IOException | IllegalStateException e) {
      throw new JSONException(e);
    }
    return this;
  }
}
