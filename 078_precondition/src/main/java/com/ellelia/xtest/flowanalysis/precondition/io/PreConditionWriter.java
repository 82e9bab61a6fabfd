/*
 * Writes the precondition results as a single JSON object. The object holds an optional version,
 * the sorted results array, and the files with parse errors and the signatures whose graphs
 * failed. Use the shared INSTANCE; every write is timed by a profiler meter.
 */
package com.ellelia.xtest.flowanalysis.precondition.io;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutput;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.UPreconditionJSONWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PreConditionWriter {

   public void write(List<PreconditionOutput> outputs, Set<String> signatureFailedGraphs, Set<String> filesWithParseError , File file) {
      // The outer catch ensures no Throwable, including one from the profiler, escapes to the
      // caller; failures are only logged.
      try {
         _WRITE_PROFILER.start();
         try (FileWriter writer = new FileWriter( file )) {
            writer.write( "{\n" );
            // Sorts the caller's list in place, so the output order is stable and the caller sees
            // the reordered list.
            Collections.sort( outputs );
            String sIndent = UPreconditionJSONWriter.getNextIndent( "" );
            if(FAGlobalProperties.INSTANCE.shouldUtaShowFAVersion()) {
              // The trailing comma is needed because the results field always follows.
              writer.write( sIndent + UPreconditionJSONWriter.createStringField( IPreconditionKeys.FA_VERSION, FAGlobalProperties.INSTANCE.getFAVersion() ) + ",\n" ); 
            }
            UPreconditionJSONWriter.writeArrayInNewLineField(IPreconditionKeys.RESULTS, outputs, sIndent, writer, false);
            
            // Separates the results array from the two string arrays written next.
            writer.write( ",\n" );
            // The sets are copied into lists, so the order of these arrays follows each set's
            // iteration order.
            writer.write( sIndent + UPreconditionJSONWriter.createStringArrayInNewLineField( IPreconditionKeys.PARSE_ERRORS, new ArrayList<String>( filesWithParseError ), sIndent ) + ",\n" );
            // The last field ends with a newline instead of a comma to keep the JSON valid.
            writer.write( sIndent + UPreconditionJSONWriter.createStringArrayInNewLineField( IPreconditionKeys.GRAPHS_FAILED, new ArrayList<String>( signatureFailedGraphs ), sIndent ) + "\n" );
            writer.write( "\n}" );
         }
         catch( IOException ioe ) {
            Logger.INSTANCE.error( ioe );
         }
         finally {
            // The meter is stopped even when writing fails, so timings stay balanced.
            _WRITE_PROFILER.stop();
         }
      }
      catch( Throwable t ) {
         Logger.INSTANCE.error( t );
      }
   }

   public final static PreConditionWriter INSTANCE = new PreConditionWriter();
   private final static PerformanceMeter _WRITE_PROFILER = UProfiler.getImportantMeter( "PreConditionWriter.write(JSONObject)" );
}
