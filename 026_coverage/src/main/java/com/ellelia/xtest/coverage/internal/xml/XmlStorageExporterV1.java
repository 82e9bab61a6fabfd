/*
 * Extends the base exporter so that V2 storage, which links elements through reference attributes,
 * is written with resolved identifiers. While reading a file it records Item itemRef to id and
 * CvgElem elemRef to id, then uses these maps for later StatCvg and DynCvg itemRef attributes and
 * CtxCvg elemRefs. Each CtxCvg testRefs list is expanded into one CtxCvg per test, using the
 * identifiers the base class gathered from Test metadata. Lookups therefore resolve only
 * references declared earlier in the same file. For other storage versions the base handling
 * applies, except that itemRef is also dropped from Items.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.storage.ICoverageExportInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XmlStorageExporterV1 extends XmlStorageExporter {

  /**
   * Item itemRef to id; replaced at the start of each V2 export so references never resolve across
   * files.
   */
  private Map<String, String> _itRefIdMap = new HashMap<String, String>();
  /**
   * CvgElem elemRef to id, used to convert CtxCvg elemRefs; replaced together with the item map.
   */
  private Map<String, String> _elemRefIdMap = new HashMap<String, String>();

  XmlStorageExporterV1( CoverageXmlStorage storage, ICoverageExportInfo exportInfo ) {
    super( storage, exportInfo );
  }

  @Override
  protected void processCoverableItemEvent( XMLEvent event ) throws XMLStreamException {
    // In V2 storage each Item is expected to carry both itemRef and id; the pair is recorded
    // before the Item is written without its itemRef.
    if( isV2Storage() ) {
      StartElement startElement = event.asStartElement();
      Attribute attributeItemRef = startElement.getAttributeByName( QName.valueOf( "itemRef" ) );
      Attribute attributeId = startElement.getAttributeByName( QName.valueOf( "id" ) );
      _itRefIdMap.put( UString.weakIntern( attributeItemRef.getValue() ),
                       UString.weakIntern( attributeId.getValue() ) );
    }
    super.processCoverableItemEvent( event );
  }

  @Override
  public void exportStorageData( LocRefKey storageKey, String mappedLocRef ) throws CoverageException {
    // Only these two maps start fresh; _testRefs in the base class keeps its entries.
    if( isV2Storage() ) { // clear references list
      _itRefIdMap = new HashMap<String, String>();
      _elemRefIdMap = new HashMap<String, String>();
    }
    super.exportStorageData( storageKey, mappedLocRef );
  }

  /**
   * Lazily built union of the base exclusions and itemRef; distinct from the private base field of
   * the same name.
   */
  private static Set<String> itemAttributeToExclude = null;

  @Override
  protected Set<String> getExcludedItemAttributes() {
    if( itemAttributeToExclude == null ) {
      // The base set is unmodifiable, so a copy is extended, giving num, total and itemRef.
      Set<String> excludedItemAttributes = new HashSet<String>( super.getExcludedItemAttributes() ); // do not modify the exclude set in superclass
      excludedItemAttributes.add( "itemRef" );
      itemAttributeToExclude = excludedItemAttributes;
    }
    return itemAttributeToExclude;
  }

  @SuppressWarnings( "unchecked" )
  @Override
  protected void process( String mappedLocRef, XMLEventReader eventReader, XMLEvent event )
                                                                                           throws XMLStreamException {
    if( isV2Storage() ) {
      // Consecutive CtxCvg elements are handled in one call. For testRefs "a b", two CtxCvg
      // elements are written, one for the identifier stored under a and one for b; a value with no
      // tokens writes none.
      while( CvgXmlUtil.isStartElement( event, "CtxCvg" ) ) {
        StartElement startElement = event.asStartElement();
        Attribute testRefsAttr = startElement.getAttributeByName( QName.valueOf( "testRefs" ) );
        if( testRefsAttr == null ) {
          throw new XMLStreamException( "Expected testRefs attribute not found." );
        }
        TestCaseIdentifier testCaseIdentifer = null;
        StringTokenizer storageTestRefs = new StringTokenizer( testRefsAttr.getValue(), " " );
        while( storageTestRefs.hasMoreTokens() ) {
          testCaseIdentifer = _testRefs.get( storageTestRefs.nextToken() );
          // Every token must name a Test seen in the metadata; an unknown one aborts the export.
          if( testCaseIdentifer == null ) {
            throw new XMLStreamException( "TestCaseIdentifier with storage reference id from the list \""
                                          + testRefsAttr.getValue() + "\" not found." );
          }
          // create a separate CtxCvg element with all attributes for every TestCaseIdentifier entry
          _eventWriter.add( _eventFactory.createStartElement( "", "", "CtxCvg" ) );
          // test is always written; tCase and props only when the identifier has them.
          _eventWriter.add( _eventFactory.createAttribute( "test", XMLUtil.resolveAttribute( "test",
                                                                                              testCaseIdentifer.getTestId(),
                                                                                              false ) ) );
          if( testCaseIdentifer.getTestCaseId() != null ) {
            _eventWriter.add( _eventFactory.createAttribute( "tCase", XMLUtil.resolveAttribute( "tCase",
                                                                                                 testCaseIdentifer.getTestCaseId(),
                                                                                                 false ) ) );
          }
          if( testCaseIdentifer.getTestProperties() != null ) {
            _eventWriter.add( _eventFactory.createAttribute( "props", XMLUtil.resolveAttribute( "props",
                                                                                                 testCaseIdentifer.getTestProperties(),
                                                                                                 false ) ) );
          }
          // The stored attributes are copied onto every expanded element, with elemRefs rewritten
          // as ids through the element map and testRefs dropped.
          Iterator<?> attributes = startElement.getAttributes();
          while( attributes.hasNext() ) {
            Attribute attribute = (Attribute)attributes.next();
            QName attrName = attribute.getName();
            String sAttrName = attrName.getLocalPart();
            if( "elemRefs".equals( sAttrName ) ) {
              String convertIds = CvgXmlUtil.convertIds( attribute.getValue(), _elemRefIdMap );
              _eventWriter.add( _eventFactory.createAttribute( "ids", convertIds ) );
            } else if( !"testRefs".equals( sAttrName ) ) {
              _eventWriter.add( _eventFactory.createAttribute( attrName, attribute.getValue() ) );
            }
          }
          // Each expanded element is closed here, so the stored CtxCvg end tag must not be copied
          // again.
          _eventWriter.add( _eventFactory.createEndElement( "", "", "CtxCvg" ) );
        }
        event = eventReader.nextTag();
        // The stored end tag is skipped so the loop can check whether another CtxCvg follows.
        if( CvgXmlUtil.isEndElement( event, "CtxCvg" ) ) {
          event = eventReader.nextTag();
        }
      }
      // The tag after a CtxCvg run goes through this same chain, so a StatCvg directly after the
      // run is handled in this call.
      if( CvgXmlUtil.isStartElement( event, "StatCvg" ) ) {
        writeCvgInfo( event, _itRefIdMap, "StatCvg" );
      } else if( CvgXmlUtil.isStartElement( event, "DynCvg" ) ) {
        writeCvgInfo( event, _itRefIdMap, "DynCvg" );
      } else if( CvgXmlUtil.isStartElement( event, "CvgElem" ) ) {
        // The start tag is written without elemRef; its end tag later passes through super.process
        // unchanged.
        StartElement startElement = event.asStartElement();
        Attribute elemRefAttr = startElement.getAttributeByName( QName.valueOf( "elemRef" ) );
        Attribute elemIdAttr = startElement.getAttributeByName( QName.valueOf( "id" ) );
        // used to convert elemRefs of CtxCvg elements to ids
        _elemRefIdMap.put( UString.weakIntern( elemRefAttr.getValue() ),
                           UString.weakIntern( elemIdAttr.getValue() ) );
        _eventWriter.add( _eventFactory.createStartElement( "", "", "CvgElem" ) );
        addAttributes( event, elemAttributeToExclude );
      } else {
        // CvgData, Item, end tags and any other tag keep the base handling.
        super.process( mappedLocRef, eventReader, event );
      }
    } else {
      super.process( mappedLocRef, eventReader, event );
    }
  }

  /**
   * Rewrites a StatCvg or DynCvg start element: itemRef becomes the attribute named by
   * getIdentifierAttributeName, with its value looked up in itRefIdMap, so the matching Item must
   * come earlier. elems becomes lns and hashes becomes lnHashes; other attributes are copied as
   * is. For example, StatCvg itemRef="r1", after an Item with itemRef "r1" and id "7", is written
   * as StatCvg id="7".
   */
  private void writeCvgInfo( XMLEvent event, Map<String, String> itRefIdMap, String cvgInfoTag )
                                                                                                throws XMLStreamException {
    String identifierAttributeName = getIdentifierAttributeName( cvgInfoTag );
    // new cvg info tag event 
    _eventWriter.add( _eventFactory.createStartElement( "", "", cvgInfoTag ) );
    StartElement cvgInfoElement = event.asStartElement();
    @SuppressWarnings( "unchecked" )
    Iterator<Attribute> attributes = cvgInfoElement.getAttributes();
    while( attributes.hasNext() ) {
      Attribute attribute = attributes.next();
      QName attrName = attribute.getName();
      String sAttrName = attrName.getLocalPart();
      if( "itemRef".equals( sAttrName ) ) { // itemRef -> identifier attribute
        _eventWriter.add( _eventFactory.createAttribute( identifierAttributeName,
                                                         itRefIdMap.get( attribute.getValue() ) ) );
      } else if( "elems".equals( sAttrName ) ) { // elems -> lns
        _eventWriter.add( _eventFactory.createAttribute( "lns", attribute.getValue() ) );
      } else if( "hashes".equals( sAttrName ) ) { // hashes -> lnHashes
        _eventWriter.add( _eventFactory.createAttribute( "lnHashes",
                                                         attribute.getValue() ) );
      } else {
        _eventWriter.add( _eventFactory.createAttribute( attrName, attribute.getValue() ) );
      }
    }
  }

  /**
   * Checked on each call against the storage's current version.
   */
  private boolean isV2Storage() {
    return CoverageStorageFactory.StorageVersion.V2.equals( _storage.getVersion() );
  }

  /**
   * Only elemRef is dropped from CvgElem, after it has been recorded in the element map.
   */
  private static final Set<String> elemAttributeToExclude = Collections.singleton( "elemRef" );

}
