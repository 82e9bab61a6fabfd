/*
 * Converts coverage storage XML into the report format by streaming events from a reader to a
 * writer. It rewrites CtxCvg, StatCvg and DynCvg elements, and for DC data in V1 storage also
 * CvgElem elements, handing every other event to the base exporter. For V1 storage, item and
 * element ids are replaced by numbers from one shared counter and recorded in maps, so later
 * CtxCvg, StatCvg and DynCvg elements can refer to them by those refs. V2 storage already carries
 * refs, so its attributes are mostly renamed or copied, with storage test refs translated to
 * report test refs.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.infos.IntegerAsStringCache;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.storage.ICoverageExportInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Exports coverage data from V1 and V2 storage files to the report format.
 */
public class XmlStorageExporterV2 extends XmlStorageExporter {
  // Export options
  private final ICoverageExportInfo _exportInfo; 

  /**
   * Counter shared by item refs and DC element refs. It is reset to 0 per V1 location and again
   * before a V1 DC Static section, and incrementAndGet makes the first ref after a reset "1".
   */
  private final AtomicInteger _refGenerator = new AtomicInteger(0);
  //Map from coverable id to item ref.  
  private Map<String, String> _idItRefMap = new HashMap<String, String>();
  //DC only map from elemId  to elemRef.
  private Map<String, String> _idElemRefMap = new HashMap<String, String>();
  /**
   * True while the current storage key has coverage type id "DC"; in V1 storage it turns on
   * element-id conversion and CvgElem rewriting.
   */
  private boolean _isExportingDC;

  XmlStorageExporterV2( CoverageXmlStorage storage, ICoverageExportInfo exportInfo ) {
    super( storage, exportInfo );
    _exportInfo = exportInfo;
  }
  
  @Override
  public void exportStorageData( LocRefKey storageKey, String mappedStorageKey ) throws CoverageException {
    // V2 storage never issues refs from the counter, so only V1 needs the counter and the item map
    // restarted for each location.
    if( isV1Storage()) {
      //Item refs are generated anew for each location.
      _refGenerator.set( 0 );
      _idItRefMap = new HashMap<String, String>();
    }
    // Must be set before delegating, because process reads it while the base class streams the
    // location.
    _isExportingDC = "DC".equals( storageKey.getCvgTypeId() );
    super.exportStorageData( storageKey, mappedStorageKey );
  }

  /**
   * Consumes a run of consecutive CtxCvg start elements, then dispatches the event that follows.
   * In V1, each record's test, tCase and props form a weak test-case identifier that is looked up
   * as a report test ref. A missing test or ids attribute, or a missing report ref, throws
   * XMLStreamException. Records with cnts are written at once. Records without cnts are grouped by
   * their exact ids string: two records with ids "3 4" whose tests map to refs "a" and "b" become
   * one CtxCvg with testRefs "a b" and elemRefs "3 4".
   */
  @Override
  protected void process( String mappedLocRef, XMLEventReader eventReader, XMLEvent event ) throws XMLStreamException {
    // V1 CtxCvg records without counts are collected per element ids and written at the end of DynCvg.
    Map<String, StringBuilder> dynCvg = new HashMap<String, StringBuilder>();
    while( CvgXmlUtil.isStartElement( event, "CtxCvg" ) ) {
      StartElement startElement = event.asStartElement();
      if( isV1Storage() ) {
        Attribute attr = startElement.getAttributeByName( QName.valueOf( "test" ) );
        if( attr == null ) {
          throw new XMLStreamException( "Expected test attribute not found." );
        }
        String testId = attr.getValue();
        attr = startElement.getAttributeByName( QName.valueOf( "tCase" ) );
        String testCaseId = attr == null ? null : attr.getValue();
        attr = startElement.getAttributeByName( QName.valueOf( "props" ) );
        String testProperties = attr == null ? null : attr.getValue();
        TestCaseIdentifier testCaseIdentifer = CoverageUtil.getWeakTestCaseIdentifier( testId, testCaseId, testProperties );
        String testRef = _exportInfo.getTestRef( testCaseIdentifer );
        if( testRef == null ) {
          throw new XMLStreamException( "Test reference not found for " + testCaseIdentifer );
        }
        attr = startElement.getAttributeByName( QName.valueOf( "ids" ) );
        if( attr == null ) {
          throw new XMLStreamException( "Expected ids attribute not found." );
        }
        String ids = attr.getValue();
        // In V1 DC data, CtxCvg ids are the same element ids that processCoverageElementEvent
        // replaced, so they are converted through the element-id map to keep both sides
        // consistent.
        if( _isExportingDC && isV1Storage() ) {
          ids = CvgXmlUtil.convertIds( ids, _idElemRefMap );
        }
        attr = startElement.getAttributeByName( QName.valueOf( "cnts" ) );
        if( attr != null ) { //Records with counts are written directly.
          _eventWriter.add( _eventFactory.createStartElement( "", "", "CtxCvg" ) );
          _eventWriter.add( _eventFactory.createAttribute( "testRefs", testRef ) );
          _eventWriter.add( _eventFactory.createAttribute( "elemRefs", ids ) );
          _eventWriter.add( _eventFactory.createAttribute( "cnts", attr.getValue() ) );
          _eventWriter.add( _eventFactory.createEndElement( "", "", "CtxCvg" ) );
        } else {
          // A test appearing twice for the same ids is appended twice; nothing removes duplicates.
          StringBuilder testRefsBuilder = dynCvg.get( ids );
          if( testRefsBuilder != null ) {
            testRefsBuilder.append( " " ).append( testRef );
          } else {
            testRefsBuilder = new StringBuilder( testRef );
            dynCvg.put( ids, testRefsBuilder );
          }
        }
        // Moves from the CtxCvg start to its end tag. If the DynCvg end tag follows, the grouped
        // records are flushed and DynCvg is closed here, and the method returns without passing
        // that end tag to the base class.
        event = eventReader.nextTag();
        if( CvgXmlUtil.isEndElement( event, "CtxCvg" ) ) {
          XMLEvent next = eventReader.nextTag();
          if( CvgXmlUtil.isEndElement( next, "DynCvg" ) ) {
            writeDynCvgRecords( dynCvg, _eventWriter, _eventFactory );
            _eventWriter.add( _eventFactory.createEndElement( "", "", "DynCvg" ) );
            return; //End of DynCvg data.
          }
          event = next;
        }
      } else { //From V2 storage.
        // V2 branch: attributes are copied in order. ids is renamed to elemRefs, and each testRefs
        // entry is translated from a storage ref to a report ref.
        _eventWriter.add( _eventFactory.createStartElement( "", "", "CtxCvg" ) );
        @SuppressWarnings( "unchecked" )
        Iterator<Attribute> attributes = startElement.getAttributes();
        while( attributes.hasNext() ) {
          Attribute attr = attributes.next();
          QName attrName = attr.getName();
          String sAttrName = attrName.getLocalPart();
          if( "testRefs".equals( sAttrName ) ) {
            TestCaseIdentifier testCaseIdentifer = null;
            // For example, "2 5" becomes the report refs of the tests stored as 2 and 5, joined by
            // single spaces with no trailing space. An unknown storage ref or a missing report ref
            // throws.
            StringTokenizer storageTestRefs = new StringTokenizer( attr.getValue(), " " );
            StringBuilder reportTestRefs = new StringBuilder();
            while( storageTestRefs.hasMoreTokens() ) {
              testCaseIdentifer = _testRefs.get( storageTestRefs.nextToken() );
              if( testCaseIdentifer == null ) {
                throw new XMLStreamException( 
                  "TestCaseIdentifier with storage reference id from the list \"" + attr.getValue() + "\" not found." );
              }
              String testRef = _exportInfo.getTestRef( testCaseIdentifer );
              if( testRef == null ) {
                throw new XMLStreamException( "Report test reference not found for " + testCaseIdentifer );
              }
              reportTestRefs.append( testRef );
              if( storageTestRefs.hasMoreTokens() ) {
                reportTestRefs.append( " " );
              }
            }
            _eventWriter.add( _eventFactory.createAttribute( attrName, reportTestRefs.toString() ) );
          } else if( "ids".equals( sAttrName ) ) {
            _eventWriter.add( _eventFactory.createAttribute( "elemRefs", attr.getValue() ) );
          } else {
            _eventWriter.add( _eventFactory.createAttribute( attrName, attr.getValue() ) );
          }
        }
        event = eventReader.nextTag();
        // The V2 end tag is copied unchanged. Whatever tag follows the run falls through to the
        // dispatch below.
        if( CvgXmlUtil.isEndElement( event, "CtxCvg" ) ) {
          _eventWriter.add( event );
          event = eventReader.nextTag();
        }
      }  
    }//end of while.
    // Before a V1 DC Static section, the counter and element map restart, so element refs begin
    // again at 1.
    if( _isExportingDC && isV1Storage() && CvgXmlUtil.isStartElement( event, "Static" ) ) {
      _refGenerator.set( 0 ); 
      _idElemRefMap = new HashMap<String, String>();
    }
    if( CvgXmlUtil.isStartElement( event, "StatCvg" ) ) {
      writeCvgInfo( event, _idItRefMap, "StatCvg" );
    } else if( CvgXmlUtil.isStartElement( event, "DynCvg" ) ) {
      writeCvgInfo( event, _idItRefMap, "DynCvg" );
    } else if( _isExportingDC && isV1Storage() && CvgXmlUtil.isStartElement( event, "CvgElem") ) {
      processCoverageElementEvent( event );
    } else {
      super.process( mappedLocRef, eventReader, event );
    }
  }
  
  /**
   * Writes one CtxCvg element per elemRefs value with the joined testRefs. 
   */
  private static void writeDynCvgRecords( Map<String, StringBuilder> dynCvgData, XMLEventWriter eventWriter, 
      XMLEventFactory eventFactory ) 
    throws XMLStreamException {
    // Output order follows HashMap iteration, so grouped records come out in no fixed order. An
    // empty map writes nothing.
    for( Map.Entry<String, StringBuilder> ctxCvg : dynCvgData.entrySet() ) {
      eventWriter.add( eventFactory.createStartElement( "", "", "CtxCvg" ) );
      eventWriter.add( 
        eventFactory.createAttribute( "testRefs", ctxCvg.getValue().toString() ) );
      eventWriter.add( 
        eventFactory.createAttribute( "elemRefs", ctxCvg.getKey() ) );
      eventWriter.add(eventFactory.createEndElement( "", "", "CtxCvg" ));
    }
  }
  
  /**
   * The attribute <i>id</i> is replaced with {@code elemRef="dynref"} attribute
   */
  private void processCoverageElementEvent( XMLEvent event ) throws XMLStreamException {
    // Emits a fresh CvgElem carrying the next counter value as elemRef. The original id is
    // recorded against that ref so later CtxCvg ids can be converted.
    _eventWriter.add( _eventFactory.createStartElement( "", "", "CvgElem" ) );
    String elemRef = IntegerAsStringCache.getIntegerAsString( _refGenerator.incrementAndGet() );
    _eventWriter.add( _eventFactory.createAttribute( "elemRef", elemRef ) );
    Attribute elemIdAttr = event.asStartElement().getAttributeByName( QName.valueOf( "id" ) );
    _idElemRefMap.put( UString.weakIntern( elemIdAttr.getValue() ), elemRef );
    addAttributes( event, Collections.emptySet() );
  }
  
  /**
   * The attribute <i>id</i> is replaced with {@code itemRef="dynref"} attribute.
   */
  @Override
  protected void processCoverableItemEvent( XMLEvent event ) throws XMLStreamException {
    // V1 only: writes an itemRef from the shared counter and records id to itemRef, so
    // writeCvgInfo can resolve the identifier attribute of StatCvg and DynCvg.
    if(isV1Storage()) {
      String itRef = IntegerAsStringCache.getIntegerAsString( _refGenerator.incrementAndGet() );
      _eventWriter.add( _eventFactory.createAttribute( "itemRef",itRef ) );
      Attribute attribute = event.asStartElement().getAttributeByName( QName.valueOf( "id" ) );
      _idItRefMap.put( UString.weakIntern( attribute.getValue() ), itRef );
    }
    super.processCoverableItemEvent( event );
  }
  
  /**
   * Writes the StatCvg or DynCvg start element with its attributes renamed to the report format. 
   */
  private void writeCvgInfo( XMLEvent event, Map<String, String> idItRefMap, String cvgInfoTag )
    throws XMLStreamException {
    // The identifier attribute becomes itemRef via the item map in V1 and is dropped in V2. lns is
    // renamed to elems, lnHashes to hashes, and all others are copied.
    String identifierAttributeName = getIdentifierAttributeName( cvgInfoTag );
    _eventWriter.add( _eventFactory.createStartElement( "", "", cvgInfoTag ) );
    StartElement cvgInfoElement = event.asStartElement();
    @SuppressWarnings("unchecked")
    Iterator<Attribute> attributes = cvgInfoElement.getAttributes();
    while( attributes.hasNext() ) {
      Attribute attribute = attributes.next();
      QName attrName = attribute.getName();
      String sAttrName = attrName.getLocalPart();
      if( identifierAttributeName.equals( sAttrName ) ) {
        if( isV1Storage()) {
          _eventWriter.add( _eventFactory.createAttribute( 
            "itemRef", idItRefMap.get( attribute.getValue() ) ) );
        }
      } else if( "lns".equals( sAttrName ) ) {
        _eventWriter.add( 
            _eventFactory.createAttribute( "elems", attribute.getValue() ) );
      } else if( "lnHashes".equals( sAttrName ) ) {
        _eventWriter.add( _eventFactory.createAttribute( "hashes", attribute.getValue() ) );
      } else {
        _eventWriter.add( _eventFactory.createAttribute( attrName, attribute.getValue() ) );
      }
    } 
  }
  
  /**
   * Compares the storage's reported version with V1. Every V1/V2 branch in this class depends on
   * it.
   */
  private boolean isV1Storage() {
    return CoverageStorageFactory.StorageVersion.V1.equals( _storage.getVersion() );
  }

  
}
