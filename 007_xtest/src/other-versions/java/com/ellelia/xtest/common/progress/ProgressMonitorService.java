/*
 * Hands out a new ConsoleProgressMonitor for the given console on each call, with no monitor kept
 * or shared between calls.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressService;

/**
 * Creates progress monitors.
 */
public class ProgressMonitorService implements IProgressService {

   public ProgressMonitorService() {}

   @Override
   public IProgressMonitor getProgressMonitor( IConsole console ) {
      return new ConsoleProgressMonitor( console );
   }
}
