/*
 * Writes collected precondition outputs as a JSON object with an optional faVersion field and a
 * results array. write() takes all outputs from the shared collector and writes them to the
 * configured output file. writeCurrentData() takes only one input's outputs and writes them to a
 * named file in the output directory. The list overload sorts the outputs in place, times itself
 * with a profiler, and logs any failure rather than throwing it.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.precondition.json.output.PreconditionOutput;
import com.ellelia.xtest.flowanalysis.precondition.json.output.PreconditionOutputsCollector;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.UPreconditionJSONWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PreConditionWriter {

  /**
   * {@link PreconditionOutput} collected from factories should be written into test's file.
   */
  public static void write() {
    String sUtaOutputFile = FAGlobalProperties.INSTANCE.getUtaOutputFile();
    if (sUtaOutputFile == null) {
      Logger.INSTANCE.warn("Cannot write preconditions, UTA output file is null.");
      return;
    }

    final List<PreconditionOutput> result = PreconditionOutputsCollector.INSTANCE.getAndClearPreconditionOutputs();
    write(result, new File(sUtaOutputFile));
  }
  
  /**
   * Writes results from current {@link PreconditionOutput}'s collected from factories into one file.
   * @param input providing test data
   * @param sFileName simple file name of file to create. Results will be written into outputs directory.
   */
  public static void writeCurrentData(ITestableInput input, String sFileName) {
    String sUtaOutputDir = FAGlobalProperties.INSTANCE.getUtaOutputDir();
    if (sUtaOutputDir == null) {
      Logger.INSTANCE.warn("Cannot write preconditions. UTA output dir is null.");
      return;
    }

    try {
      final List<PreconditionOutput> result = PreconditionOutputsCollector.INSTANCE.getAndClearPreconditionOutputs(input);
      File utaOutputDir = new File(sUtaOutputDir);
      // The result of mkdirs is ignored; if the directory still does not exist, the FileWriter
      // fails and its IOException is logged inside write.
      utaOutputDir.mkdirs();
      write(result, new File(utaOutputDir, sFileName));
    } catch(Throwable t){
      Logger.INSTANCE.error(t);
    }
  }
  
  public static void write(List<PreconditionOutput> outputs, File file) {
    try {
      _WRITE_PROFILER.start();

      try (FileWriter writer = new FileWriter(file)) {
        writer.write("{\n");
        // Sorting changes the caller's list, so it must be modifiable and its elements mutually
        // comparable.
        Collections.sort(outputs);

        String sIndent = UPreconditionJSONWriter.getNextIndent("");
        // The faVersion line ends with a comma because the results field is always written after
        // it.
        if (FAGlobalProperties.INSTANCE.shouldUtaShowFAVersion()) {
          writer.write(sIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.FA_VERSION, FAGlobalProperties.INSTANCE.getFAVersion()) + ",\n");  
        }
        UPreconditionJSONWriter.writeArrayInNewLineField(IPreconditionKeys.RESULTS, outputs, sIndent, writer, false);
        writer.write("\n}");
        
      } catch (IOException ioe) {
        Logger.INSTANCE.error(ioe);
      } finally {
        // Stopping in finally keeps the profiler's start and stop paired even when writing throws.
        _WRITE_PROFILER.stop();
      }
    } catch(Throwable t){
      Logger.INSTANCE.error(t);
    }
  }

  private static PerformanceMeter _WRITE_PROFILER = UProfiler.getImportantMeter("PreConditionWriter.write(JSONObject)");

  
}
