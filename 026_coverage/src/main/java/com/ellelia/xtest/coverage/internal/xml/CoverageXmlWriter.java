/*
 * Serializes one location's coverage data into a single XML document rooted at CvgData and returns
 * a CoveredLocMetadata describing what was written. The protected writeCoverage opens the file's
 * output stream and writes the header attributes: coverage type, this writer's storage version,
 * the type's storage version, and optional space-joined sessions. It then builds the metadata from
 * the stored location and delegates in a fixed order: test case statistics, then the Location
 * element, then the Stats, Static and Dynamic sections. Stats holds a recursive tree of Item
 * elements with total/num counts and an optional hash. Subclasses supply the storage version and
 * decide how test case statistics are written.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.locations.ILocationsReferences;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationXmlUtil;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.coverage.LocationCoverageData;
import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.xml.CoverageDataFile;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public abstract class CoverageXmlWriter {

  /** Version id of the the data in storage files, specific to a coverage type. */
  protected abstract String getStorageVersion();

  /**
   * Writes dynamic information to the output stream.
   * 
   * @param xmlw
   *          stream writer
   * @param dynamicInfos
   *          dynamic coverage info
   * @return metadata about location written (e.g. number of test cases)
   */
  protected abstract CoveredLocMetadata writeTestCaseStats( XMLStreamWriter xmlw,
                                                            List<IDynamicCoverageInfo> dynamicInfos,
                                                            CoveredLocMetadata metadata ) throws XMLStreamException;

  /**
   * @param context
   *          service context
   */
  protected CoverageXmlWriter( IParasoftServiceContext context, CoverageFactoriesManager factoriesManager ) {
    // Both collaborators are kept for the writer's lifetime; the context is only handed on to the
    // factories manager when static and dynamic results are written.
    _context = context;
    _factoriesManager = factoriesManager;
  }

  /**
   * @param file
   * @param data
   * @param affectingSessions
   * @throws CoverageException
   */
  protected CoveredLocMetadata writeCoverage( ICoverageCalculator calculator,
                                              LocationCoverageData data,
                                              CoverageDataFile file,
                                              Set<String> affectingSessions ) throws CoverageException {

    final String sCvgTypeId = data.getCvgTypeId();
    final String sLocationRef = data.getLocationRef();
    // Arrays.asList gives fixed-size lists over the arrays from data; the same lists feed the test
    // case statistics, the Stats tree and the Static and Dynamic sections.
    final List<IDynamicCoverageInfo> dynamicInfos = Arrays.asList( data.getDynamicInfos() );
    final List<IStaticCoverageInfo> staticInfos = Arrays.asList( data.getStaticInfos() );

    OutputStream stream = null;
    XMLStreamWriter xmlw = null;
    CoveredLocMetadata metadata = null;
    try {
      stream = file.getOutputStream();
      xmlw = _STAX_FACTORY.createXMLStreamWriter( stream, _COVERAGE_XML_ENCODING );
      xmlw.writeStartDocument();
      xmlw.writeStartElement( "CvgData" ); //$NON-NLS-1$
      xmlw.writeAttribute( "type", sCvgTypeId ); //$NON-NLS-1$
      xmlw.writeAttribute( "ver", getStorageVersion() ); //$NON-NLS-1$

      // The CvgData start tag and its first attributes are already written when this lookup runs,
      // so a null version aborts with CoverageException and leaves an incomplete document in the
      // file.
      final String sCvgTypeVersion = _factoriesManager.getStorageVersionId( sCvgTypeId );
      if( sCvgTypeVersion == null ) {
        throw new CoverageException( "Failed to get coverage storage version for the coverage type: " + sCvgTypeId );
      }
      xmlw.writeAttribute( "cvgTypeVer", sCvgTypeVersion ); //$NON-NLS-1$

      // When the joined string is empty the sessions attribute is omitted; for example sessions
      // {a, b} produce "a b", in the set's iteration order.
      String sessions = getSessionsAttr( affectingSessions );
      if( UString.isNonEmpty( sessions ) ) {
        xmlw.writeAttribute( "sessions", getSessionsAttr( affectingSessions ) ); //$NON-NLS-1$
      }

      // The stored location properties become a testable input, wrapped with the reference and the
      // hash from data, so the metadata identifies the exact location this file describes; a
      // LocationsException from this lookup is wrapped as CoverageException below.
      final ILocationsReferences locationReferences = _factoriesManager.getLocationsReferences();
      final Properties storedLocation = locationReferences.getLocation( sLocationRef );
      final ITestableInput testableInput = LocationUtil.createTestableInput( storedLocation );
      final ReadLocation readLocation = new ReadLocation( sLocationRef, testableInput, data.getLocationHash() );
      metadata = new CoveredLocMetadata( sCvgTypeId, readLocation, affectingSessions );

      // The subclass's writeTestCaseStats may return a different metadata object, so the
      // reassigned value is the one the later sections and the caller must receive.
      metadata = writeMetadata( xmlw, sLocationRef, dynamicInfos, metadata );
      // All CvgData attributes have to be written before this point, because the first child
      // element starts here and StAX does not allow attributes after child content.
      writeCoverage( xmlw, calculator, sCvgTypeId, metadata, dynamicInfos, staticInfos );
      xmlw.writeEndElement();
      xmlw.writeEndDocument();
      // Flushing before return makes sure buffered XML reaches the stream before the finally block
      // closes it.
      xmlw.flush();
      return metadata;
    }
    catch( FileNotFoundException fnfe ) {
      throw new CoverageException( fnfe );
    }
    catch( XMLStreamException xmlse ) {
      throw new CoverageException( xmlse );
    }
    catch( LocationsException le ) {
      throw new CoverageException( le );
    }
    finally {
      // The finally block runs on success and on failure; a failure while closing the XML writer
      // is only logged, so it does not replace an exception already propagating.
      IOUtils.close( stream );
      if( xmlw != null ) {
        try {
          xmlw.close();
        }
        catch( XMLStreamException exc ) {
          Logger.getLogger().error( "error while closing stream writer", exc );
        }
      }
    }
  }

  /**
   * @param xmlw
   * @param sLocationRef
   * @param dynamicInfos
   * @param metadata
   */
  protected CoveredLocMetadata writeMetadata( XMLStreamWriter xmlw,
                                              String sLocationRef,
                                              List<IDynamicCoverageInfo> dynamicInfos,
                                              CoveredLocMetadata metadata ) throws XMLStreamException {
    // Test case statistics are written first and the Location element second, both directly inside
    // CvgData and ahead of Stats.
    metadata = writeTestCaseStats( xmlw, dynamicInfos, metadata );
    writeLocationElement( xmlw, sLocationRef );
    return metadata;
  }

  /**
   * @param xmlw
   * @param calculator
   * @param sCvgTypeId
   * @param metadata
   * @param dynamicInfos
   * @param staticInfos
   * @throws XMLStreamException
   * @throws CoverageException
   */
  private void writeCoverage( XMLStreamWriter xmlw,
                              ICoverageCalculator calculator,
                              String sCvgTypeId,
                              CoveredLocMetadata metadata,
                              List<IDynamicCoverageInfo> dynamicInfos,
                              List<IStaticCoverageInfo> staticInfos ) throws XMLStreamException,
                                                                     CoverageException {
    // Stats and Static are written together and only for at least one static info; with dynamic
    // infos alone no Stats element exists, so CvgStatisticsReader never creates statistics and
    // getStatistics stays null.
    if( staticInfos != null && staticInfos.size() > 0 ) {
      xmlw.writeStartElement( "Stats" ); //$NON-NLS-1$

      // Create set of the all coverable items in the file.
      CoverableItemsStructureProvider itemsProvider = new CoverableItemsStructureProvider( calculator,
                                                                                          dynamicInfos,
                                                                                          staticInfos );

      // Write all parsed coverable items with statistics.
      Collection<CoverableItem> rootItems = itemsProvider.getRootItems();
      // A null root collection still yields an empty Stats element, which a reader treats as
      // statistics with no items.
      if( rootItems != null ) {
        writeCoverables( xmlw, itemsProvider, rootItems );
      }
      xmlw.writeEndElement();

      // Write all static info.
      xmlw.writeStartElement( "Static" ); //$NON-NLS-1$
      // Writing of static results is delegated per coverage type id, using the metadata returned
      // by writeMetadata.
      _factoriesManager.writeStaticResults( xmlw, sCvgTypeId, metadata, staticInfos, null, _context );
      xmlw.writeEndElement();
    }

    // Write all dynamic info.
    if( dynamicInfos != null && dynamicInfos.size() > 0 ) {
      // The Dynamic section does not depend on Static and is written whenever dynamic infos exist,
      // even if Stats was skipped.
      xmlw.writeStartElement( "Dynamic" ); //$NON-NLS-1$
      _factoriesManager.writeDynamicResults( xmlw, sCvgTypeId, metadata, dynamicInfos, null, _context );
      xmlw.writeEndElement();
    }
  }

  /**
   * @param xmlw
   * @param sLocationRef
   * @throws XMLStreamException
   */
  protected void writeLocationElement( XMLStreamWriter xmlw, String sLocationRef ) throws XMLStreamException {
    final ILocationsReferences locationReferences = _factoriesManager.getLocationsReferences();
    LocationXmlUtil.writeLocation( xmlw, locationReferences, sLocationRef );
  }

  /**
   * Store coverable items in XML format.
   */
  private void writeCoverables( XMLStreamWriter xmlw,
                                CoverableItemsStructureProvider itemsProvider,
                                Collection<CoverableItem> coverableItems ) throws XMLStreamException {
    // Each item becomes one Item element, and writeCoverable recurses into its children, so the
    // element nesting mirrors the provider's parent/child structure; a root with two children
    // gives Item containing two Item elements.
    for( CoverableItem coverableItem : coverableItems ) {
      xmlw.writeStartElement( "Item" ); //$NON-NLS-1$
      writeCoverable( xmlw, coverableItem, itemsProvider );
      xmlw.writeEndElement();
    }
  }

  /**
   * @param xmlw
   * @param coverableItem
   * @param itemsProvider
   * @throws XMLStreamException
   */
  protected void writeCoverable( XMLStreamWriter xmlw,
                                 CoverableItem coverableItem,
                                 CoverableItemsStructureProvider itemsProvider ) throws XMLStreamException {

    // The id and name attributes, and the extra attributes after them, must all precede the
    // recursive child Items, since attributes cannot follow child elements.
    xmlw.writeAttribute( "id", coverableItem.getId() ); //$NON-NLS-1$
    xmlw.writeAttribute( "name", coverableItem.getName() ); //$NON-NLS-1$
    writeCoverableItemExtraData( xmlw, itemsProvider, coverableItem );

    // write child elements
    Set<CoverableItem> childItems = itemsProvider.getChildern( coverableItem );
    // A null child set marks a leaf and ends the recursion; an empty set does the same through the
    // loop writing nothing.
    if( childItems != null ) {
      writeCoverables( xmlw, itemsProvider, childItems );
    }
  }

  /**
   * @param xmlw
   * @param itemsProvider
   * @param coverableItem
   * @throws XMLStreamException
   */
  private static void writeCoverableItemExtraData( XMLStreamWriter xmlw,
                                                   CoverableItemsStructureProvider itemsProvider,
                                                   CoverableItem coverableItem ) throws XMLStreamException {
    CoverageMetric cvgStats = itemsProvider.calculatePartialCoverage( coverableItem );
    // When no partial coverage can be calculated, both total and num are written as -1 rather than
    // being omitted, since CvgStatisticsReader rejects an Item missing either attribute.
    if( cvgStats == null ) {
      xmlw.writeAttribute( "total", Integer.toString( -1 ) ); //$NON-NLS-1$
      xmlw.writeAttribute( "num", Integer.toString( -1 ) ); //$NON-NLS-1$
    }
    else {
      xmlw.writeAttribute( "total", Integer.toString( cvgStats.getTotal() ) ); //$NON-NLS-1$
      xmlw.writeAttribute( "num", Integer.toString( cvgStats.getNum() ) ); //$NON-NLS-1$
    }
    // The hash attribute is optional: it is written only when the provider finds a static info for
    // the item that carries the item hash attribute.
    IStaticCoverageInfo cvgInfo = itemsProvider.getCvgInfoWithItemData( coverableItem );
    if( cvgInfo != null ) {
      String itemHash = cvgInfo.getAttribute( "coverage.static.itemHash" ); //$NON-NLS-1$
      if( itemHash != null ) {
        xmlw.writeAttribute( "hash", itemHash ); //$NON-NLS-1$
      }
    }
  }

  /**
   * @param affectingSessions
   * @return string representing affecting sessions (separated by space)
   */
  private static String getSessionsAttr( Set<String> affectingSessions ) {
    return StringUtil.join( affectingSessions, " " );
  }

  private final IParasoftServiceContext _context;
  private final CoverageFactoriesManager _factoriesManager;

  /**
   * One StAX output factory is shared by all instances; each writeCoverage call creates its own
   * stream writer from it.
   */
  protected static final XMLOutputFactory _STAX_FACTORY = STAXUtil.getOutputFactory();
  protected static final String _COVERAGE_XML_ENCODING = "UTF-8"; //$NON-NLS-1$
}
