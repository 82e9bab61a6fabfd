/*
 * Holds a response body as a byte array together with its content type and, optionally, its
 * headers, and offers the body as a copy, a decoded string or a stream. Instances are built within
 * this package or through createUTF8JSONResponse, and NO_CONTENT is a shared empty binary body.
 */
package com.ellelia.xtest.common.httpclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;

public class ResponseContent {

  private final byte[] _abRaw;
  private final ContentType _type;
  private final org.apache.http.Header[] _headers;

  ResponseContent(final byte[] abRaw, final ContentType type) {
    _abRaw= abRaw;
    _type= type;
    _headers = null;
  }

  ResponseContent(final byte[] abRaw, final ContentType type , final Header[] headers) {
    _abRaw= abRaw;
    _type= type;
    _headers = headers;
  }

  public ContentType getType() {
    return _type;
  }

  public Charset getContentTypeCharset() {
    return _type.getCharset();
  }

  public Header[] getHeaders() {
    return _headers;
  }

  /**
   * Compares names ignoring case and returns the first match; null when no headers were given or
   * none matches.
   */
  public String getHeaderString(String headerName) {
    if(_headers != null) {
      for (Header responseHeader : _headers) {
        if (headerName.equalsIgnoreCase(responseHeader.getName())) {
          return responseHeader.getValue();
        }
      }
    }
    return null;
  }

  public byte[] asBytes() {
    return (_abRaw != null) ? _abRaw.clone() : new byte[]{};
  }

  /**
   * Decodes with the content type's charset, or HttpCore's default content charset when the type
   * names none; if that charset name is not supported, the platform default is used.
   */
  public String asString() {
    Charset charset= _type.getCharset();
    if (charset == null){
      charset= HTTP.DEF_CONTENT_CHARSET;
    }
    byte[] ab= asBytes();
    try {
      return new String( ab, charset.name() );
    }
    catch( UnsupportedEncodingException uee ) {
      return new String( ab );
    }
  }

  public InputStream asStream() {
    // Unlike asBytes, this streams over the stored array itself without copying, and returns null
    // rather than an empty stream when there is no body.
    return (_abRaw != null) ? new ByteArrayInputStream( _abRaw ) : null;
  }

  @Override
  public String toString() {
    return asString();
  }

  public static final ResponseContent NO_CONTENT= new ResponseContent( new byte[0], ContentType.DEFAULT_BINARY );

  /**
   * Creates {@link ResponseContent} with UTF-8 JSON content type.
   * @param json JSON string 
   * @return created {@link ResponseContent} object.
   * @throws UnsupportedEncodingException encoding wasn't supported
   */
  public static ResponseContent createUTF8JSONResponse( String json )
      throws UnsupportedEncodingException {
    // Null input gives null, not NO_CONTENT.
    if( json == null ){
      return null;
    }
    
    byte[] encoded= json.getBytes("UTF-8"); //$NON-NLS-1$
    return new ResponseContent( encoded, ContentType.APPLICATION_JSON.withCharset("UTF-8") ); //$NON-NLS-1$
  }

}
