package com.ellelia.xtest.common.ui.startup;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Interface for service startup jobs.
 */
public interface IStartupJob extends IParasoftService {

  /**
   * Executes {@code IStartupJob}.
   * @param monitor progress monitor to observe job progress.
   */
  void run(IProgressMonitor monitor);

}
