package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.scontrol.api.IFileStatus;

/**
 * Class encapsulating revision administration status
 */
public class FileStatus implements IFileStatus
{
  private static final long serialVersionUID = 6993294203221311253L;

  private final boolean _bControlled;
  private final boolean _bModified;

  /**
   * Creates FileStatus indicating controlled status of given file
   * @param bControlled <code>true</code> if file is controlled in Version Manager from which the status comes from,
   *                    otherwise <code>false</code>.
   * @param bModified <code>true</code> if file has been modified since last check in/creation.
   */
  public FileStatus( boolean bControlled, boolean bModified){
    _bControlled = bControlled;
    _bModified = bModified;
  } 

  /**
   * Returns <code>true</code> if file is controlled in Version Manager from which the status comes from,
   * otherwise returns <code>false</code>
   */
  @Override
  public boolean isControlled(){
    return _bControlled;
  }

  /**
   * Returns <code>true</code> if file has been modified since last check in/creation.
   */
  @Override
  public boolean isModified(){
    return _bModified;
  }

  /**
   * Returns Status text.
   */
  @Override
  public String toString(){
    // An uncontrolled file reports "Unknown" whatever its modified flag says.
    if( !_bControlled ) {
      return "Unknown"; //$NON-NLS-1$
    } else {
      return _bModified ? "Modified" : "Normal"; //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * File Status set for file not under version control
   */
  public static final FileStatus NOT_CONTROLLED = new FileStatus(false, false);
}
