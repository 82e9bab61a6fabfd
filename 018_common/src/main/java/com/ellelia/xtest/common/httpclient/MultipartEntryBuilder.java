/*
 * Fluent wrapper over HttpClient's MultipartEntityBuilder: each add method forwards one named
 * part, mapping the package's ContentTypes to the library type through getType, and returns this
 * so calls chain. The finished entity is reachable only through the package-private build, so code
 * outside this package can describe parts but cannot obtain the entity itself.
 */
package com.ellelia.xtest.common.httpclient;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public final class MultipartEntryBuilder {

  private final MultipartEntityBuilder _builder= MultipartEntityBuilder.create();

  private MultipartEntryBuilder(){}

  public static MultipartEntryBuilder create() {
    return new MultipartEntryBuilder();
  }

  /**
   * Adds text body to entry
   */
  public MultipartEntryBuilder addTextBody( final String name, final String value ) {
    _builder.addTextBody( name, value );
    return this;
  }

  public MultipartEntryBuilder addTextBody( final String name, final String value, final ContentTypes type ) {
    _builder.addTextBody( name, value, type.getType() );
    return this;
  }

  /**
   * Adds binary body to entry
   */
  public MultipartEntryBuilder addBinaryBody( final String name, final byte[] value) {
    _builder.addBinaryBody( name, value );
    return this;
  }

  /**
   * Adds binary body to entry
   */
  public MultipartEntryBuilder addBinaryBody( final String name, final byte[] value, final ContentTypes type, final String filename) {
    _builder.addBinaryBody( name, value, type.getType(), filename );
    return this;
  }

  /**
   * Adds file as attachment
   */
  public MultipartEntryBuilder addBinaryBody( final String name, final File file, final ContentTypes type, final String filename) {
    _builder.addBinaryBody( name, file, type.getType(), filename );
    return this;
  }


  /**
   * Returns the library entity holding all parts added so far, in the order they were added.
   */
  HttpEntity build() {
    return _builder.build();
  }

}
