/*
 * SAX handler that rebuilds a chained throwable from the Thr content written by
 * UnitTestViolationStorage. Each ThrPart start records its type and message and resets the path
 * element list, each PathElem adds one element with its location and file hash, and each ThrPart
 * end builds a ThrowableImpl from them, passing the throwable built so far as the first argument.
 * Because parts are written innermost cause first, the last part read yields the outermost
 * throwable, which getThrowable returns.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.violations.ThrowableImpl;
import com.ellelia.xtest.results.violations.ThrowablePathElement;
import com.ellelia.xtest.results.xapi.xml.IResultLocationsReader;
import com.ellelia.xtest.results.xapi.xml.ResultXmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThrowableReader extends DefaultHandler {

   /**
    * Null until the first ThrPart ends.
    */
   private ThrowableImpl _throwable;
   private String _sType;
   private String _sMessage;
   private final IResultLocationsReader _locationsReader;
   /**
    * Reused for every ThrPart and cleared at each ThrPart start.
    */
   private final List<ThrowablePathElement> _pathElements;

   public ThrowableReader( IResultLocationsReader locationsReader ) {
      _throwable = null;
      _sType = null;
      _sMessage = null;
      _locationsReader = locationsReader;
      _pathElements = new ArrayList<ThrowablePathElement>();
   }

   @Override
   public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes )
      throws SAXException {

      if( "PathElem".equals( sQName ) ) {
         Map<String, String> attrsMap = new HashMap<String, String>();
         XMLUtil.processAttributesToMap( attributes, attrsMap );

         try {
            IResultLocation location = ResultXmlUtil.getLocation( _locationsReader, attrsMap, true );
            String sDescription = attrsMap.get( "desc" );

            ThrowablePathElement pathElement = new ThrowablePathElement( sDescription, location );
            if( location != null ) {
               // An explicit hash attribute wins; otherwise the hash is looked up through the
               // locations reader, and if neither gives one no locHash attribute is added.
               String sFileHash = attrsMap.get( "hash" );
               if( sFileHash == null ) {
                  sFileHash = ResultXmlUtil.getOriginalFileHash( _locationsReader, attrsMap );
               }
               if( sFileHash != null ) {
                  pathElement.addAttribute( "locHash", sFileHash );
               }
            }
            _pathElements.add( pathElement );
         }
         catch( LocationsException le ) {
            // Location failures abort the parse as a SAXException.
            throw new SAXException( le );
         }
      }
      else if( "ThrPart".equals( sQName ) ) {
         _sType = attributes.getValue( "type" );
         _sMessage = attributes.getValue( "msg" );
         // Both type and msg are required; an element missing either aborts the parse.
         if( _sType == null || _sMessage == null ) {
            throw new SAXException( "Invalid structure - invalid throwable tag arguments" );
         }
         _pathElements.clear();
      }
   }

   @Override
   public void endElement( String sUri, String sLocalName, String sQName ) throws SAXException {
      if( "ThrPart".equals( sQName ) ) {
         ThrowablePathElement[] aPathElements =
            _pathElements.toArray( new ThrowablePathElement[_pathElements.size()] );
         // Example: parts read as C, B, A give A built with B, which was built with C.
         _throwable = new ThrowableImpl( _throwable, _sType, aPathElements, _sMessage );
      }
   }

   public ThrowableImpl getThrowable() {
      return _throwable;
   }
}
