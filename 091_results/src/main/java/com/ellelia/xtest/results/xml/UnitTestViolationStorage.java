/*
 * Stores unit test violations as UnitViol elements on top of the execution violation storage and
 * reads them back with the nested UnitTestViolationReader. Each store entry point rejects other
 * violation types before delegating to the base class, which calls storeChildElements; that
 * appends a Thr element holding one ThrPart per throwable in the cause chain, innermost first,
 * each with PathElem stack elements written by PathElementStorage. On reading, the nested reader
 * hands everything inside Thr to a ThrowableReader and uses the throwable it rebuilds when
 * creating the violation.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IThrowable;
import com.ellelia.xtest.results.api.IUnitTestViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.violations.ThrowableImpl;
import com.ellelia.xtest.results.violations.UnitTestViolation;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.xml.IViolationSAXReader;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UnitTestViolationStorage extends ExecutionViolationStorage {

   /**
    * Format version 1; isCompatible accepts it and any lower version.
    */
   private static final int VERSION = 1;

   @Override
   public void store( IViolation result, XMLStreamWriter xmlw, IParasoftServiceContext context ) throws ResultsException {
      if( !( result instanceof IUnitTestViolation ) ) {
         throw new ResultsException( "Result of illegal instance received." );
      }

      super.store( result, xmlw, context );
   }

   @Override
   public void store( IViolation result, ILocationsManager locationsManager, XMLStreamWriter xmlw, Map attributes,
      String sMasterAnalyzerId, IParasoftServiceContext context ) throws ResultsException {
      if( !( result instanceof IUnitTestViolation ) ) {
         throw new ResultsException( "Result of illegal instance received." );
      }

      super.store( result, locationsManager, xmlw, attributes, sMasterAnalyzerId, context );
   }

   @Override
   public String getResultId() {
      return "IUnitTestViolation";
   }

   @Override
   public int getVersion() {
      return VERSION;
   }

   @Override
   public boolean isCompatible( int version ) {
      // For example, versions 0 and 1 are compatible, 2 is not.
      if( version <= getVersion() ) {
         return true;
      }
      return false;
   }

   @Override
   public String getTagName() {
      return "UnitViol";
   }

   @Override
   public String getTagName( int xmlVersion ) {
      // Same tag for every version.
      return "UnitViol";
   }

   @Override
   public IViolationSAXReader getViolationReader( int xmlVersion ) {
      return new UnitTestViolationReader();
   }

   @Override
   protected boolean isStoreMessage() {
      // Each throwable's message is written as the msg attribute of its ThrPart.
      return false;
   }

   @Override
   protected void storeChildElements( IExecutionViolation violation, ILocationsManager locationsManager,
      XMLStreamWriter xmlw, IParasoftServiceContext context ) throws ResultsException, XMLStreamException {
      if( !( violation instanceof IUnitTestViolation ) ) {
         throw new ResultsException( "Result of illegal instance received." );
      }

      // Base child elements come first and the Thr element follows them.
      super.storeChildElements( violation, locationsManager, xmlw, context );

      IThrowable throwable = ( (IUnitTestViolation)violation ).getThrowable();
      storeThrowable( throwable, locationsManager, xmlw, context );
   }

   //////////
   // Throwable part
   //////////

   /**
    * Write the whole stack tree to the specified stream.
    * @param throwable throwable to be stored
    * @param locationsManager the locations manager
    * @param xmlw the XML stream writer
    * @throws XMLStreamException XML error
    */
   private static void storeThrowable( IThrowable throwable, ILocationsManager locationsManager, XMLStreamWriter xmlw,
      IParasoftServiceContext context ) throws XMLStreamException {
      xmlw.writeStartElement( "Thr" );

      // Causes are written innermost first
      LinkedList<IThrowable> stack = new LinkedList<IThrowable>();
      // The chain is collected outermost first by following getCause; a null throwable leaves the
      // list empty, so an empty Thr element is written.
      for( IThrowable t = throwable; t != null; t = t.getCause() ) {
         stack.addLast( t );
      }
      // Removing from the end reverses the order: for A caused by B caused by C the list is A, B,
      // C and the ThrParts are written C, B, A, which lets ThrowableReader rebuild the chain by
      // passing each earlier part into the next.
      while( !stack.isEmpty() ) {
         IThrowable t = stack.removeLast();

         xmlw.writeStartElement( "ThrPart" );
         XMLUtil.setAttribute( xmlw, "type", t.getType(), null );
         XMLUtil.setAttribute( xmlw, "msg", t.getMessage(), null );
         IPathElement[] stackTraceElements = t.getElements();
         PathElementStorage storage = new PathElementStorage();
         // Non-legacy mode, so PathElem elements go directly inside the ThrPart, which is the form
         // ThrowableReader expects.
         storage.writeDescriptorsNode( xmlw, locationsManager, context, stackTraceElements );

         xmlw.writeEndElement();
      }
      xmlw.writeEndElement();
   }

   /**
    * The SAX reader for {@code UnitTestViolation} class.
    */
   public static class UnitTestViolationReader extends ExecutionViolationReader {

      /**
       * Non-null only while parsing inside a Thr element, where it receives every start and end
       * event.
       */
      private ThrowableReader _throwableReader = null;
      /**
       * Set when Thr ends and required by createViolation.
       */
      private ThrowableImpl _throwable = null;

      /**
       * Constructor.
       */
      public UnitTestViolationReader() {
         super( false );
      }

      @Override
      public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes )
         throws SAXException {

         if( "Thr".equals( sQName ) ) {
            // A fresh reader is made for each Thr element; the Thr start itself is then passed to
            // it too and ignored there.
            _throwableReader = new ThrowableReader( getLocationsReader() );
         }

         if( _throwableReader != null ) {
            _throwableReader.startElement( sUri, sLocalName, sQName, attributes );
         }
         else {
            super.startElement( sUri, sLocalName, sQName, attributes );
         }
      }

      @Override
      public void endElement( String sUri, String sLocalName, String sQName ) throws SAXException {

         if( "Thr".equals( sQName ) ) {
            // The Thr end is not forwarded; it closes the delegation, and a Thr with no completed
            // ThrPart aborts the parse.
            _throwable = _throwableReader.getThrowable();
            if( _throwable == null ) {
               throw new SAXException( "Failed to read violation's throwable." );
            }
            _throwableReader = null;
         }
         else if( _throwableReader != null ) {
            _throwableReader.endElement( sUri, sLocalName, sQName );
         }
         else {
            super.endElement( sUri, sLocalName, sQName );
         }
      }

      @Override
      public String getElementTagQName() {
         return "UnitViol";
      }

      @Override
      public IExecutionViolation createViolation( Map<String, String> map, String sAnalyzerId, String sLanguageId,
         IResultLocation location, String sMessage, String sTestId, String sTestCaseId, Set<String> properties,
         String sCategoryId ) {

         // Without a throwable, for example when no Thr element was read, no violation is created.
         if( _throwable == null )
            return null;

         return new UnitTestViolation( sAnalyzerId, sLanguageId, location, sTestId, sTestCaseId, properties,
            sCategoryId, _throwable, _testIdentifierAdapter );
      }
   }
}
