/*
 * Builds LineCoverageStaticInfo objects from "StatCvg" entries of a coverage info file. The base
 * class collects the coverable item, the line string, the line hashes and the visibility flag into
 * fields. createCvgInfo then turns the whitespace-separated line string into integers and attaches
 * the hashes.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.infos.LineCoverageStaticInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class for reading LineCoverageStaticInfo from coverage info file.
 */
public class LineCvgStaticInfoReader
  extends AbstractCvgStaticInfoReader<ICoverableElement> {

  /**
   * Creates new instance of LineCvgStaticInfoReader.
   * 
   * @param testableInput Testable input associated with reader.
   * @param items         Map of coverable items.
   */
  public LineCvgStaticInfoReader( ITestableInput testableInput,
                                  Map<String, CoverableItem> items ) {
    // "StatCvg" is the same element name that LineCvgStaticInfoStorage writes.
    super( testableInput, "StatCvg", items );
  }


  @Override
  protected ICoverableElement createCoverableElement( Map<String, String> attributesMap,
                                                      String sId,
                                                      List<ISourceRange> aRanges ) {
    return null;
  }


  @Override
  protected LineCoverageStaticInfo createCvgInfo() {
    // With no coverable item or no line string, no info is produced.
    if( _coverableItem == null ) {
      return null;
    }
    
    if (_sLines == null) {
      return null;
    }
    
    // StringTokenizer splits on whitespace: "3 7 12" yields [3, 7, 12], and an empty string yields
    // an empty list. A token that is not a number throws NumberFormatException.
    StringTokenizer tok = new StringTokenizer(_sLines);
    List<Integer> lines = new ArrayList<Integer>();
    while (tok.hasMoreTokens()) {
      lines.add(Integer.valueOf(tok.nextToken()));
    }
    
    LineCoverageStaticInfo result = new LineCoverageStaticInfo(_testableInput, _coverableItem, lines, _bVisible);
    
    if (_sLineHashes != null) {
      // Stored under the key that LineCvgStaticInfoStorage.writeLineHashes reads back when
      // writing.
      result.addAttribute("coverage.static.lineHashes", _sLineHashes);
    }
    
    return result;
  }
  
}
