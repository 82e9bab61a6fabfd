package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.infos.CoverableElement;
import com.ellelia.xtest.coverage.infos.DecisionCoverageStaticInfo;

import java.util.List;
import java.util.Map;

/**
 * Xml static coverage info reader for decision coverage.
 */
public class DecisionCvgStaticInfoReader extends AbstractCvgStaticInfoReader<CoverableElement> {

  /**
   * Constructor.
   * @param testableInput test input
   * @param items registered coverage items
   */
  public DecisionCvgStaticInfoReader( ITestableInput testableInput, Map<String, CoverableItem> items ) {
    // "StatCvg" is the element name this reader handles.
    super( testableInput, "StatCvg", items ); //$NON-NLS-1$
  }

  /**
   * Creates coverable element for given element data
   * @param attributesMap parsed element attributes
   * @param sId coverable element id
   * @param ranges parsed source ranges
   * @return created coverable element, or <code>null</code> if id or ranges are missing
   */
  @Override
  protected CoverableElement createCoverableElement( Map<String, String> attributesMap, String sId, List<ISourceRange> ranges ) {
    // Returning null makes the element skipped rather than failing the whole read.
    if( sId == null || sId.length() <= 0 ) {
      Logger.getLogger().warn( "Can't create a DecisionCoverableElement instance. Failed to read element id." ); //$NON-NLS-1$
      return null;
    }
    if( ranges == null || ranges.size() == 0 ) {
      Logger.getLogger().warn( "Can't create a DecisionCoverableElement instance. Failed to read source ranges." ); //$NON-NLS-1$
      return null;
    }
    return new CoverableElement( sId, ranges );
  }

  /**
   * Creates coverage static info for parsed element data
   * @return cvg static info, or <code>null</code> if coverable item or coverable elements creation
   *         failed
   */
  @Override
  protected DecisionCoverageStaticInfo createCvgInfo() {
    if( _coverableItem == null ) {
      return null;
    }
    List<CoverableElement> cvgElements = getCoverableElements();
    // A null element list, not an empty one, marks a failure and gives no info.
    if( cvgElements == null ) {
      return null;
    }
    return new DecisionCoverageStaticInfo( _testableInput, _coverableItem, cvgElements );
  }

}
