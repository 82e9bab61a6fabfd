/*
 * Reads two environment variables through the command shell, once, at construction: the processor
 * count and the processor identifier. The identifier line is used unchanged as the CPU info. Any
 * exception gives 1 processor and empty info.
 */
package com.ellelia.xtest.common.parallel.java;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class Win32CPUParser implements ICPUParser {
  private final int _mProcessors;
  private final String _mCpuInfo;

  Win32CPUParser() {
    //get general info
    InputStream cpuNumStream = null;
    InputStream cpuIdStream = null;
    int procs;
    String info;
    try {
      Runtime rt = Runtime.getRuntime();

      //get CPU number (available)
      Process proc = rt.exec("cmd.exe /C echo %NUMBER_OF_PROCESSORS%");
      cpuNumStream = proc.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(cpuNumStream));
      String numProcs = reader.readLine();

      //get complete CPU info
      proc = rt.exec("cmd.exe /C echo %PROCESSOR_IDENTIFIER%");
      cpuIdStream = proc.getInputStream();
      reader = new BufferedReader(new InputStreamReader(cpuIdStream));
      info = reader.readLine();
      // The parse comes last, so a bad count also discards the identifier already read.
      procs = Integer.parseInt(numProcs);
    } catch (Exception exc) {
        Logger.getLogger().error(exc);
        procs = 1;
        info = "";
    } finally {
        // Each stream is closed separately, and close errors are ignored.
        if (cpuNumStream  != null) try { cpuNumStream.close();  } catch (IOException e) {}
        if (cpuIdStream   != null) try { cpuIdStream.close();   } catch (IOException e) {}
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
