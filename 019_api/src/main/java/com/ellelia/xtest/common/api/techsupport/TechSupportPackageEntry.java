package com.ellelia.xtest.common.api.techsupport;

import java.io.File;

/**
 * A file or directory put into the tech support package, under its target location.
 */
public class TechSupportPackageEntry
{
  /**
   * A shared empty array, so getExcludeSourceFiles never returns null.
   */
  private static final File[] NO_FILES = new File[0];

  private final File _sourceFile;
  private final String _sTargetLocation;
  private final boolean _bTemporary;
  private final File[] _excludeSourceFiles;

  /** The file, stored under its own name. */
  public TechSupportPackageEntry( File sourceFile )
  {
    this( sourceFile, null );
  }

  /** The file, stored under given location. */
  public TechSupportPackageEntry( File sourceFile, String sTargetLocation )
  {
    this( sourceFile, sTargetLocation, false );
  }

  /**
   * @param sourceFile file or directory to store
   * @param sTargetLocation location in the package, <code>null</code> for the name of the file
   * @param bTemporary <code>true</code> if the file is deleted when the package is done
   */
  public TechSupportPackageEntry( File sourceFile, String sTargetLocation, boolean bTemporary )
  {
    this( sourceFile, sTargetLocation, bTemporary, null );
  }

  /**
   * @param sourceFile file or directory to store
   * @param sTargetLocation location in the package, <code>null</code> for the name of the file
   * @param bTemporary <code>true</code> if the file is deleted when the package is done
   * @param excludeSourceFiles files of the directory not to store, may be <code>null</code>
   */
  public TechSupportPackageEntry( File sourceFile, String sTargetLocation, boolean bTemporary, File[] excludeSourceFiles )
  {
    _sourceFile = sourceFile;
    _sTargetLocation = sTargetLocation;
    _bTemporary = bTemporary;
    _excludeSourceFiles = excludeSourceFiles != null ? excludeSourceFiles : NO_FILES;
  }

  /** @return the file or directory to store */
  public File getSourceFile()
  {
    return _sourceFile;
  }

  /** @return location in the package */
  public String getTargetLocation()
  {
    // A null location falls back to the file name, so /tmp/log.txt is stored as log.txt. With both
    // the source file and the location null, this throws NullPointerException.
    return _sTargetLocation != null ? _sTargetLocation : _sourceFile.getName();
  }

  /** @return files of the directory not to store */
  public File[] getExcludeSourceFiles()
  {
    // Returns the stored array itself, not a copy, so a caller's changes reach this entry.
    return _excludeSourceFiles;
  }

  /** Called when the package is done: deletes a temporary file. */
  public void finished()
  {
    if( _bTemporary && _sourceFile != null ) {
      // File.delete removes only a file or an empty directory, and its result is not checked.
      _sourceFile.delete();
    }
  }
}
