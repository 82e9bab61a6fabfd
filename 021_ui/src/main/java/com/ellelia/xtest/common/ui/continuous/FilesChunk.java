/*
 * Carries one queued batch: the workspace files, the event that produced them, and whether they
 * must be tested even when their timestamps are unchanged. The given collection is kept as passed,
 * not copied.
 */
package com.ellelia.xtest.common.ui.continuous;

import com.ellelia.xtest.resource.api.IFile;

import java.util.Collection;
import java.util.Collections;

class FilesChunk {

  private final Collection<IFile> _files;
  private final IContinuousCollector.Event _eventType;
  private final boolean _bForceTesting;

  FilesChunk( Collection<IFile> files, IContinuousCollector.Event eventType, boolean bForceTesting ) {
    this._files = files;
    this._eventType = eventType;
    this._bForceTesting = bForceTesting;
  }

  public Collection<IFile> getFiles() {
    return _files;
  }

  public IContinuousCollector.Event getEventType() {
    return _eventType;
  }

  public boolean isForceTesting() {
    return _bForceTesting;
  }

  /**
   * Sentinel that stopProcessing puts to wake the blocked processor thread; its empty list and
   * NONE event carry nothing to test.
   */
  public static final FilesChunk EMPTY = new FilesChunk( Collections.<IFile> emptyList(),
    IContinuousCollector.Event.NONE, false );
}
