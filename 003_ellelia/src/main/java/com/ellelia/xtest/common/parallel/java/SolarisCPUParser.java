/*
 * Asks the system for the processor count and the architecture through two commands, once, at
 * construction, and caches both in final fields. The first command's "key=value" lines are loaded
 * into Properties, and NumCPU is read from them. The first line of the second command gives the
 * architecture name, which leads the info string. Any exception gives 1 processor and empty info.
 */
package com.ellelia.xtest.common.parallel.java;

import com.ellelia.xtest.common.UIO;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

final class SolarisCPUParser extends AbstractCPUParser {
  private static final String UNKNOWN = "<unknown>";

  private final int _mProcessors;
  private final String _mCpuInfo;

  SolarisCPUParser() {
    int procs;
    String info;
    InputStream cpuNumStream  = null;
    InputStream cpuArchStream = null;
    BufferedReader cpuNumReader  = null;
    BufferedReader cpuArchReader = null;
    try {
      Runtime rt = Runtime.getRuntime();

      //get CPU number (available)
      Process proc = rt.exec("uname -X");
      cpuNumStream = proc.getInputStream();
      cpuNumReader = new BufferedReader(new InputStreamReader(cpuNumStream));

      // process to Properties
      Properties props = new Properties();
      String line = null;
      while((line = cpuNumReader.readLine()) != null) {
        // Lines that yield fewer than two parts are skipped. Keys and values are trimmed, so
        // "NumCPU = 4" stores key NumCPU with value 4.
        String[] args = split(line, "=");
        if(args.length > 1) {
          props.setProperty(args[0].trim(), args[1].trim());
        }
      }
      // If NumCPU is absent, this is null, and the parse below throws into the fallback.
      String numProcs = props.getProperty("NumCPU");

      //get CPU architecture (available)
      proc = rt.exec("uname -p");
      cpuArchStream = proc.getInputStream();
      cpuArchReader = new BufferedReader(new InputStreamReader(cpuArchStream));
      String arch = cpuArchReader.readLine();

      // The count is parsed only after both commands have run, so a bad count also discards the
      // architecture already read.
      procs = Integer.parseInt(numProcs);
      StringBuffer buf = new StringBuffer();
      // A null architecture line would be appended as the text "null".
      buf.append(arch).append(" ").append("Family ").append(UNKNOWN); //$NON-NLS-1$ //$NON-NLS-2$
      buf.append(" ").append("Model ").append(UNKNOWN); //$NON-NLS-1$ //$NON-NLS-2$
      buf.append(" ").append("Stepping ").append(UNKNOWN); //$NON-NLS-1$ //$NON-NLS-2$
      buf.append(", ").append("Sun Microsystems"); //$NON-NLS-1$ //$NON-NLS-2$

      info = buf.toString();
    } catch (Exception exc) {
        Logger.getLogger().error(exc);
        procs = 1;
        info = "";
    } finally {
        // Closing in finally releases whichever streams and readers were opened before a failure.
        UIO.close(cpuNumStream );
        UIO.close(cpuArchStream);
        UIO.close(cpuNumReader );
        UIO.close(cpuArchReader);
    }

    _mProcessors = procs;
    _mCpuInfo = info;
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
