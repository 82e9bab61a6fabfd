/*
 * Byte buffer that exposes its backing array directly, of which only the first size() bytes are
 * valid. trimEndingEL removes one trailing CRLF, and a content ID, empty by default, travels
 * alongside.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import java.io.ByteArrayOutputStream;

public class STOutputStream extends ByteArrayOutputStream {

   STOutputStream( int nSize ) {
      super( nSize );
   }


   public byte[] getBuffer() {
      return buf;
   }


   public void trimEndingEL() {
      if( count >= 2 && buf[count - 1] == '\n' && buf[count - 2] == '\r' ) {
         count -= 2;
      }
   }

   public void setContentID( String sID ) {

      _sContentID = sID;
   }


   public String getContentID() {

      return _sContentID;
   }

   private String _sContentID = "";
}
