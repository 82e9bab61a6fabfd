package com.ellelia.xtest.common.api.progress;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Service creating the progress monitors which report to a console.
 */
public interface IProgressService extends IParasoftService
{
  /** @return a new progress monitor reporting to given console */
  IProgressMonitor getProgressMonitor( IConsole console );
}
