package com.ellelia.xtest.scontrol.api;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Source control statuses of a group of local files.
 */
public class FilesStatuses implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps insertion order, so the lists and toString follow the order files were first added.
   * Replacing a status keeps the file's first position.
   */
  private final Map<File, IFileStatus> _statuses = new LinkedHashMap<File, IFileStatus>();

  /**
   * Sets the status of the given file (replaces an earlier one).
   */
  public void addStatus( File file, IFileStatus status ) {
    // A null status is stored. hasStatus then answers true, while isModified and the two lists
    // treat the file as having no status.
    _statuses.put( file, status );
  }

  /**
   * Sets the same status to all the given files.
   */
  public void addStatus( File[] files, IFileStatus status ) {
    // A null array throws NullPointerException.
    for( File file : files ) {
      addStatus( file, status );
    }
  }

  /**
   * Adds all the statuses of the given object (replaces earlier ones of the same files).
   */
  public void addAll( FilesStatuses statuses ) {
    _statuses.putAll( statuses._statuses );
  }

  /**
   * @return <code>true</code> if the given file has a status
   */
  public boolean hasStatus( File file ) {
    return _statuses.containsKey( file );
  }

  /**
   * @return <code>true</code> if the status of the given file is modified
   */
  public boolean isModified( File file ) {
    IFileStatus status = _statuses.get( file );
    return status != null && status.isModified();
  }

  /**
   * @return the number of files with a status
   */
  public int size() {
    return _statuses.size();
  }

  /**
   * @return the status of the given file or <code>null</code> if it has none
   */
  public IFileStatus getStatus( File file ) {
    return _statuses.get( file );
  }

  /**
   * @return a new list of the files whose status is controlled
   */
  public List<File> getControlled() {
    List<File> result = new ArrayList<File>();
    for( Map.Entry<File, IFileStatus> entry : _statuses.entrySet() ) {
      if( entry.getValue() != null && entry.getValue().isControlled() ) {
        result.add( entry.getKey() );
      }
    }
    return result;
  }

  /**
   * @return a new list of the controlled files whose status is modified
   */
  public List<File> getModified() {
    List<File> result = new ArrayList<File>();
    for( Map.Entry<File, IFileStatus> entry : _statuses.entrySet() ) {
      IFileStatus status = entry.getValue();
      // Only controlled files count here. isModified(File) ignores isControlled.
      if( status != null && status.isControlled() && status.isModified() ) {
        result.add( entry.getKey() );
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return _statuses.toString();
  }
}
