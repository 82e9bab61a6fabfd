/*
 * Checks, during one pass over coverage log events, that every coverage data file id event names a
 * unique id found in the map id set given at construction, and reports once at the end if any did
 * not. Calls go initializeCoverageEventProcessing to reset the flag, then processEvent for each
 * event, then finalizeCoverageEventProcessing, which writes a high-severity console warning and
 * reports a setup result.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.metrics;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.coverage.clog.CoverageDataFileIdEvent;
import com.ellelia.xtest.cpp.coverage.clog.Event;
import com.ellelia.xtest.cpp.coverage.clog.ICoverageEventProcessor;
import com.ellelia.xtest.cpp.coverage.clog.IWarningListener;
import com.ellelia.xtest.cpp.coverage.map.MapUniqueId;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.util.Set;

public class StaticDataValidationEventProcessor implements ICoverageEventProcessor {
   private final Set<MapUniqueId> _mapIds;
   private final IResultsServiceContext _context;
   /**
    * Set by the first unmatched id and kept until the next initialize; it is the only state
    * carried between calls.
    */
   private boolean _missingMapFiles = false;
      
   public StaticDataValidationEventProcessor( Set<MapUniqueId> mapIds, IResultsServiceContext context ) {
      _mapIds = mapIds;
      _context = context;
   }
   
   @Override
   public void initializeCoverageEventProcessing() {
      _missingMapFiles = false;
   }

   public void processEvent( Event event, IWarningListener listener ) {
      // Once one mismatch is seen no further lookups are needed, since what finalize reports can
      // no longer change.
      if (_missingMapFiles) return;
      if ( event instanceof CoverageDataFileIdEvent ) {
         CoverageDataFileIdEvent covDataFileIdEvent = (CoverageDataFileIdEvent)event;
         if (!_mapIds.contains( covDataFileIdEvent.getUniqueId() )) {
            _missingMapFiles = true;
         }
      }
   }

   @Override
   public void finalizeCoverageEventProcessing() {
      // Nothing is reported when all ids matched or when no id events arrived.
      if (_missingMapFiles) {
         IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
         console.writeln( Messages.getFormatted( Messages.CONSOLE_WARNING,
                                                  new Object[] {
                                                   Messages.MISSING_OR_INVALID_STATIC_COVERAGE_DATA } ),
                           MessageSeverity.HIGH );
         _context.reportSetupResult( new SetupResult( Messages.COVERAGE_ANALYSIS,
                                                      1,
                                                      Messages.COVERAGE_PROBLEMS,
                                                      Messages.MISSING_OR_INVALID_STATIC_COVERAGE_DATA ) );
      }
   }
   
}
