/*
 * Holds one analysis session's progress: a flag telling whether all jobs are done, and the list
 * that AnalyzeSingleFileJob.setJobDone appends each finished job to.
 */
package com.ellelia.xtest.cpp.analyzer.code;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class JobStatus {

  private boolean _bAllJobsDone = false;
  /**
   * Each add from a job goes through the synchronized wrapper's lock.
   */
  private final List<AnalyzeSingleFileJob> _finishedJobs =
    Collections.synchronizedList(new ArrayList<AnalyzeSingleFileJob>());

  boolean allJobsDone() {
    return _bAllJobsDone;
  }

  void setAllJobsDone(boolean bDone) {
    _bAllJobsDone = bDone;
  }

  List<AnalyzeSingleFileJob> getFinishedJobs() {
    return _finishedJobs;
  }
}
