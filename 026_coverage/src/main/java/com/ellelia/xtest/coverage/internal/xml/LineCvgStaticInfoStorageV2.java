/*
 * Writes line-coverage static data with short XML attribute names ("itemRef", "elems", "hashes")
 * by overriding the attribute hooks of LineCvgStaticInfoStorage, and picks the reader for stored
 * data by version. Item ids are written through one IdItemRefMapper, whose map comes from
 * setIdItemRefMap, so that map should be set before writing starts.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.ICoverageConstants;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorageV2;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class LineCvgStaticInfoStorageV2 extends LineCvgStaticInfoStorage
                                        implements ICoverageInfoXmlStorageV2<IStaticCoverageInfo> {

  private final IdItemRefMapper _idItRefMapper = new IdItemRefMapper();

  @Override
  protected void writeCovItemIdentifier( XMLStreamWriter xmlw, CoverableItem item ) throws XMLStreamException {
    // The raw item id is not written; it is passed through the mapper that setIdItemRefMap
    // configures.
    xmlw.writeAttribute( "itemRef", _idItRefMapper.mapId( item.getId() ) );
  }

  @Override
  protected void writeLinesAttribute( XMLStreamWriter xmlw, String lines ) throws XMLStreamException {
    xmlw.writeAttribute( "elems", lines );
  }

  @Override
  protected void writeLineHashesAttribute( XMLStreamWriter xmlw, String lineHashesString ) throws XMLStreamException {
    xmlw.writeAttribute( "hashes", lineHashesString );
  }

  @Override
  public void setIdItemRefMap( Map<String, String> idItemRefMap ) {
    _idItRefMapper.setIdItRefMap( idItemRefMap );
  }

  /**
   * Only the version string LINE_COVERAGE_STORAGE_VER1 yields a LineCvgStaticInfoReaderV2, built
   * from the input and the items map. Any other version, null included, returns null, so callers
   * must check the result.
   */
  @Override
  public LineCvgStaticInfoReader getReader( String cvgTypeVersion, ITestableInput testableInput,
                                            Map<String, TestCaseIdentifier> tests, Map<String, CoverableItem> items ) {
    if( ICoverageConstants.LINE_COVERAGE_STORAGE_VER1.equals( cvgTypeVersion ) ) {
      return new LineCvgStaticInfoReaderV2( testableInput, items );
    } else {
      return null;
    }
  }

}
