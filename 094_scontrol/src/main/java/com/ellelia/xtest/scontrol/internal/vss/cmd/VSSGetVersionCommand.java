package com.ellelia.xtest.scontrol.internal.vss.cmd;

import com.ellelia.xtest.scontrol.internal.vss.VSSUtil;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;

import java.io.File;

import org.jawin.COMException;

/**
 * 
 *         Command that extract a specified version number from a repository item. This is used to
 *         extract a local copy in a specified directory. Execution fails if the base class is not
 *         initialized.
 * 
 */
public final class VSSGetVersionCommand extends AbstractVSSCommand
{
  /**
   * Constant value indicating that the latest version must be retrieved
   */
  public static final int LATEST = -1;

  /**
   * Defaults to LATEST, so the current version is fetched unless setVersion is called.
   */
  private int             _version = -1;

  private File            _localFile = null;

  /**
   * Creates a new wrapper instance
   * 
   * @param opt the server option to use when creating the command
   * @see {@link VSSDatabase#getInstance(VSSServerOption)}
   */
  public VSSGetVersionCommand( VSSServerOption opt )
  {
    super( opt );
  }

  /**
   * Saves the item from server to disk
   * 
   * @return <code>true</code> if a copy of the file was generated; a previous existing file is
   *         overwritten with no warning
   */
  @Override
  public boolean runOLECommand()
  {
    IVSSItem item = null;
    IVSSItem oldItem = null;
    String sTarget = getProjectPath();
    if( sTarget == null ) {
      return false;
    }
    // The local file must already exist; the command only overwrites and never creates it.
    if( (_localFile == null) || !(_localFile.exists()) ) {
      return false;
    }
    try {
      VSSDatabase db = VSSDatabase.getInstance( getOption() );
      item = db.getItem( sTarget, false );
      // For LATEST, oldItem and item are the same object, so the finally block closes it twice.
      if( _version == LATEST ) {
        oldItem = item;
      } else {
        oldItem = item.getVersion( new Integer( _version ) );
      }
      // get flags
      int flags = 16513;

      oldItem.Get( _localFile.getAbsolutePath(), flags );
    } catch( COMException e ) {
      setLastError( e );
      Logger.getLogger().error( getLastErrorMessage() );
      return false;
    } finally {
      VSSUtil.closeDispatchPtr( oldItem );
      VSSUtil.closeDispatchPtr( item );
    }
    return true;
  }

  /**
   * Sets the version to extract from the repository.
   * 
   * @param version a numeric version greater than zero or {@link #LATEST}
   */
  public void setVersion( int version )
  {
    _version = version;
  }

  /**
   * Sets the local file, i.e. the copy of the repository file
   * 
   * @param file the file to construct as a file on the disk
   */
  public void setLocalFile( File file )
  {
    _localFile = file;
  }

}
