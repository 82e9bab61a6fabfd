package com.ellelia.xtest.scontrol.internal.vss.cmd;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.internal.vss.Messages;
import com.ellelia.xtest.scontrol.internal.vss.VSSException;
import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.vss.VSSStringUtil;
import com.ellelia.xtest.scontrol.internal.vss.VSSUtil;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;

import java.util.Collections;
import java.util.List;

import org.jawin.COMException;

/**
 * 
 *         Wrapper class for the COM item object.
 * 
 */
public final class VSSItem
{
  private String              _sName = null;

  /**
   * -1 means versions are not loaded yet; getVersionCount and getVersions use it to trigger lazy
   * loading.
   */
  private int                 _versionCount = -1;

  private int                 _lastVersion = -1;

  private long                _lastVersionDate = -1;

  private List                _versions = null;

  private boolean             _bBinary = false;

  private boolean             _bDeleted = false;

  private boolean             _bFile = false;

  private boolean             _bCheckedOut = false;

  /**
   * Null unless setOption was called; loadVersions passes it to the history command as given.
   */
  private VSSServerOption     _option = null;

  /**
   * Item reference from Jawin subsystem
   */
  private IVSSItem            _item = null;

  /**
   * Constructor<br>
   * Creates a SourceSafe item from a COM object instance
   * 
   * @param item a valid IVSSItem instance
   */
  public VSSItem( IVSSItem item )
  {
    // A COM failure part-way through leaves the later fields at their defaults, e.g. _lastVersion
    // stays -1, and the error is only logged.
    try {
      _item = item;
      _sName = item.getSpec();
      _lastVersion = item.getVersionNumber();
      _bDeleted = item.getDeleted();
      // item type 1 is a file
      if( item.getType() == 1 ) {
        _bFile = true;
        // Only the value 2 counts as checked out; every other value reads as false.
        _bCheckedOut = item.getIsCheckedOut() == 2;
        _bBinary = item.getBinary();
      } else {
        _bFile = false;
      }
    } catch( COMException e ) {
      Logger.getLogger().error( "Error init VSS item from COM object", e );
    }
  }

  /**
   * Retrieves the repository item for the given path
   * 
   * @param sMixedPath a mixed valid slash system path or valid VSS registry path
   * @param props a non null repository properties block used to resolve local paths to VSS paths
   * @param creds the user credentials information where to find the user name and password used to
   *          authenticate to the server
   * @return a class holding repository information about the requested item
   * @throws VSSException in case of command failure exception
   */
  public static VSSItem getVSSItem( String sMixedPath, VSSRepositoryProperties props,
                                    VSSRepositoryCredentials creds ) throws VSSException
  {
    VSSGetItemInfo cmd = new VSSGetItemInfo( props, creds );
    // ensure what path style is passed to the command
    if( !VSSStringUtil.isValidVSSPath( sMixedPath ) ) {
      cmd.setRepositoryPath( VSSStringUtil.localToRepositoryPath( sMixedPath, props, creds ) );
    } else {
      cmd.setRepositoryPath( sMixedPath );
    }
    boolean bExecResult = cmd.runOLECommand();
    // Only the dot-name search that finds no match returns false; COM errors come as a
    // VSSException from runOLECommand.
    if( !bExecResult ) {
      throw new VSSException( NLS.getFormatted( Messages.VSS_ITEM_NOT_FOUND, new Object[] { sMixedPath,
        cmd.getLastErrorMessage() != null ? cmd.getLastErrorMessage() : "" } ), true );
    }
    return cmd.getItem();
  }

  /**
   * This method simplifies the match between instances in this case where callback functions doesn't
   * define argument types for repository credentials
   * 
   * @param sMixedPath a slash or VSS system path
   * @param rd a non null repository description where the method can retrieve repository credentials & props
   * @return the built item
   * @throws VSSException in case of command failure exception
   */
  public static VSSItem getVSSItem( String sMixedPath, RepositoryDescription rd ) throws VSSException
  {
    return getVSSItem( sMixedPath, (VSSRepositoryProperties)rd.getRepositoryProperties(),
      (VSSRepositoryCredentials)rd.getRepositoryCredentials() );
  }

  /**
   * Loads only on demand item versions
   * 
   * @throws VSSException a command exception
   */
  private void loadVersions() throws VSSException
  {
    if( _sName == null ) {
      return;
    }
    VSSFileHistoryCommand command = new VSSFileHistoryCommand( _option );
    command.setRepositoryPath( _sName );
    // A failed load leaves _versionCount at -1, so the next call tries again.
    if( !command.runOLECommand() ) {
      return;
    }
    _versions = command.getVersionList();
    if( _versions == null ) {
      return;
    }
    // see if the latest version has the date that match with getDate() ones
    // if versions is not null here size is greater than zero
    VSSVersion latestVersion = (VSSVersion)_versions.get( 0 );
    // set time for when call both # and date
    if( latestVersion != null && latestVersion.getVersion() == _lastVersion ) {
      _lastVersionDate = latestVersion.getDateInLong();
    }
    // server list shall be first older and latest last 
    if( _versions.size() > 1 ) {
      // After this the list runs oldest first, e.g. versions 3,2,1 become 1,2,3.
      Collections.reverse( _versions );
    }
    _versionCount = _versions.size();
  }

  /**
   * To retrieve item name
   * 
   * @return the item's repository spec
   */
  public String getName()
  {
    return _sName;
  }

  /**
   * Gets the current object version count; lazy load execution
   * 
   * @return the number of history items available for the current object
   */
  public int getVersionCount() throws VSSException
  {
    if( _versionCount == -1 ) {
      loadVersions();
    }
    return _versionCount;
  }

  /**
   * Sets the scanned database option to allow reading versions history
   * 
   * @param serverOption a valid instance which variables have already set according to a valid UI
   *          selection
   */
  public void setOption( VSSServerOption serverOption )
  {
    this._option = serverOption;
  }

  /**
   * To retrieve if item is binary
   * 
   * @return true if item is binary
   */
  public boolean isBinary()
  {
    return _bBinary;
  }

  /**
   * Utility method for testing pourpose
   * 
   * @param binary set this variable to mean if item is binary
   */
  public void setBinary( boolean binary )
  {
    this._bBinary = binary;
  }

  /**
   * To retrieve if item is deleted
   * 
   * @return true if item is deleted
   */
  public boolean isDeleted()
  {
    return _bDeleted;
  }

  /**
   * Utility method for testing pourpose
   * 
   * @param deleted set this variable to mean delete usage
   */
  public void setDeleted( boolean deleted )
  {
    this._bDeleted = deleted;
  }

  /**
   * To retrieve if item is a file
   * 
   * @return true if item is a file
   */
  public boolean isFile()
  {
    return _bFile;
  }

  /**
   * Utility method for testing pourpose
   * 
   * @param file set this variable to mean the item is a file
   */
  public void setFile( boolean file )
  {
    this._bFile = file;
  }

  /**
   * Returns the item version number. Returns -1 if the version number could not be read.
   * 
   * @return last version number
   */
  public int getLastVersion()
  {
    return _lastVersion;
  }

  /**
   * Utility method for testing pourpose
   * 
   * @param lastVersion the last version number of the item
   */
  public void setLastVersion( int lastVersion )
  {
    this._lastVersion = lastVersion;
  }

  /**
   * Returns the item last version date or -1 if there is not a version number loaded yet
   * 
   * @return -1 if there is not a version number loaded yet
   */
  public long getLastVersionDate() throws VSSException
  {
    // If the newest history entry's number differs from _lastVersion, this stays -1 and every call
    // reloads the history.
    if( _lastVersionDate == -1 ) {
      loadVersions();
    }
    return _lastVersionDate;
  }

  /**
   * Gets the parasoft wrapper object for the versions of the current item
   * 
   * @return a VSSVersion list
   */
  public List getVersions() throws VSSException
  {
    if( _versionCount == -1 ) {
      loadVersions();
    }
    return _versions;
  }

  /**
   * Allows the browse commands to set on the item the already scanned log message
   * 
   * @param versions a VSSVersion list containing the fetched versions for the given file {@link #_item}
   */
  public void setVersions( List versions )
  {
    // Does not update _versionCount, so getVersions still reloads and replaces this list on first
    // call.
    _versions = versions;
  }

  /**
   * Destroy the item and cleans member references used by this class
   */
  public void close()
  {
    // Clearing leaves the list object empty but in place; the counters return to -1 so the data
    // loads again on next access.
    if( _versions != null ) {
      _versions.clear();
    }
    _versionCount = -1;
    _lastVersionDate = -1;
    if( _item == null ) {
      return;
    }
    // After close, every COM operation on this wrapper returns false or null instead of failing.
    VSSUtil.closeDispatchPtr( _item );
    _item = null;
  }

  /**
   * Appends a new folder or file to the current project
   * 
   * @param sLocalPath an existing file in the local file system. Can be null
   * @param sComment the commit comment
   * @return the newly created project sibling
   * @throws COMException in case of errors communicating with COM object
   */
  public VSSItem addChild( String sLocalPath, String sComment ) throws COMException
  {
    if( _item == null || isFile() ) {
      return null;
    }
    // Only projects can take children; for files or closed items this returns null.
    IVSSItem cItem = _item.Add( sLocalPath, sComment, 0 );
    return new VSSItem( cItem );
  }

  /**
   * Appends a new folder to the current project
   * 
   * @param sName the name of the folder
   * @param sComment a valid comment
   * @return the newly created project sibling
   * @throws COMException in case of errors communicating with COM object
   */
  public VSSItem addSubDirectory( String sName, String sComment ) throws COMException
  {
    if( _item == null || isFile() ) {
      return null;
    }
    IVSSItem cItem = _item.NewSubproject( sName, sComment );
    return new VSSItem( cItem );
  }

  /**
   * Deletes current items reference from server
   * 
   * @return true if object is successfully destroyed and false otherwise
   * @throws COMException in case of errors communicating with COM object
   */
  public boolean delete() throws COMException
  {
    // Only projects can be destroyed through this method; files return false.
    if( _item == null || isFile() ) {
      return false;
    }
    _item.Destroy();
    return true;
  }

  /**
   * Reflects the state read at construction or set afterwards; it is not refreshed from the
   * server.
   */
  public boolean isCheckedOut()
  {
    return _bCheckedOut;
  }

  public void setCheckedOut( boolean bFlag )
  {
    _bCheckedOut = bFlag;
  }

  /**
   * Try to perform a checkout of a file on the VSS server
   * 
   * @param sLocalPath the local path of the file
   * @param sComment checkout comment
   * @return true if command succeeds or false if this is not a file item
   * @throws COMException
   */
  public boolean checkOut( String sLocalPath, String sComment ) throws COMException
  {
    // Only file items can be checked out; projects and closed items return false with no COM call.
    if( _item == null || !isFile() ) {
      return false;
    }
    _item.Checkout( sComment, sLocalPath, 0 );
    return true;
  }

  /**
   * Checkin current object
   * 
   * @param sLocalPath a valid path
   * @param sComment checkin comment
   * @return true if checkin was performed; false otherwise
   * @throws COMException
   */
  public boolean checkIn( String sLocalPath, String sComment ) throws COMException
  {
    if( _item == null || !isFile() ) {
      return false;
    }
    _item.Checkin( sComment, sLocalPath, 0 );
    return true;
  }

  /**
   * Returns false for projects and closed items, which cannot be told apart from an unchanged
   * file.
   */
  public boolean isDifferent( String sLocalPath ) throws COMException
  {
    if( _item == null || !isFile() ) {
      return false;
    }
    return _item.getIsDifferent( sLocalPath );
  }

  public void unCheckOut( String sLocalPath ) throws COMException
  {
    if( _item == null || !isFile() ) {
      return;
    }
    // Projects and closed items are ignored with no error.
    _item.UndoCheckout( sLocalPath, 0 );
  }

  /**
   * Returns the wrapped COM item
   * 
   * @return the IVSSItem dispatch wrapper instance mated to this item, or null once closed
   */
  public IVSSItem getItem()
  {
    return _item;
  }

}
