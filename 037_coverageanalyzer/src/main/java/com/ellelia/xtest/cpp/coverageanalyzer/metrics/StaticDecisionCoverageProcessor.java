/*
 * Adds static decision coverage for one function to the "DC" coverage builders of the given
 * coverage data, one coverable item per source file. Decisions with non-negative ids are first
 * grouped by the file where their range begins. Then, for each file, each decision opens a
 * decision in the builder and each transition of its block becomes an outcome. Every outcome id
 * returned by the builder is also stored in coverageData.blockId2OutcomeId under the function id,
 * so the outcome can later be found from a pair of block ids. Decisions or outcomes whose range
 * spans two files are logged and skipped.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.metrics;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.coverage.api.results.IDecisionCoverageInfoBuilder;
import com.ellelia.xtest.cpp.coverage.CoverageUtil;
import com.ellelia.xtest.cpp.coverage.map.Block;
import com.ellelia.xtest.cpp.coverage.map.BlockRange;
import com.ellelia.xtest.cpp.coverage.map.Decision;
import com.ellelia.xtest.cpp.coverage.map.Function;
import com.ellelia.xtest.cpp.coverage.map.SourceLocation;
import com.ellelia.xtest.cpp.coverage.map.SourceRange;
import com.ellelia.xtest.cpp.coverageanalyzer.CoverageData;
import com.ellelia.xtest.cpp.coverageanalyzer.Logger;
import com.ellelia.xtest.cpp.util.natives.EdgDemangler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StaticDecisionCoverageProcessor implements IStaticCoverageProcessor {

   @Override
   public void processStaticeCoverage( CoverageData coverageData, String functionId, Function function) {
      if ( functionId == null ) {
         Logger.getLogger().error( "Got null functionId processing static decision coverage" );
         return;
      }
      
      // A function without decisions adds no coverable item at all, not even an empty one.
      if (function.getDecisions().isEmpty()) return;
      
      Map<File,List<Decision>> decisionsMap = new HashMap<File,List<Decision>>();
      //first find all files for which we have decision coverage info and sort that info by file
      for ( Iterator<Map.Entry<Integer,Decision>> it = function.getDecisions().entrySet().iterator(); it.hasNext(); ) {
         Map.Entry<Integer,Decision> decisionEntry = it.next();
         Decision decision = decisionEntry.getValue();
         
         if (  decision.getId() < 0 ) {
            //decisions with negative ids are skipped
            continue;
         }
         
         SourceRange range = decision.getRange();
         // Grouping uses only the begin file; a decision ending in another file is still grouped
         // here and is dropped later by the one-range check.
         File decisionFile = range.getBeginLocation().getFile();
         
         List<Decision> decisions = decisionsMap.get( decisionFile );
         if ( decisions == null ) {
            // Lists are created lazily, so every list in the map holds at least one decision.
            decisionsMap.put( decisionFile,
                                              decisions = new ArrayList<Decision>( 20 ));
         } 
         decisions.add( decision );
      }
      
      //for each file
      for ( Iterator<Map.Entry<File, List<Decision>>> mapIt = decisionsMap.entrySet().iterator(); mapIt.hasNext(); ) {
         // Files are visited in HashMap order, which is not fixed, so builders for different files
         // may be filled in any order.
         Map.Entry<File, List<Decision>> decisionMapEntry = mapIt.next();
         File file = decisionMapEntry.getKey();
         List<Decision> decisions = decisionMapEntry.getValue();
         
         IDecisionCoverageInfoBuilder decCovBuilder = (IDecisionCoverageInfoBuilder)coverageData.getCoverageInfoBuilder( "DC", file );
         
         String functionName = CoverageUtil.extractMangledFunctionName( functionId );
         // The name depends only on functionId, so if it cannot be extracted every file is skipped
         // and nothing is started in any builder.
         if (functionName == null) continue;
         
         //for file take only blocks related with this file
         decCovBuilder.startCoverableItem( EdgDemangler.demangleName( functionName ), functionId );
         
         for ( Iterator<Decision> it = decisions.iterator(); it.hasNext(); ) {
            Decision decision = it.next();
            
            // The decision id is used directly as the key of its block in the function's block
            // map.
            Block decisionBlock = function.getBlocks().get( decision.getId())  ;
            if ( decisionBlock == null ) {
               Logger.getLogger().warn( "Decision block not found! file=" + decision.getRange().getBeginLocation().getFile() 
                                        + ", function=" + functionName + ", decisionId=" + decision.getId());
               continue;
            }
            
            SourceRange range = decision.getRange();
            // constructRanges returns one range only when begin and end are in the same file; two
            // ranges mean the decision crosses files, and it is skipped before startDecision so
            // start and end calls stay paired.
            BlockRange decisionRanges[] = constructRanges( range );
            if (decisionRanges.length != 1) {
               Logger.getLogger().warnTrace( "Decision range begin location is in different file than end location! file1="
                                             + range.getBeginLocation().getFile() + ", file2=" + range.getEndLocation().getFile()
                                             + ", function=" + functionName + ", decisionId=" + decision.getId());
               continue;
            }
            
            decCovBuilder.startDecision( new com.ellelia.xtest.common.api.SourceRange( decisionRanges[0].getStartLine(),
                                                                                        decisionRanges[0].getStartColumn(),
                                                                                        decisionRanges[0].getEndLine(),
                                                                                        decisionRanges[0].getEndColumn() ));
            
            
            int resultBlockID = 0;
            Block resultBlock = null;
            
            // Each transition id of the decision block is one candidate outcome, e.g. transitions
            // {4, 5} give up to two outcomes.
            int[] resultBlockIDs = decisionBlock.getTransitions();
            for ( int i = 0; i < resultBlockIDs.length; i++ ) {
               resultBlockID = resultBlockIDs[ i ];
               resultBlock = function.getBlocks().get( CoverageUtil.getIntegerFromPool( resultBlockID ));
               if ( resultBlock == null ) {
                  Logger.getLogger().warn( "Block transition list corrupted! file=" + decisionBlock.getRange().getBeginLocation().getFile() 
                                            + ", function=" + functionName + ", blockID=" + decision.getId());
                  continue;
               }
               
               if (resultBlock.isGeneralTry()) {
                  //exceptional branches are not reported as outcomes
                  continue;
               }
               
               BlockRange resultBlockRanges[] = constructRanges( resultBlock.getRange() );
               // Same one-file rule as for the decision itself; skipping here leaves the decision
               // open, and endDecision below still closes it.
               if ( resultBlockRanges.length != 1 ) {
                  Logger.getLogger().warn( "Decision outcome range begin location file is different than end location file! file1="
                                            + resultBlock.getRange().getBeginLocation().getFile() + ", file2=" + resultBlock.getRange().getEndLocation().getFile());
                  continue;
               }
               
               String outcomeId = decCovBuilder.addOutcome( new com.ellelia.xtest.common.api.SourceRange( resultBlockRanges[0].getStartLine(),
                                                                                                           resultBlockRanges[0].getStartColumn(),
                                                                                                           resultBlockRanges[0].getEndLine(),
                                                                                                           resultBlockRanges[0].getEndColumn()));
               Map<Integer, String> idsMap = coverageData.blockId2OutcomeId.get( functionId );
               if (idsMap == null) {
                  coverageData.blockId2OutcomeId.put( functionId, idsMap = new HashMap<Integer, String>() );
               }
               // Key is decision block id times 1000 plus result block id, e.g. decision block 3
               // going to block 7 gives 3007; a later put with the same key replaces the earlier
               // outcome id.
               idsMap.put( CoverageUtil.getIntegerFromPool( (decisionBlock.getId() * 1000) + resultBlock.getId()), outcomeId );            
            }
            
            // Reached for every decision that passed startDecision, even when all its transitions
            // were skipped, so a decision may end with no outcomes.
            decCovBuilder.endDecision();
         }
         
         // Closes the per-file item opened above once all decisions of that file are added.
         decCovBuilder.endCoverableItem();         
      }
   }
   
   private static BlockRange[] constructRanges( SourceRange origRange ) {
      BlockRange result[] = null;
      
      SourceLocation beginLocation = origRange.getBeginLocation();
      SourceLocation endLocation = origRange.getEndLocation();
      
      if ( beginLocation.getFile().equals( endLocation.getFile() )) {
         result = new BlockRange[1];
         result[0] = new BlockRange( beginLocation.getFile(),
                                     beginLocation.getLine(),
                                     beginLocation.getColumn(),
                                     endLocation.getLine(),
                                     endLocation.getColumn() );
      }
      else {
         result = new BlockRange[2];
         result[0] = new BlockRange( beginLocation.getFile(),
                                     beginLocation.getLine(),
                                     beginLocation.getColumn(),
                                     Integer.MAX_VALUE,
                                     Integer.MAX_VALUE );
         result[1] = new BlockRange( endLocation.getFile(),
                                     1,
                                     0,
                                     endLocation.getLine(),
                                     endLocation.getColumn() );
      }
      
      return result;
   }
   
   /**
    * Decision coverage is on only when the preference is the string true in any case; an absent
    * property yields false because equalsIgnoreCase returns false for null.
    */
   public static boolean isEnabled( ITestConfigurationServiceContext context ) {
      return "true".equalsIgnoreCase( context.getPreferences()
                                             .getProperty( "cpptest.analyzer.coverage.decision.enabled" ) );
   }

}
