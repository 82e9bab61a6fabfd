package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ILineCoverageInfoBuilder;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Builder for line-based coverage info for a particular input.
 */
public class LineCoverageInfoBuilder extends AbstractCoverageInfoBuilder<LineCoverageStaticInfo> implements ILineCoverageInfoBuilder {

  /**
   *  Constructor
   *  @param input input for which coverage data will be set
   *  @param staticInfos static coverage info for the input
   *  @param modifiedSymbols specifies set of modified symbols to retain coverage data for.
   */
  public LineCoverageInfoBuilder( ITestableInput input, List<IStaticCoverageInfo> staticInfos, Set<String> modifiedSymbols ) {
    // "LC" is passed as the coverage type id of this builder.
    super( input, "LC", convertInfos( staticInfos ), modifiedSymbols );
  }

  static Map<CoverableItem, LineCoverageStaticInfo> convertInfos( List<IStaticCoverageInfo> staticInfos ) {
    Map<CoverableItem, LineCoverageStaticInfo> resultMap = new HashMap<CoverableItem, LineCoverageStaticInfo>();
    for( IStaticCoverageInfo coverageInfo : staticInfos ) {
      // Infos of any other type are left out of the map with a warning.
      if( !(coverageInfo instanceof LineCoverageStaticInfo) ) {
        Logger.getLogger().warn( "Skipped unrecognized static coverage info" ); //$NON-NLS-1$
        continue;
      }
      // Keyed by coverable item, so a later info with an equal item replaces the earlier one.
      resultMap.put( coverageInfo.getCoverableItem(), (LineCoverageStaticInfo)coverageInfo );
    }
    return resultMap;
  }

  /**
   *  Add a new coverable line to the current StaticCoverageInfo
   *  @param line a coverable line that will be added to the static coverage info
   */
  public void addCoverableLine( int line ) {
    LineCoverageStaticInfo currentStaticInfo = getCurrentStaticInfo();
    currentStaticInfo.addLine( line );
  }
  
  /**
   *  Add a coverable item with its lines, affecting metrics.
   *  @param sName name of the coverable item
   *  @param sId identifier of the coverable item
   *  @param lines coverable lines of the item
   */
  public void addLineCoverableItem( String sName, String sId, List<Integer> lines ) {
    addLineCoverableItem( sName, sId, lines, true );
  }

  /**
   *  Add a coverable item with its lines.
   *  @param sName name of the coverable item
   *  @param sId identifier of the coverable item
   *  @param lines coverable lines of the item
   *  @param bAffectsMetrics whether the item affects metrics
   */
  public void addLineCoverableItem( String sName, String sId, List<Integer> lines, boolean bAffectsMetrics ) {
    // Lines are added between start and end, so they go into the static info of this item.
    startCoverableItem( sName, sId, bAffectsMetrics );
    LineCoverageStaticInfo currentStaticInfo = getCurrentStaticInfo();
    for( Integer line : lines ) {
      currentStaticInfo.addLine( line );
    }
    endCoverableItem();
  }
  
  /**
   *  Adds the information about test case coverage to the coverage info for this input.
   *  @param identifier represents a test case within this input.
   *  @param lines lines that get included in the test case coverage data.
   */
  public void addCoveredLines( TestCaseIdentifier identifier, List<Integer> lines ) {
    // Converted once here so each line of the loop reuses the same weak identifier.
    identifier = CoverageUtil.getWeakTestCaseIdentifier( identifier );
    for( Integer line : lines ) {
      // Line numbers become cached strings, so repeated lines share one id String matching
      // LineCoverableElement ids.
      addCoveredElement( identifier, getIntegerAsString(line) );
    }
  }

  /**
   *  Adds the information about test case coverage of coverable item to the coverage info for this input.
   *  @param identifier represents a test case within this input.
   *  @param sId identifier of coverable item.
   *  @param lines lines that get included in the test case coverage data.
   */
  public void addCoveredLines( TestCaseIdentifier identifier, String sId, List<Integer> lines ) {
    identifier = CoverageUtil.getWeakTestCaseIdentifier( identifier );
    for( Integer line : lines ) {
      addCoveredElement( identifier, sId, getIntegerAsString( line ) );
    }
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  protected LineCoverageStaticInfo createStaticInfo( CoverableItem item, boolean bIncludeInStatistics ) {
    return new LineCoverageStaticInfo(  getTestableInput(), item, new ArrayList<>(), bIncludeInStatistics );
  }
  
  static String getIntegerAsString( Integer value ) {
    return IntegerAsStringCache.getIntegerAsString( value );
  }
}
