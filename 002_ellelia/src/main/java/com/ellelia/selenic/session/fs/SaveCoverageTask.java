/*
 * Packs the coverage directory, test class name and coverage agent session id into a
 * CoverageSessionData when the task is built. When it runs, it passes that data to a writer
 * function supplied by the caller and returns the function's result unchanged.
 */
package com.ellelia.selenic.session.fs;

import com.ellelia.selenic.session.CoverageSessionData;

import java.util.concurrent.Callable;
import java.util.function.Function;

public class SaveCoverageTask implements Callable<Boolean> {

  private final Function<CoverageSessionData, Boolean> writer;
  private final CoverageSessionData coverageSessionData;

  public SaveCoverageTask(String coverageDir, String testClassName, String coverageAgentSessionId, Function<CoverageSessionData, Boolean> writer) {
    this.writer = writer;
    this.coverageSessionData = new CoverageSessionData(coverageDir, testClassName, coverageAgentSessionId);
  }

  @Override
  public Boolean call() throws Exception {
    return writer.apply(coverageSessionData);
  }

}
