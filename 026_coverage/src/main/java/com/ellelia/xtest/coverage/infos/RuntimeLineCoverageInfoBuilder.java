/*
 * Builds line coverage found while tests run: every coverable line reported goes into one
 * coverable item with id "#runtime#" for the input's symbol id, and covered lines are recorded per
 * test case against the string form of their line number. Existing static infos are converted by
 * LineCoverageInfoBuilder before the superclass takes them. createStaticInfo gives each item an
 * empty mutable list, which is what lets addLine grow it.
 */
package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.IBinaryTestableInput;
import com.ellelia.xtest.common.api.IRuntimeBinaryTestableInput;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.IRuntimeLineCoverageInfoBuilder;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RuntimeLineCoverageInfoBuilder
  extends AbstractCoverageInfoBuilder<LineCoverageStaticInfo>
  implements IRuntimeLineCoverageInfoBuilder {

  public RuntimeLineCoverageInfoBuilder(
    IRuntimeBinaryTestableInput testableInput,
    List<IStaticCoverageInfo> existedStaticInfos,
    Set<String> modifiedSymbols
  ) {
    super(
      testableInput,
      "LC",
      LineCoverageInfoBuilder.convertInfos( existedStaticInfos ),
      modifiedSymbols
    );
  }

  public void addRuntimeCoverableLines( Iterable<Integer> lines ) {
    CoverableItem currentItem = getCurrentItem();
    // With no open item, the runtime item is opened under the input's symbol id; any other open
    // item throws, so runtime lines never mix into an item built another way.
    if( currentItem == null ) {
      String symbolId = ( (IBinaryTestableInput)getTestableInput() ).getSymbolId();
      startCoverableItem( symbolId, "#runtime#" );
    }
    else if( !"#runtime#".equals( currentItem.getId() ) ) {
      throw new IllegalStateException( "Illegal coverable item in runtime mode" );
    }
    // Lines already present are skipped by addLine, so reporting the same line twice leaves it
    // once.
    LineCoverageStaticInfo currentStaticInfo = getCurrentStaticInfo();
    for( Integer line : lines ) {
      currentStaticInfo.addLine( line );
    }
  }

  public void addRuntimeCoveredLines( TestCaseIdentifier testCaseId, Iterable<Integer> lines ) {
    // The identifier is replaced by its weak form before any line is recorded against it.
    testCaseId = CoverageUtil.getWeakTestCaseIdentifier( testCaseId );
    for( Integer line : lines ) {
      addCoveredElement( testCaseId, LineCoverageInfoBuilder.getIntegerAsString( line ) );
    }
  }

  @Override
  protected LineCoverageStaticInfo createStaticInfo( CoverableItem item, boolean includedInStatistics ) {
    // A fresh ArrayList per item, so addLine can append and items share no list.
    return new LineCoverageStaticInfo( getTestableInput(), item, new ArrayList<Integer>(), includedInStatistics );
  }
}
