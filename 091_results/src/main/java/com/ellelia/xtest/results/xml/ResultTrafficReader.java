/*
 * SAX handler that collects traffic records from a TrafficData document into a map keyed by the
 * tfcRef attribute, for lookup through getTrafficDetails after parsing. Any element other than
 * TrafficData and Traffic aborts the parse.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.results.api.ITrafficDetails;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResultTrafficReader extends DefaultHandler {

   /**
    * Filled during parsing; a repeated tfcRef replaces the earlier entry.
    */
   private Map<String, ITrafficDetails> _trafficRefToProperties;
   private static final String ILLEGAL_TAG_MESSAGE = "Tag with illegal name spotted:";

   public ResultTrafficReader() {
      _trafficRefToProperties = new HashMap<String, ITrafficDetails>();
   }

   @Override
   public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes )
      throws SAXException {
      if( "Traffic".equals( sQName ) ) { //$NON-NLS-1$
         String tfcRef = attributes.getValue( "tfcRef" );
         // A Traffic element without tfcRef stops the parse rather than being skipped.
         if( tfcRef == null ) {
            throw new SAXException( "Traffic ref attribute not found." );
         }
         ITrafficDetails trafficDetails = getTrafficProperties( attributes );
         _trafficRefToProperties.put( tfcRef, trafficDetails );
      }
      else if( !"TrafficData".equals( sQName ) ) {
         throw new SAXException( ILLEGAL_TAG_MESSAGE + sQName );
      }
   }

   private ITrafficDetails getTrafficProperties( Attributes attributes ) {
      return new TrafficDetails( attributes.getValue( "reqHeaders" ), attributes.getValue( "reqBody" ),
         attributes.getValue( "reqMIMEType" ), getLong( attributes.getValue( "reqTime" ) ),
         attributes.getValue( "resHeaders" ), attributes.getValue( "resBody" ), attributes.getValue( "resMIMEType" ),
         getLong( attributes.getValue( "serverResTime" ) ) );
   }

   /**
    * Missing or unparseable values yield 0; for example "12x" is logged at debug level and gives
    * 0, so the times built by this reader are never null.
    */
   private long getLong( String value ) {
      if( value != null ) {
         try {
            return Long.parseLong( value );
         }
         catch( NumberFormatException e ) {
            Logger.getLogger().debug( "Unable to parse " + value + " as long" );
         }
      }
      return 0L;
   }

   /**
    * Returns null for a ref not seen during parsing.
    */
   public ITrafficDetails getTrafficDetails( String trafficRef ) {
      return _trafficRefToProperties.get( trafficRef );
   }

}
