package com.ellelia.xtest.common.httpclient;

import org.apache.http.entity.ContentType;

/**
 * Wrapper around the HttpClient content types so callers use these constants rather than the
 * library class directly.
 */
public final class ContentTypes {

   /**
    * Utility method which provides content type for the specified string.
    * @param contentType Content type.
    * @return {@code ContentTypes} for the specified string.
    */
   public static ContentTypes create(String contentType) {
      return new ContentTypes(ContentType.create(contentType));
   }

   private final ContentType _type;

   private ContentTypes(ContentType type) {
      _type = type;
   }

   ContentType getType() {
      return _type;
   }

   /**
    * Despite the name, this is the plain text type.
    */
   public final static ContentTypes APPLICATION_PLAIN_TEXT = new ContentTypes(ContentType.TEXT_PLAIN);
   public final static ContentTypes APPLICATION_JSON = new ContentTypes(ContentType.APPLICATION_JSON);
   public final static ContentTypes APPLICATION_OCTET_STREAM = new ContentTypes(ContentType.APPLICATION_OCTET_STREAM);
   /**
    * Built through create with only a mime type, so no charset is attached.
    */
   public final static ContentTypes ZIP_CONTENT_TYPE = ContentTypes.create("application/zip");
   public final static ContentTypes MULTIPART_DATA = new ContentTypes(ContentType.MULTIPART_FORM_DATA);
}
