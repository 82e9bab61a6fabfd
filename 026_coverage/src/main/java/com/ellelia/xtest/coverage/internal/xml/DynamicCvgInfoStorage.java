/*
 * Writes one item's per-test dynamic coverage results as XML and returns a reader for stored data
 * of the same version. store checks the result class and coverage type id, skips items with no
 * results, and then opens a DynCvg element. storeDynamicCoverageInfo writes one CtxCvg child for
 * each test key. storeDynamicData fills that child's attributes with space-separated element ids
 * and, only when some count exceeds one, a matching list of counts. The comparator fixed at
 * construction sets the order of ids and counts; without one, the collection's own iteration order
 * is kept.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReader;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.coverage.infos.IntegerAsStringCache;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Storage for dynamic coverage info.
 * 
 *
 */
public class DynamicCvgInfoStorage implements ICoverageInfoXmlStorage<IDynamicCoverageInfo> {

  /**
   * Every stored info must carry this type id; it is also passed to each reader created.
   */
  private final String _sCvgTypeId;
  /**
   * getReader compares requested versions against this value; any mismatch gives no reader.
   */
  private final String _sVersion;
  /**
   * May be null, in which case data records are written in their collection's order.
   */
  private final Comparator<CoverageDynamicData> _dataComparator;

  /**
   * Class constructor.
   * 
   * @param sCvgTypeId
   *            Coverage type identifier.
   * @param sVersion
   *            Version of the storage.
   */
  public DynamicCvgInfoStorage( String sCvgTypeId,
                                String sVersion ) {
      // Passes a null comparator, so records are never sorted.
      this( sCvgTypeId, sVersion, null );
  }
  
  /**
   * Class constructor.
   * 
   * @param sCvgTypeId
   *            Coverage type identifier.
   * @param sVersion
   *            Version of the storage.
   * @param dataComparator
   *            Comparator to sort data records.           
   */
  public DynamicCvgInfoStorage( String sCvgTypeId,
                                String sVersion,
                                Comparator<CoverageDynamicData> dataComparator ) {
    _sCvgTypeId = sCvgTypeId;
    _sVersion = sVersion;
    _dataComparator = dataComparator;
  }

  /**
   * Both type checks run before anything is written, so a CoverageException leaves the writer
   * unchanged.
   */
  @Override
  public void store( IDynamicCoverageInfo toStore, CoveredLocMetadata metadata, XMLStreamWriter xmlw, IParasoftServiceContext context )
                                                                                                         throws CoverageException,
                                                                                                         XMLStreamException {
    if (!(toStore instanceof IItemDynamicCoverageInfo)) {
      throw new CoverageException( "Result of illegal type received. A IItemDynamicCoverageInfo instance expected." );
    }
    IItemDynamicCoverageInfo info = (IItemDynamicCoverageInfo)toStore;

    if (!_sCvgTypeId.equals( info.getTypeId() )) {
      throw new CoverageException( "Result of illegal coverage type received. Expected type: " + _sCvgTypeId );
    }
    final int mappingSize = info.getResultsMap().size();

    if (mappingSize == 0) {
      // if there were no items covered then we do not store information
      // because it would just be an empty element <DynCvg> in such case
      return;
    }

    // The item id goes on the outer element, so the nested CtxCvg elements only carry test
    // identity and covered ids.
    xmlw.writeStartElement( "DynCvg" );
    xmlw.writeAttribute( "item", info.getCoverableItemId() );
    storeDynamicCoverageInfo( xmlw, info );
    xmlw.writeEndElement();
  }

  /**
   * Store dynamic coverage info.
   * 
   * @param xmlw
   *            XML data writer.
   * @param info
   *            Coverage info to store.
   * @throws XMLStreamException
   *             XML writing error is encountered.
   */
  protected void storeDynamicCoverageInfo( XMLStreamWriter xmlw, IItemDynamicCoverageInfo info )
                                                                                                throws XMLStreamException {
    // Writes one CtxCvg for each map entry, in the map's iteration order.
    Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = info.getResultsMap();
    Iterator<Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>>> iter = resultsMap.entrySet().iterator();

    while (iter.hasNext()) {
      xmlw.writeStartElement( "CtxCvg" );
      // Attributes are collected first and written right after the start tag, because StAX only
      // accepts attributes before any nested content.
      Map<String, String> attrsMap = new HashMap<String, String>();
      Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>> entry = iter.next();
      TestCaseIdentifier tcIdentifier = entry.getKey();
      // The test attribute is always written; tCase and props are left out when null.
      attrsMap.put( "test", tcIdentifier.getTestId() );

      String sTestCaseId = tcIdentifier.getTestCaseId();
      if (sTestCaseId != null) {
        attrsMap.put( "tCase", sTestCaseId );
      }
      String sProperties = tcIdentifier.getTestProperties();
      if (sProperties != null) {
        attrsMap.put( "props", sProperties );
      }
      XMLUtil.writeElementAttributes( xmlw, attrsMap );

      Collection<CoverageDynamicData> elemData = entry.getValue();
      // This call adds ids and cnts as further attributes of the same CtxCvg, so no content may be
      // written between the start tag and here.
      storeDynamicData( xmlw, elemData );
      xmlw.writeEndElement();
    }
  }

  /**
   * Store dynamic coverage data for a selected coverable element.
   * 
   * @param xmlw
   *            XML writer.
   * @param data
   *            Collection of coverage data to process and store.
   * @throws XMLStreamException
   *             XML writing error is encountered.
   */
  protected final void storeDynamicData( XMLStreamWriter xmlw, Collection<CoverageDynamicData> data )
                                                                                                     throws XMLStreamException {
    Iterator<CoverageDynamicData> elemDataIter = null;
    
    // Sorting works on a copied list, so the caller's collection keeps its order.
    if (_dataComparator == null) {
      elemDataIter = data.iterator();
    } else {
      List<CoverageDynamicData> sortedData = new ArrayList<CoverageDynamicData>( data );
      Collections.sort( sortedData, _dataComparator );
      elemDataIter = sortedData.iterator();
    }
    // i only marks whether a separator is due; ids and counts get separators at the same places,
    // so the nth count belongs to the nth id.
    int i = 0;
    boolean bStoreCounts = false;
    StringBuffer sbIds = new StringBuffer();
    StringBuffer sbCounts = new StringBuffer();
    while (elemDataIter.hasNext()) {
      CoverageDynamicData singleData = elemDataIter.next();
      if (i > 0) {
        sbIds.append( ' ' );
        sbCounts.append( ' ' );
      }
      String sId = singleData.getCoverableElementId();
      // Ids are joined with spaces, so an id containing a space is only logged as a warning and is
      // still written as it is.
      if (sId.indexOf( ' ' ) != -1) {
        Logger.getLogger().warnTrace( "Space character found in ID: " + sId );
      }
      sbIds.append( sId );

      // Counts are always built but only emitted if one of them exceeds one: counts 1,1,1 give
      // only ids, while counts 1,3 also give cnts="1 3".
      sbCounts.append( getIntegerAsString( Integer.valueOf( singleData.getCount() ) ) );
      if (singleData.getCount() > 1) {
        bStoreCounts = true;
      }
      i++;
    }

    // An empty collection writes ids as an empty string and no cnts.
    xmlw.writeAttribute( "ids", sbIds.toString() );
    if (bStoreCounts) {
      xmlw.writeAttribute( "cnts", sbCounts.toString() );
    }
  }

  @Override
  public ICoverageInfoSAXReader<IDynamicCoverageInfo> getReader( String sVersion, ITestableInput input,
                                                                 Map<String, TestCaseIdentifier> tests,
                                                                 Map<String, CoverableItem> items ) {

    // Only the exact version given at construction can be read; any other yields null, which
    // callers must handle. The tests and items maps are not used here.
    if (_sVersion.equals( sVersion )) {
      return new DynamicCvgInfoReader( _sCvgTypeId, input );
    } else {
      return null;
    }
  }

  /**
   * Converts the count through IntegerAsStringCache instead of building a new string each time.
   */
  private String getIntegerAsString( Integer value ) {
    return IntegerAsStringCache.getIntegerAsString( value );
  }

}
