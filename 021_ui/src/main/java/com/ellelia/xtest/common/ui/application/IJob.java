package com.ellelia.xtest.common.ui.application;

import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;

/**
 * A unit of work run by the {@link IJobManager} of the application.
 */
public interface IJob extends IRunnableWithProgress {

  /**
   * @return name shown with the progress of the job
   */
  String getName();

  /**
   * Id of the job itself, distinct from its group id.
   */
  String getId();

  /**
   * @return id of the group of jobs of which one runs at a time, <code>null</code> for none
   */
  String getGroupId();

  /**
   * @return <code>true</code> if the job runs in the background, without a modal progress dialog
   */
  boolean isBackground();
}
