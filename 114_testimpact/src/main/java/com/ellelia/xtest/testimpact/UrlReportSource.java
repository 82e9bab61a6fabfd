package com.ellelia.xtest.testimpact;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

/**
 * Report source backed by a URL (a file or a server), opened fresh on every openReport call so the
 * same source can be read more than once.
 */
public class UrlReportSource implements TIAMethodLevelService.IReportSource {

   private final URL _reportUrl;


   /**
    * The URL is not checked here, so a null URL makes openReport, equals, hashCode and toString
    * throw NullPointerException.
    */
   public UrlReportSource( URL reportUrl ) {
      _reportUrl = reportUrl;
   }


   public URL getUrl() {
      return _reportUrl;
   }


   /**
    * Each call opens a new stream, which the caller must close.
    */
   @Override
   public InputStream openReport() throws IOException {
      return _reportUrl.openStream();
   }


   /**
    * Equality and hash rest on the URL's text, so instances work as map keys without host
    * lookups.
    */
   @Override
   public int hashCode() {
      return Objects.hashCode( _reportUrl.toExternalForm() );
   }


   @Override
   public boolean equals( Object obj ) {
      if( this == obj ) {
         return true;
      }
      // Comparing classes rather than using instanceof means a subclass never equals this class,
      // even with the same URL, so equals stays symmetric.
      if( obj == null || getClass() != obj.getClass() ) {
         return false;
      }
      UrlReportSource other = (UrlReportSource)obj;
      return Objects.equals( _reportUrl.toExternalForm(), other._reportUrl.toExternalForm() );
   }


   @Override
   public String toString() {
      return _reportUrl.toExternalForm();
   }

}
