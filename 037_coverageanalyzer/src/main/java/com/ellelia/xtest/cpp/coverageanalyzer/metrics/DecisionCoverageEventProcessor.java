/*
 * Turns branch, decision and condition events from the coverage log into covered decision
 * outcomes, recorded per file and per test case. The base class filters events through
 * willHandleEvent and the conflicted-function check, then calls handleEvent with the function's
 * map data. handleEvent first reduces each event to a branch id. It then finds the branch's
 * decision block and the builder for that block's file, and adds the outcome id it looks up in
 * _blockId2OutcomeId. Fast coverage packages are split into synthetic BranchEvents and go through
 * the same path.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.metrics;

import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilder;
import com.ellelia.xtest.coverage.api.results.IDecisionCoverageInfoBuilder;
import com.ellelia.xtest.cpp.coverage.CoverageUtil;
import com.ellelia.xtest.cpp.coverage.clog.BranchEvent;
import com.ellelia.xtest.cpp.coverage.clog.ConditionEvent;
import com.ellelia.xtest.cpp.coverage.clog.DecisionEvent;
import com.ellelia.xtest.cpp.coverage.clog.Event;
import com.ellelia.xtest.cpp.coverage.clog.FastCoverageEvent;
import com.ellelia.xtest.cpp.coverage.map.Block;
import com.ellelia.xtest.cpp.coverage.map.Branch;
import com.ellelia.xtest.cpp.coverage.map.Condition;
import com.ellelia.xtest.cpp.coverage.map.Decision;
import com.ellelia.xtest.cpp.coverage.map.FastCoverageTabElement;
import com.ellelia.xtest.cpp.coverage.map.Function;
import com.ellelia.xtest.cpp.coverageanalyzer.CoverageData;
import com.ellelia.xtest.cpp.coverageanalyzer.Logger;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.File;
import java.util.Map;

/**
 * Calculate covered decision outcomes from branch, decision and condition
 * events in log file (.clog).
 */
public class DecisionCoverageEventProcessor extends ACoverageEventProcessor {

  /**
   * Keyed by function name, then by decision block id * 1000 + result block id; the map is taken
   * from CoverageData as is.
   */
  private final Map<String, Map<Integer, String>> _blockId2OutcomeId;

  /**
   * Decision coverage builders for each source file, under the "DC" key; covered outcomes in files
   * with no builder are dropped.
   */
  private final Map<File, ICoverageInfoBuilder> _file2DecisionCoverageBuilder;
  
  /**
   * When true, outcomes are recorded only while the pid has a test case or a global test case id
   * is set.
   */
  private final boolean _processCoverageOnlyForTestCases;

  /**
   * Constructor.
   * 
   * @param processCoverageOnlyForTestCases if true, coverage is not assigned to code 
   * outside test cases
   */
  public DecisionCoverageEventProcessor( CoverageData coverageData, boolean processCoverageOnlyForTestCases ) {
    super( coverageData );
    _blockId2OutcomeId = coverageData.blockId2OutcomeId;
    _file2DecisionCoverageBuilder = coverageData.getFile2CoverageInfoBuilder( "DC" );
    _processCoverageOnlyForTestCases = processCoverageOnlyForTestCases;
  }
  
  @Override
  protected boolean willHandleEvent( Event event ) {
    
    // Restricts which FunctionMemberEvents the base class resolves to a function name and passes
    // on to handleEvent.
    return event instanceof BranchEvent || (event instanceof DecisionEvent) || (event instanceof ConditionEvent);
  }

  @Override
  protected void handleEvent( Event event, String sFuncName, Function funcData ) {

    // M: Get branch id.
    
    int branchId = 0;
    if( event instanceof BranchEvent ) {
      // A branch event already carries its branch id.
      branchId = event.getId();
    } else if( event instanceof DecisionEvent ) {
      DecisionEvent decisionEvent = (DecisionEvent)event;
      Decision decision = funcData.getDecision(event.getId());
      // For decisions marked isOptymalizedDecision, branchId stays 0 here; such decisions get
      // their outcome from condition events instead.
      if (!decision.isOptymalizedDecision()) {
        branchId = decisionEvent.getValue() ? decision.getTrueBranchId() : decision.getFalseBranchId();
      }
    } else if( event instanceof ConditionEvent ) {
      ConditionEvent conditionEvent = (ConditionEvent)event;
      Condition condition = funcData.getCondition(conditionEvent.getId());
      Decision decision = funcData.getDecision(condition.getDecisionId());

      // Condition events count only for isOptymalizedDecision decisions. A condition value that
      // ends the decision with neither result leaves branchId at 0.
      if( decision.isOptymalizedDecision() ) {
        if( conditionEvent.getValue() ) {
          if( condition.getTrueEndsDecisionWithFalse() ) {
            branchId = decision.getFalseBranchId();
          } else if( condition.getTrueEndsDecisionWithTrue() ) {
            branchId = decision.getTrueBranchId();
          }
        } else {
          if( condition.getFalseEndsDecisionWithFalse() ) {
            branchId = decision.getFalseBranchId();
          } else if( condition.getFalseEndsDecisionWithTrue() ) {
            branchId = decision.getTrueBranchId();
          }
        }
      }
    }

    // Zero means no outcome could be chosen from the event. Fast-package branch ids start at 1, so
    // they always pass.
    if (branchId != 0) {

      // M: Branch id is valid.
    
      Branch branch = funcData.getBranch( branchId );
      if (branch != null) {

        // The block named by the branch's decision id supplies both the file and the block id for
        // the outcome key.
        Block decisionBlock = (funcData.getBlocks().get(
            CoverageUtil.getIntegerFromPool( branch.getDecisionId() )));

        // Falls back to the global test case id when no test is running for this pid.
        TestCaseIdentifier testCaseId = getTestCaseId( event.getPid() );

        File coveredFile = decisionBlock.getRange().getBeginLocation().getFile();
        IDecisionCoverageInfoBuilder decisionCovBuilder = 
          (IDecisionCoverageInfoBuilder)_file2DecisionCoverageBuilder.get( coveredFile );

        // Calculate new coverage if we always process coverage OR if we have test case.
        if( decisionCovBuilder != null && (!_processCoverageOnlyForTestCases || !isEmptyTestCaseId( testCaseId )) )
        {

          Map<Integer,String> idsMap = _blockId2OutcomeId.get( sFuncName );
          if( idsMap != null ) {
            // For example, decision block 3 and result block 7 give key 3007 in this function's
            // map.
            String outcomeId = idsMap.get( CoverageUtil.getIntegerFromPool(decisionBlock.getId() * 1000 + branch.getResultBlockId()) );
            if( outcomeId != null ) {
              decisionCovBuilder.addCoveredOutcome( testCaseId, outcomeId );
            }
          }
        }
      } else {
        Logger.getLogger().warn("Unexpected branch! id=" + branchId);
      }
    }
  }

  @Override
  protected void handleFastCoverageEvent(FastCoverageEvent event, FastCoverageTabElement fastCoverageTabElement, int funcId, String funcName, Function funcData) {
    // Only elements of coverage type 6 are expanded; other types are ignored by this processor.
    if( fastCoverageTabElement.getCoverageType() == 6 ) {
      
      // C: Expand bitmap of bytes in package to separate branch events.
      
      for( int branchId=0; branchId < fastCoverageTabElement.getSize(); ++branchId ) {
        // Each element covers getSize() bytes of the package table, starting at its offset.
        byte b = event.getTable()[fastCoverageTabElement.getOffset() + branchId];
        if( b == 1 ) {
          // Branch ids are 1-based: the byte at index 0 becomes branch 1. funcId is the function's
          // position in the package.
          handleEvent( new BranchEvent(branchId + 1, event.getPid(), event.getStaticDataFileID(), 1, funcId),
                        funcName, funcData );
        } else if( b == 2 ) {
          // A byte of 2 marks the processor corrupted; any other value besides 1 is skipped.
          _corrupted = true;
        }
      }
    }
  }
}
