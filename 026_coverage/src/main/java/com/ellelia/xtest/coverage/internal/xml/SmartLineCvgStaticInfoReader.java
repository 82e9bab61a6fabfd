package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.infos.SmartLineCoverageStaticInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SmartLineCvgStaticInfoReader extends AbstractCvgStaticInfoReader<ICoverableElement>
{
  /**
   * Constructor.
   * @param testableInput basic testable input location
   * @param referenceToCoverableItem map of coverable items accessible by their reference id
   */
  public SmartLineCvgStaticInfoReader( ITestableInput testableInput,
                                       Map<String,CoverableItem> referenceToCoverableItem )
  {
    super( testableInput,
           "StatCvg",
           referenceToCoverableItem );
  }

  /**
   * Because the lines are stored as a space-separated String, not a XML
   * node, there is no need for this method.
   */
  @Override
  protected ICoverableElement createCoverableElement( Map<String, String> attributesMap,
                                                      String sId,
                                                      List<ISourceRange> aRanges )
  {
    return null;
  }

  @Override
  protected SmartLineCoverageStaticInfo createCvgInfo()
  {
    // Returns no info when the coverable item or the line list was never read. This stops a
    // partial element from producing a result.
    if( _coverableItem == null ) {
      return null;
    }
    if( _sLines == null ) {
      return null;
    }
    // Lines are whitespace-separated decimal numbers, for example "3 7 12" gives [3, 7, 12]. A
    // non-numeric token throws NumberFormatException.
    StringTokenizer tok = new StringTokenizer( _sLines );
    List<Integer> lines = new ArrayList<>();
    while( tok.hasMoreTokens() ) {
      lines.add( Integer.valueOf( tok.nextToken() ) );
    }

    SmartLineCoverageStaticInfo result;
    result = new SmartLineCoverageStaticInfo( _testableInput, _coverableItem, lines, _bVisible );
    // Line hashes are optional. They are passed through unparsed under the same attribute key that
    // the storage reads.
    if (_sLineHashes != null) {
      result.addAttribute( "coverage.static.lineHashes", _sLineHashes );
    }
    return result;
  }

}
