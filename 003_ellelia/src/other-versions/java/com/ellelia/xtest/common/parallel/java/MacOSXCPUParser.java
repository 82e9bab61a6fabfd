/*
 * Runs a system profiling command once and turns each "key: value" output line into a property.
 * From these it builds an info string of processor count, name and speed, and it takes the total
 * core count as the processor count. The defaults 1 and "" are set in advance, so a failure leaves
 * them in place.
 */
package com.ellelia.xtest.common.parallel.java;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

final class MacOSXCPUParser extends AbstractCPUParser {
  private final int    _mProcessors;
  private final String _mCpuInfo;

  MacOSXCPUParser() {
    int procs = 1;
    String sInfo = "";

    InputStream systemProfilerStream = null;
    try {
      Runtime rt = Runtime.getRuntime();
      Process proc = rt.exec("system_profiler");

      //read output and process
      systemProfilerStream = proc.getInputStream();
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(systemProfilerStream));
      // process to Properties
      Properties props = new Properties();
      String line = null;
      while((line = reader.readLine()) != null) {
        // Lines without a second part are skipped. A repeated key keeps its last value, because
        // setProperty replaces the earlier one.
        String[] args = split(line, ":");
        if(args.length > 1) {
          props.setProperty(args[0].trim(), args[1].trim());
        }
      }

      StringBuilder buf = new StringBuilder();
      // A missing key is appended as "null"; a typical result looks like "1 X at 2 GHz".
      buf.append(props.getProperty("Number Of Processors"));
      buf.append(' ');
      buf.append(props.getProperty("Processor Name"));
      buf.append(" at ");
      buf.append(props.getProperty("Processor Speed"));
      sInfo = buf.toString();

      // The core count, not the processor count shown in the info, is what is returned, so 1
      // processor with 4 cores reports 4. If the key is missing, the parse throws, the count stays
      // 1 and the info built above is kept.
      procs = Integer.parseInt(props.getProperty("Total Number Of Cores"));
    } catch(Exception exc) {
      Logger.getLogger().error(exc);
    } finally {
      if(systemProfilerStream != null) {
        try {
          systemProfilerStream.close();
        } catch(IOException e) {}
      }
    }
    _mProcessors = procs;
    _mCpuInfo = sInfo;

  }

  @Override
  public int numProcessors() {
    return _mProcessors;
  }

  @Override
  public String cpuInfo() {
    return _mCpuInfo;
  }
}
