/*
 * Writes LineCoverageStaticInfo as a "StatCvg" element through the base class store routine, which
 * calls back writeCoverableElements for the content. Line numbers go into a space-separated "lns"
 * attribute, and the line hashes, when present, into "lnHashes". getReader hands out a version-1
 * reader only for the version-1 constant.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.ICoverageConstants;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.infos.LineCoverageStaticInfo;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class LineCvgStaticInfoStorage extends AbstractStaticInfoStorage {

  @Override
  public void store(IStaticCoverageInfo toStore,
					CoveredLocMetadata metadata,
                    XMLStreamWriter xmlw,
                    IParasoftServiceContext context) throws CoverageException, XMLStreamException {
    // Any other info type is rejected before anything is written.
    if(!(toStore instanceof LineCoverageStaticInfo)) {
      throw new CoverageException("Result of illegal type received. A LineCoverageStaticInfo instance expected.");
    }

    LineCoverageStaticInfo info = (LineCoverageStaticInfo) toStore;
    store( info, "StatCvg", xmlw );
  }

  /**
   * Line coverage adds no per-element attributes.
   */
  @Override
  protected void appendAttributes( ICoverableElement coverable, Map<String, String> attrMap ) {
    return;
  }

  @Override
  protected void writeCoverableElements( IStaticCoverageInfo info, XMLStreamWriter xmlw )
    throws XMLStreamException {
    // Both values are written as attributes, and StAX accepts attributes only before any child
    // content of the current element.
    writeLineNumbers(info, xmlw);
	writeLineHashes(info, xmlw);
  }

  private void writeLineNumbers( IStaticCoverageInfo info, XMLStreamWriter xmlw )
    throws XMLStreamException {
    
	List<Integer> lines = ((LineCoverageStaticInfo)info).getLines();

    // Example: [3, 7, 12] becomes "3 7 12". An empty list still writes an empty "lns" attribute.
    StringBuffer sbLines = new StringBuffer();
    if(lines.size() > 0) {
      boolean bAppendSeparator = false;

      for(Integer line : lines) {
        if(bAppendSeparator) {
          sbLines.append(" ");
        } else {
          bAppendSeparator = true;
        }

        sbLines.append(line);
      }
    }

    writeLinesAttribute(xmlw, sbLines.toString());
  }

  /**
   * Subclasses may override this to write the lines under a different attribute name.
   */
  protected void writeLinesAttribute( XMLStreamWriter xmlw, String lines ) throws XMLStreamException {
    xmlw.writeAttribute("lns", lines);
  }

  private void writeLineHashes( IStaticCoverageInfo info, XMLStreamWriter xmlw )
	    throws XMLStreamException {
	  String lineHashesString = info.getAttribute("coverage.static.lineHashes");
	  // When no hashes were attached, no "lnHashes" attribute is written.
	  if (lineHashesString == null) {
		return;
	  }
	  writeLineHashesAttribute(xmlw, lineHashesString); 
  }

  protected void writeLineHashesAttribute( XMLStreamWriter xmlw, String lineHashesString ) throws XMLStreamException {
	xmlw.writeAttribute("lnHashes", lineHashesString);  
  }

  
  @Override
  public LineCvgStaticInfoReader getReader( String cvgTypeVersion,
                                                ITestableInput testableInput,
                                                Map<String, TestCaseIdentifier> tests,
                                                Map<String, CoverableItem> items ) {
    // Any other version gives null, and so does a null version, because equals is called on the
    // constant.
    if(ICoverageConstants.LINE_COVERAGE_STORAGE_VER1.equals(cvgTypeVersion)) {
       return new LineCvgStaticInfoReader(testableInput, items);
    }else
      return null;
  }
}
