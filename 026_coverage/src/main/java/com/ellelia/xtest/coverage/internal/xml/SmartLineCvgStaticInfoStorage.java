/*
 * Serializes a line-coverage static info as an XML element named "StatCvg" and hands out the
 * matching reader. The store entry point checks the info's type, then defers to the inherited
 * store, which calls back into writeCoverableElements to add the line numbers and optional line
 * hashes as attributes. getReader supplies a SmartLineCvgStaticInfoReader only for the one storage
 * version it recognizes.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.ICoverageConstants;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.infos.SmartLineCoverageStaticInfo;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SmartLineCvgStaticInfoStorage extends AbstractStaticInfoStorage
{

  public void store( IStaticCoverageInfo toStore,
                     CoveredLocMetadata metadata,
                     XMLStreamWriter xmlw,
                     IParasoftServiceContext context )
    throws CoverageException, XMLStreamException
  {
    // Any other IStaticCoverageInfo is rejected here, so the cast below cannot throw
    // ClassCastException.
    if( toStore instanceof SmartLineCoverageStaticInfo == false ) {
      throw new CoverageException( "Result of illegal type received. " +
                      "A LineCoverageStaticInfo instance expected." );
    }

    SmartLineCoverageStaticInfo info = (SmartLineCoverageStaticInfo) toStore;
    // "StatCvg" is the same element name that SmartLineCvgStaticInfoReader passes to its base
    // class, so writer and reader must change together.
    store(info, "StatCvg", xmlw);
  }

  @Override
  protected void appendAttributes( ICoverableElement coverable, Map<String, String> attrMap )
  {
    // no additional data
  }

  protected void writeAdditionalDataForCoverableElement( ICoverableElement coverable, XMLStreamWriter xmlw )
  {
    // no additional data
  }

  /**
   * Both values go out as attributes, and StAX only accepts attributes while the current start tag
   * is still open, so this must run before any child content is written.
   */
  @Override
  protected void writeCoverableElements( IStaticCoverageInfo info, XMLStreamWriter xmlw )
    throws XMLStreamException
  {
    writeLineNumbers(info,xmlw);
    writeLineHashes(info,xmlw);
  }


  /**
   * Joins the lines with single spaces and no trailing separator, e.g. [3, 7, 12] becomes "3 7
   * 12", which the reader splits back with a default StringTokenizer.
   */
  private void writeLineNumbers(IStaticCoverageInfo info, XMLStreamWriter xmlw) throws XMLStreamException {
    List<Integer> lines = ((SmartLineCoverageStaticInfo)info).getLines();
    StringBuffer sbLines = new StringBuffer();
    if( lines.size() > 0 ) {
      boolean bAppendSeparator = false;
      for( Integer line : lines ) {
        if( bAppendSeparator ) {
          sbLines.append( " " );
        }
        else {
          bAppendSeparator = true;
        }
        sbLines.append( line );
      }
    }
    // Written even when there are no lines, giving lns="".
    xmlw.writeAttribute( "lns", sbLines.toString() );
  }

  /**
   * Uses the same attribute key under which the reader stores the hashes, so the hashes survive a
   * write and read round trip.
   */
  private void writeLineHashes(IStaticCoverageInfo info, XMLStreamWriter xmlw) throws XMLStreamException {
    final String lineHashesString = info.getAttribute(
            "coverage.static.lineHashes");

    // Without hashes the "lnHashes" attribute is omitted entirely.
    if (lineHashesString == null) {
      return;
    }

    xmlw.writeAttribute("lnHashes", lineHashesString );
  }

  public SmartLineCvgStaticInfoReader getReader( String version,
                                                 ITestableInput testableInput,
                                                 Map<String,TestCaseIdentifier> tests,
                                                 Map<String,CoverableItem> referenceToCoverableItem )
  {
    // Any other or null version yields null, so callers must handle a missing reader.
    if( ICoverageConstants.LINE_COVERAGE_STORAGE_VER1.equals(version) ) {
      return new SmartLineCvgStaticInfoReader( testableInput, referenceToCoverableItem );
    }
    return null;
  }

}
