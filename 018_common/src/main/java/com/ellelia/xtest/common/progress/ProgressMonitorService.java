/*
 * Hands out progress monitors for a console: each call to getProgressMonitor builds a new
 * ConsoleProgressMonitor around the given console.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressService;

/**
 *  Services IProgressMonitor services.
 */
public class ProgressMonitorService implements IProgressService
{

  public IProgressMonitor getProgressMonitor( IConsole console )
  {
    return new ConsoleProgressMonitor( console );
  }
}
