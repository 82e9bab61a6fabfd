/*
 * Entry point for queueing workspace files for continuous testing, tagged with the event that
 * caused it.
 */
package com.ellelia.xtest.common.ui.continuous;

import com.ellelia.xtest.resource.api.IFile;

import java.util.Collection;

public interface IContinuousCollector {

  public void addToQueue( Collection<IFile> files, Event eventType, boolean bForce );

  public enum Event {
    NONE,
    SAVE,
    OPEN
  };
}
