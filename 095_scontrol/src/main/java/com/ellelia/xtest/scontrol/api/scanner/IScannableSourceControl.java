package com.ellelia.xtest.scontrol.api.scanner;

import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.OutputStream;
import java.util.List;

/**
 * Source control access for scanning a repository: its history and file contents, by repository
 * path and branch.
 */
public interface IScannableSourceControl {

  /**
   * Brings the given directories (local paths or repository paths) up to date before scanning.
   */
  void update( List<String> scanDirectories ) throws SourceControlException;

  /**
   * @return the repository path of the given local path
   */
  String getRepositoryPath( String sLocalPath ) throws SourceControlException;

  /**
   * Passes each file revision of the given repository path and branch, made between the given
   * dates (milliseconds, zero or less for an open end), to the processor.
   */
  void scanHistory( IScanProcessor processor, String sRepositoryPath, String sBranch, long after, long before )
    throws SourceControlException;

  /**
   * Writes the content of the given file revision to the stream.
   */
  void updateToStream( String sRepositoryPath, String sBranch, String sRevision, OutputStream out )
    throws SourceControlException;

  /**
   * Releases what the scanning has made (for example temporary checkouts).
   */
  void cleanup() throws SourceControlException;
}
