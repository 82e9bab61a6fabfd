/*
 * Runs a device-listing command once, at construction, and counts the processor devices in its
 * output. It also builds a descriptive string whose family, model and stepping are placeholders.
 * Both values are kept in final fields, which the two accessors return. If anything throws, the
 * count becomes 1 and the info becomes empty.
 */
package com.ellelia.xtest.common.parallel.java;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

final class AIXCPUParser implements ICPUParser{
  
  private static final String UNKNOWN = "<unknown>";
  
  private final int _processors;
  private final String _cpuInfo;
  
  AIXCPUParser() {
    //get general info
    int procs = 0;
    String info;
    Process proc = null;
    BufferedReader reader = null;
    try {
      Runtime rt = Runtime.getRuntime();
      proc = rt.exec("lsdev -C -c processor");

      reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

      // count processor devices listed in the output
      String line = reader.readLine();
      while(line != null) {
        // Each output line containing "Processor" counts once, so three such lines give 3. If no
        // line matches, the count stays 0 and does not fall back to 1.
        if(line.indexOf("Processor") != -1) {
          procs++;
        }
        line = reader.readLine();
      }     

      // The result reads "ppc Family <unknown> Model <unknown> Stepping <unknown>", then a comma
      // and a fixed vendor name.
      StringBuffer buf = new StringBuffer();
      buf.append("ppc"); //$NON-NLS-1$
      buf.append(" ").append("Family ").append(UNKNOWN); //$NON-NLS-1$ //$NON-NLS-2$
      buf.append(" ").append("Model ").append(UNKNOWN); //$NON-NLS-1$ //$NON-NLS-2$
      buf.append(" ").append("Stepping ").append(UNKNOWN); //$NON-NLS-1$ //$NON-NLS-2$
      buf.append(", ").append("IBM"); //$NON-NLS-1$ //$NON-NLS-2$
      
      info = buf.toString();
    } catch(Exception exc) {
      // A missing command or a read error is logged, and the values fall back to one processor and
      // empty info.
      Logger.getLogger().error(exc);
      info = "";
      procs = 1;
    } finally {
      // Each close has its own try, so a failure on one stream does not stop the others from
      // closing.
      if(proc != null) {
        try {
          proc.getInputStream().close();
        } catch(IOException e) {}
        try {
          proc.getErrorStream().close();
        } catch(IOException e) {}
        try {
          proc.getOutputStream().close();
        } catch(IOException e) {}
        try {
          if(reader != null) {
            reader.close();
          }
        } catch(IOException e) {}
      }
    }
    
    _processors = procs;
    _cpuInfo = info;
  }

  @Override
  public int numProcessors() {
    return _processors;
  }

  @Override
  public String cpuInfo() {
    return _cpuInfo;
  }
}
