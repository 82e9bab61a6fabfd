/*
 * Holds a response body as raw bytes, together with its content type and, optionally, its headers.
 * Callers can read it as a copied byte array, as text decoded with the type's charset, or as a
 * stream. Headers are null when the two-argument constructor was used.
 */
package com.ellelia.xtest.common.httpclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;

public class ResponseContent {
  /**
   * Shared empty binary response.
   */
  public static final ResponseContent NO_CONTENT = new ResponseContent(new byte[0], ContentType.DEFAULT_BINARY);
  private final byte[] _abRaw;
  private final ContentType _type;
  private final Header[] _headers;
  
  ResponseContent(byte[] raw, ContentType type) {
    _abRaw = raw;
    _type = type;
    _headers = null;
  }
  
  ResponseContent(byte[] raw, ContentType type, Header[] headers) {
      _abRaw = raw;
      _type = type;
      _headers = headers;
  }
  
  public ContentType getType() {
    return _type;
  }
  
  /**
   * Get response headers.
   * @return response headers or null if there was no request for headers 
   */
  public Header[] getHeaders() {
    return _headers;
  }
  
  /**
   * Get string content for given header.
   * @param name header name
   * @return header value or null if the header is missing in response
   */
  public String getHeaderString(String name) {
    if (_headers != null) {
      for (Header header : _headers) {
        // Header names are compared case-insensitively, and the first match wins.
        if (name.equalsIgnoreCase(header.getName())) {
          return header.getValue();
        }
      }
    }
    return null;
  }
  
  public byte[] asBytes() {
    // Returns a copy so callers cannot change the stored body; a null body gives an empty array.
    return _abRaw != null ? _abRaw.clone() : new byte[0];
  }
  
  public String asString() {
    Charset charset = _type.getCharset();
    if (charset == null) {
      // Falls back to ISO-8859-1, which is HTTP.DEF_CONTENT_CHARSET, when the type names no
      // charset.
      charset = HTTP.DEF_CONTENT_CHARSET;
    }
    byte[] ab = asBytes();
    try {
      // If the charset name is not supported, decoding falls back to the platform default charset.
      return new String(ab, charset.name());
    } catch (UnsupportedEncodingException e) {
      // pick default
      return new String(ab);
    }
  }
  
  public InputStream asStream() {
    // Unlike asBytes, this reads the stored array without copying and returns null for a null
    // body.
    return _abRaw != null ? new ByteArrayInputStream(_abRaw) : null;
  }
  
  @Override
  public String toString() {
    return asString();
  }
  
  public static ResponseContent createUTF8JSONResponse(String json) throws UnsupportedEncodingException {
    // A null input gives null, not NO_CONTENT.
    if (json == null) return null;

    Charset utf8 = StandardCharsets.UTF_8;
    byte[] encoded = json.getBytes(utf8.name());

    return new ResponseContent(encoded, ContentType.APPLICATION_JSON.withCharset(utf8));
  }
}
