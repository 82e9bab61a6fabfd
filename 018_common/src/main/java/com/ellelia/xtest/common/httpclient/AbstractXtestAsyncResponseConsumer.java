/*
 * Base for non-blocking HTTP response consumers on Apache HttpCore NIO whose result is a Boolean.
 * The status code is recorded when the response head arrives. Each body chunk reaches the subclass
 * through a wrapper that offers only read and completion checks. The subclass sets _bStatus, which
 * buildResult returns, and closing is passed on to onCloseImpl.
 */
package com.ellelia.xtest.common.httpclient;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.AbstractAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;

public abstract class AbstractXtestAsyncResponseConsumer extends AbstractAsyncResponseConsumer<Boolean> {

   /**
    * Stays false unless a subclass sets it, so such a consumer reports false.
    */
   protected boolean  _bStatus     = false;
   protected int      _statusCode;

   protected void onResponseReceived(final HttpResponse response) throws HttpException, IOException {
      StatusLine statusLine = response.getStatusLine();
      // Only the status code is kept, and the headers are not stored.
      _statusCode = statusLine.getStatusCode();
   }

   protected abstract void onContentReceivedImpl( ContentDecoderWrapper decoder) throws IOException;

   protected void onContentReceived(final ContentDecoder decoder, final IOControl ioControl) throws IOException {
      // Subclasses get no IOControl, so they cannot suspend or resume input through this path.
      onContentReceivedImpl(new ContentDecoderWrapper(decoder));
   }

   /**
    * The entity is ignored because the body arrives through onContentReceived instead.
    */
   protected void onEntityEnclosed(final HttpEntity entity, final ContentType contentType) throws IOException {
      // do nothing
   }

   @Override
   protected Boolean buildResult(final HttpContext context) throws Exception {
      return _bStatus;
   }

   @Override
   protected void releaseResources() {
      // do nothing
   }

   protected abstract void onCloseImpl() throws IOException;

   @Override
   protected void onClose() throws IOException {
      onCloseImpl();
   }

   /**
    * Gives subclasses the base cancel behaviour even if they override cancel themselves.
    */
   protected final boolean cancelImpl(){
      return super.cancel();
   }

   public static class ContentDecoderWrapper{

      private ContentDecoder _decoder = null;

      public ContentDecoderWrapper(ContentDecoder decoder) {
         _decoder = decoder;
      }

      /**
       * Returns the decoder's byte count, which is -1 once the stream has ended.
       */
      public int read(final ByteBuffer dst)throws IOException{
         return _decoder.read(dst);
      }

      public boolean isCompleted(){
         return _decoder.isCompleted();
      }
   }
}
