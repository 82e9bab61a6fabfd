/*
 * Copies one stored coverage data file into a shared StAX event writer supplied by the export
 * info, reshaping it along the way. exportStorageData finds the file for a key, reads it tag by
 * tag and passes each tag to process. process rebuilds the CvgData root with the mapped locRef,
 * consumes the metadata up to Stats, strips count attributes from Item elements and copies other
 * tags unchanged. Test metadata read from non-V1 storage is kept in _testRefs so subclasses can
 * resolve test references; subclasses can change the output through the protected hooks.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.storage.ICoverageExportInfo;
import com.ellelia.xtest.coverage.internal.storage.ICoverageStorage;
import com.ellelia.xtest.coverage.xml.CoverageDataFile;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XmlStorageExporter implements ICoverageStorage.ICoverageStorageExporter {

  /**
   * Owns the stored data files and reports the storage version, which decides how metadata is
   * read.
   */
  protected final CoverageXmlStorage _storage;

  private final XMLInputFactory _inputFactory = STAXUtil.getInputFactory();

  /**
   * Shared with the caller; this class only adds events to it and never closes it, so several
   * exports append to one output.
   */
  protected final XMLEventWriter _eventWriter;
  protected final XMLEventFactory _eventFactory;
  protected final String _reportVersion;

  /**
   * Maps a storage testRef to the identifier built from the Test element carrying it; filled only
   * by processMetadataStorageV2 and never cleared here, so entries from earlier exports stay
   * visible.
   */
  protected final Map<String, TestCaseIdentifier> _testRefs = new HashMap<String, TestCaseIdentifier>();

  XmlStorageExporter( CoverageXmlStorage storage, ICoverageExportInfo exportInfo ) {
    _storage = storage;
    _eventWriter = exportInfo.getEventWriter();
    _eventFactory = exportInfo.getEventFactory();
    _reportVersion = exportInfo.getReportVersion();
  }

  /**
   * @param storageKey - key to different data supplier then LocRef 
   */
  @Override
  public void exportStorageData( LocRefKey storageKey, String mappedLocRef ) throws CoverageException {
    // An unknown key is only logged, and nothing is written for it.
    CoverageDataFile dataFile = _storage.getStoredFiles().get( storageKey );
    if( dataFile == null ) {
      Logger.getLogger().warn( "No file for given coverage storage key" );
      return;
    }
    InputStream inputStream = null;
    XMLEventReader eventReader = null;
    try {
      inputStream = dataFile.getInputStream();
      eventReader = _inputFactory.createXMLEventReader( inputStream );
      // Each pass reads the next start or end tag, skipping whitespace; process may consume
      // further tags itself before returning.
      while( eventReader.hasNext() ) {
        XMLEvent event = eventReader.nextTag();
        if( event == null ) {
          return;
        }
        process( mappedLocRef, eventReader, event );
      }

    } catch( FileNotFoundException e ) {
      throw new CoverageException( e );
    } catch( XMLStreamException e ) {
      throw new CoverageException( e );
    } finally {
      STAXUtil.close( eventReader );
      IOUtils.close( inputStream );
    }
  }

  protected void process( String mappedLocRef, XMLEventReader eventReader, XMLEvent event )
                                                                                          throws XMLStreamException {
    // The root is rebuilt rather than copied, so its stored attributes are dropped and only
    // locRef, set to the mapped value, is written.
    if( CvgXmlUtil.isStartElement( event, "CvgData" ) ) {
      _eventWriter.add( _eventFactory.createStartElement( "", "", "CvgData" ) );
      _eventWriter.add( _eventFactory.createAttribute( "locRef", mappedLocRef ) );
      event = eventReader.nextTag();
      // After this, event is the Stats start element, which falls through to the final add and is
      // copied as stored.
      event = processMetadata( eventReader, event );
    }

    // The loop stops at the first tag that is not an Item start, such as the Item's own end tag,
    // and that tag is written unchanged below.
    while( CvgXmlUtil.isStartElement( event, "Item" ) ) {
      _eventWriter.add( _eventFactory.createStartElement( "", "", "Item" ) );
      processCoverableItemEvent( event );
      event = eventReader.nextTag();
    }
    _eventWriter.add( event );
  }

  protected XMLEvent processMetadata( XMLEventReader eventReader, XMLEvent event )
                                                                                  throws XMLStreamException {
    // V1 storage holds no test metadata to keep; any other version is scanned for Test elements.
    CoverageStorageFactory.StorageVersion storageVersion = _storage.getVersion();
    if( CoverageStorageFactory.StorageVersion.V1.equals( storageVersion ) ) {
      return processMetadataStorageV1( eventReader, event );
    }
    return processMetadataStorageV2( eventReader, event );
  }

  /*
   * Just skips metadata steps
   */
  protected XMLEvent processMetadataStorageV1( XMLEventReader eventReader, XMLEvent event )
                                                                                           throws XMLStreamException {
    // Discards every tag before Stats without writing it.
    while( !CvgXmlUtil.isStartElement( event, "Stats" ) ) {
      event = eventReader.nextTag();
    }
    return event;
  }

  protected XMLEvent processMetadataStorageV2( XMLEventReader eventReader, XMLEvent event )
                                                                                            throws XMLStreamException {
    // Tags between CvgData and Stats are consumed without being written; only Test start elements
    // are inspected.
    while( !CvgXmlUtil.isStartElement( event, "Stats" ) ) {
      if( CvgXmlUtil.isStartElement( event, "Test" ) ) {
        StartElement element = event.asStartElement();
        @SuppressWarnings( "unchecked" )
        Iterator<Attribute> attributesIter = element.getAttributes();
        String testId = null;
        String testCaseId = null;
        String testProperties = null;
        String testRef = null;
        // Unknown attribute names are ignored; tCase and props may be absent and then stay null.
        while( attributesIter.hasNext() ) {
          Attribute attribute = attributesIter.next();
          QName attrName = attribute.getName();
          String sAttrName = attrName.getLocalPart();
          if( "id".equals( sAttrName ) ) {
            testId = attribute.getValue();
          } else if( "tCase".equals( sAttrName ) ) {
            testCaseId = attribute.getValue();
          } else if( "props".equals( sAttrName ) ) {
            testProperties = attribute.getValue();
          } else if( "testRef".equals( sAttrName ) ) {
            testRef = attribute.getValue();
          }
        }
        // id and testRef are required; a Test lacking either aborts the whole export.
        if( testId == null ) {
          throw new XMLStreamException( "Expected test attribute not found." );
        } else if( testRef == null ) {
          throw new XMLStreamException( "Expected testRef attribute not found." );
        } else {
          // A repeated testRef replaces the earlier identifier.
          _testRefs.put( testRef, CoverageUtil.getWeakTestCaseIdentifier( testId, testCaseId, testProperties ) );
        }
      }
      event = eventReader.nextTag();
    }
    return event;
  }

  protected void processCoverableItemEvent( XMLEvent event ) throws XMLStreamException {
    addAttributes( event, getExcludedItemAttributes() );
  }

  /**
   * Returns an unmodifiable set, so overrides must copy it before extending it.
   */
  protected Set<String> getExcludedItemAttributes() {
    return itemAttributeToExclude;
  }

  /**
   * Adds the kept attributes of a stored start element to the element most recently started on the
   * writer, so a start element must be added right before this call. Exclusion compares local
   * names only.
   */
  protected void addAttributes( XMLEvent event, Set<String> attributeNamesToExclude )
                                                                                     throws XMLStreamException {
    StartElement cvgElem = event.asStartElement();
    Iterator<?> attributes = cvgElem.getAttributes();
    while( attributes.hasNext() ) {
      Attribute attribute = (Attribute)attributes.next();
      QName attrName = attribute.getName();
      if( !attributeNamesToExclude.contains( attrName.getLocalPart() ) ) {
        _eventWriter.add( _eventFactory.createAttribute( attrName, attribute.getValue() ) );
      }
    }
  }

  /**
   * Item counts num and total are not carried into the export.
   */
  private static final Set<String> itemAttributeToExclude = Collections.unmodifiableSet( new HashSet<String>(
                                                                                                              Arrays.asList( new String[] {
                                                                                                                "num",
                                                                                                                "total" } ) ) );
  
  /**
   * Gets identifier attribute name for a cvg info tag.
   * @param cvgInfoTag coverage info tag
   * @return Identifier attribute name.
   * @throws XMLStreamException if illegal cvg info tag is provided
   */
  public static String getIdentifierAttributeName( String cvgInfoTag ) throws XMLStreamException {
    // StatCvg maps to id and DynCvg to item; any other tag throws.
    if( "StatCvg".equals( cvgInfoTag ) ) {
      return "id";
    } else if( "DynCvg".equals( cvgInfoTag ) ) {
      return "item";
    } else {
      throw new XMLStreamException( "Illegal coverage info tag: " + cvgInfoTag );
    }
  }

}
