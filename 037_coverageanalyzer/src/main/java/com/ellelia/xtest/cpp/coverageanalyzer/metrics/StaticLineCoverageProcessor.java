/*
 * Adds static line coverage for one function to the "LC" coverage builders of the given coverage
 * data, one coverable item per source file. Each statement adds the line where its range begins to
 * the set for the file where it begins; then each file that has a builder gets a coverable item
 * listing those lines.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.metrics;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.coverage.api.results.ILineCoverageInfoBuilder;
import com.ellelia.xtest.cpp.coverage.CoverageUtil;
import com.ellelia.xtest.cpp.coverage.map.Element;
import com.ellelia.xtest.cpp.coverage.map.Function;
import com.ellelia.xtest.cpp.coverageanalyzer.CoverageData;
import com.ellelia.xtest.cpp.coverageanalyzer.Logger;
import com.ellelia.xtest.cpp.util.natives.EdgDemangler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StaticLineCoverageProcessor implements IStaticCoverageProcessor {

   @Override
   public void processStaticeCoverage( CoverageData coverageData, String functionId, Function function ) {
      if ( functionId == null ) {
         Logger.getLogger().error( "Got null functionId processing static line coverage" );
         return;
      }
      
      if (function.getStatements().isEmpty()) return;
      
      Map<File,Set<Integer>> uniqueLinesMap = new HashMap<File,Set<Integer>>();
      
      for ( Iterator<Map.Entry<Integer,Element>> it = function.getStatements().entrySet().iterator(); it.hasNext(); ) {
         Map.Entry<Integer,Element> stmtEntry = it.next();
         Element statement = stmtEntry.getValue();
         
         File stmtFile = statement.getRange().getBeginLocation().getFile();
         Set<Integer> uniqueLines = uniqueLinesMap.get(stmtFile);
         if (uniqueLines == null) {
            uniqueLinesMap.put(stmtFile, uniqueLines = new LinkedHashSet<Integer>());
         }
         uniqueLines.add( statement.getRange().getBeginLocation().getLine() );
      }
      
      for ( Iterator<Map.Entry<File, Set<Integer>>> mapIt = uniqueLinesMap.entrySet().iterator(); mapIt.hasNext(); ) {
         Map.Entry<File, Set<Integer>> mapEntry = mapIt.next();
         ILineCoverageInfoBuilder lineCovBuilder = (ILineCoverageInfoBuilder)coverageData.getCoverageInfoBuilder( "LC", mapEntry.getKey() );
         // Files with no line coverage builder are skipped without logging.
         if (lineCovBuilder == null) continue;
         
         Set<Integer> uniqueLines = mapEntry.getValue();
         
         // Sets are created only just before an add, so each holds at least one line here.
         if ( uniqueLines.size() > 0 ) {
            String functionName = CoverageUtil.extractMangledFunctionName( functionId );
            // The name depends only on functionId, so a failed extraction skips every file.
            if (functionName == null) continue;
            
            lineCovBuilder.startCoverableItem( EdgDemangler.demangleName( functionName ), functionId );
            
            for ( Iterator<Integer> it = uniqueLines.iterator(); it.hasNext(); ) {
               int i = it.next();
               lineCovBuilder.addCoverableLine( i );               
            }
            
            lineCovBuilder.endCoverableItem();
         }
      }
   }
   
   /**
    * Same rule as for decision coverage: only a case-insensitive true value of the line preference
    * enables it.
    */
   public static boolean isEnabled( ITestConfigurationServiceContext context ) {
      return "true".equalsIgnoreCase( context.getPreferences()
                                             .getProperty( "cpptest.analyzer.coverage.line.enabled" ) );
   }

}
