package com.ellelia.xtest.results.progress;

/**
 * Clients must implement this interface to be notified about progress events.
 */
public interface IProgressInfoWithHandler extends IProgressInfo
{
  /**
   * Sets the progress info event handler.
   */
  public void setProgressInfoHandler(IProgressInfoHandler aProgressInfoHandler);
}
