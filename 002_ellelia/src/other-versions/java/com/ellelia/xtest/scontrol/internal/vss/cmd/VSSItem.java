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
 * Wraps COM item to abstract VSS item state/operations
 */
public final class VSSItem {

  /** Item unique id */
  private String _sName = null;

  /** Number of versions */
  private int _versionCount = -1;

  /** Last version number assigned to item */
  private int _lastVersion = -1;

  /** Last version date (long) assigned to item */
  private long _lastVersionDate = -1;

  /** List of versions */
  private List _versions = null;

  /** true if item is binary else false */
  private boolean _bBinary = false;

  /** true if item is destroyed else false */
  private boolean _bDeleted = false;

  /** true if item is file else false */
  private boolean _bFile = false;

  /** true if item is checked out else false */
  private boolean _bCheckedOut = false;

  /** Database options */
  private VSSServerOption _option = null;

  /** Reference to VSS COM item object */
  private IVSSItem _item = null;

  /**
   * Constructor.
   * 
   * @param item reference to IVSSItem COM object
   */
  public VSSItem( IVSSItem item ) {
    // A COM failure is only logged; fields read before it keep their values and the rest stay at
    // their defaults (-1, false, null).
    try {
      _item = item;
      _sName = item.getSpec();
      _lastVersion = item.getVersionNumber();
      _bDeleted = item.getDeleted();
      // Type 1 marks a file; checked-out and binary flags are read only for files and stay false
      // for projects.
      if (item.getType() == 1) {
        _bFile = true;
        // Only a checkout status of 2 counts as checked out.
        _bCheckedOut = (item.getIsCheckedOut() == 2);
        _bBinary = item.getBinary();
      } else {
        _bFile = false;
      }
    } catch (COMException e) {
      Logger.getLogger().error("Error init VSS item from COM object", e); //$NON-NLS-1$
    }
  }

  /**
   * Construct an VSS item entity from local path with target VSS database
   * 
   * @param sMixedPath mixed path (mix of '\' and '/' separator) local or repository path of item to
   *          retrieve
   * @param props targe repository properties
   * @param creds target repository credentials
   * @return VSS item object entity on success
   */
  public static VSSItem getVSSItem( String sMixedPath,
                                    VSSRepositoryProperties props,
                                    VSSRepositoryCredentials creds ) throws VSSException {
    VSSGetItemInfo cmd = new VSSGetItemInfo( props, creds );
    // Strings that are not valid repository paths are treated as local and converted first, so
    // both path kinds are accepted.
    if (!VSSStringUtil.isValidVSSPath( sMixedPath )) {
      cmd.setRepositoryPath( VSSStringUtil.localToRepositoryPath( sMixedPath, props, creds ) );
    } else {
      cmd.setRepositoryPath( sMixedPath );
    }

    final boolean bExecResult = cmd.runOLECommand();
    // A false result (no item or null path) becomes an exception, so this method never returns
    // null.
    if (!bExecResult) {
      throw new VSSException( NLS.getFormatted( Messages.VSS_ITEM_NOT_FOUND,
                                                sMixedPath,
                                                cmd.getLastErrorMessage() != null
                                                                                 ? cmd.getLastErrorMessage()
                                                                                 : "" ), //$NON-NLS-1$
                              true );
    }
    return cmd.getItem();
  }

  /**
   * Construct an VSS item entity from local or repository path with target VSS database
   * 
   * @param sMixedPath mixed path (mix of '\' and '/' separator) local or repository path of item to
   *          retrieve
   * @param rd target repository description
   * @return VSS item object entity
   */
  public static VSSItem getVSSItem( String sMixedPath, RepositoryDescription rd )
    throws VSSException {

    return getVSSItem( sMixedPath,
                       (VSSRepositoryProperties)rd.getRepositoryProperties(),
                       (VSSRepositoryCredentials)rd.getRepositoryCredentials() );
  }

  /**
   * Needs setOption() to have been called; the history command is built from _option.
   */
  private void loadVersions() throws VSSException {
    if (_sName == null) {
      return;
    }
    // check history
    VSSFileHistoryCommand command = new VSSFileHistoryCommand( _option );
    command.setRepositoryPath( _sName );
    if (!command.runOLECommand()) {
      // On failure or a null list the cached values stay -1, so the next getter call tries again.
      return;
    }
    _versions = command.getVersionList();
    if (_versions == null) {
      return;
    }

    // History comes newest first; the date is taken only when the first entry's number equals
    // _lastVersion. For example, with _lastVersion 7 and a newest entry 7, the date is set; with a
    // newest entry 6 it stays -1.
    VSSVersion latestVersion = (VSSVersion)_versions.get( 0 );
    if (latestVersion != null && latestVersion.getVersion() == _lastVersion) {
      _lastVersionDate = latestVersion.getDateInLong();
    }

    // After this the list runs oldest to newest, so index 0 is no longer the latest version.
    if (_versions.size() > 1) {
      // order from oldest to newest
      Collections.reverse( _versions );
    }
    // Set last: a count other than -1 marks the versions as loaded. An empty list makes get(0)
    // throw before this point.
    _versionCount = _versions.size();
  }

  /**
   * Returns the item unique id (full VSS path).
   * 
   * @return item unique id (full VSS path)
   */
  public String getName() {
    return _sName;
  }

  /**
   * Return the number of versions assigned to item.
   * 
   * @return the number of versions assigned to item or throw exception on error
   */
  public int getVersionCount() throws VSSException {
    // -1 means not yet loaded, so the first call runs the history command.
    if (_versionCount == -1) {
      loadVersions();
    }
    return _versionCount;
  }

  /**
   * Set database options.
   * 
   * @param serverOption database configuration
   */
  public void setOption( VSSServerOption serverOption ) {
    _option = serverOption;
  }

  /**
   * Indicates whether an item is binary. Note that items that are saved with SCC_STORE_COMPRESS
   * also have this setting as true.
   * 
   * @return true if item is binary else false
   */
  public boolean isBinary() {
    return _bBinary;
  }

  public void setBinary( boolean bBinary ) {
    _bBinary = bBinary;
  }

  /**
   * Indicates whether an item has been destroyed.
   * 
   * @return true if item has been destroyed
   */
  public boolean isDeleted() {
    return _bDeleted;
  }

  public void setDeleted( boolean bDeleted ) {
    _bDeleted = bDeleted;
  }

  /**
   * Indicates whether an item is a file or directory.
   * 
   * @return true if item is a file else false
   */
  public boolean isFile() {
    return _bFile;
  }

  public void setFile( boolean bFile ) {
    _bFile = bFile;
  }

  /** last version number assigned to item. */
  public int getLastVersion() {
    return _lastVersion;
  }

  public void setLastVersion( int lastVersion ) {
    _lastVersion = lastVersion;
  }

  /**
   * Returns the date of the version from which this instance was derived.The timestamp between
   * version objects.
   * 
   * @return the date of the versionor -1 if date was none retrieved on database.
   */
  public long getLastVersionDate() throws VSSException {
    // When the newest version did not match _lastVersion the date stays -1, so every call reloads
    // the history.
    if (_lastVersionDate == -1) {
      loadVersions();
    }
    return _lastVersionDate;
  }

  /**
   * Returns the versions of item.
   * 
   * @return versions of item
   */
  public List getVersions() throws VSSException {
    if (_versionCount == -1) {
      loadVersions();
    }
    return _versions;
  }

  public void setVersions( List versions ) {
    _versions = versions;
  }

  /**
   * Clear references to internal COM (JAWIN) structure
   */
  public void close() {
    // The list is cleared in place, so callers still holding the list from getVersions() see it
    // empty.
    if (_versions != null) {
      _versions.clear();
    }
    // Resetting these makes the next version query reload the history, even after the COM item is
    // released.
    _versionCount = -1;
    _lastVersionDate = -1;

    if (_item == null) {
      return;
    }
    // Once released the item is null, and all the COM operations below return false or null from
    // then on.
    VSSUtil.closeDispatchPtr( _item );
    _item = null;
  }

  // ------------------------------------------------------------------------
  // COM interaction
  // ------------------------------------------------------------------------

  /**
   * Adds an item to the database. Not supported by remote projects.<br>
   * NOTE: The path to the child in file system must be local and create in advance
   * 
   * @param sLocalPath must be a local path specification
   * @param sComment not more than 256 characters
   * @return a new VSSItem object that corresponds to the added item
   */
  public VSSItem addChild( String sLocalPath,
                           String sComment ) throws COMException {
    // Children can only be added to projects; for files, or after close(), null is returned.
    if (_item != null && !isFile()) {
      IVSSItem cItem = _item.Add( sLocalPath, sComment, 0 );
      return new VSSItem( cItem );
    } else {
      return null;
    }
  }

  /**
   * Creates a subproject in the database.
   * 
   * @param sName the name of the new project
   * @param sComment not more than 256 characters
   * @return Returns the VSSItem object that corresponds to the new project
   */
  public VSSItem addSubDirectory( String sName,
                                  String sComment ) throws COMException {
    if (_item != null && !isFile()) {
      IVSSItem cItem = _item.NewSubproject( sName, sComment );
      return new VSSItem( cItem );
    } else {
      return null;
    }
  }

  /**
   * Removes an item from the Visual SourceSafe database
   * 
   * @return true if success else false
   */
  public boolean delete() throws COMException {
    // Only projects are destroyed; for a file this returns false and does nothing.
    if (_item != null && !isFile()) {
      _item.Destroy();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Indicates whether an item is checked out or not.
   * 
   * @return true if checked out else false
   */
  public boolean isCheckedOut() {
    return _bCheckedOut;
  }

  public void setCheckedOut( boolean bFlag ) {
    _bCheckedOut = bFlag;
  }

  /**
   * Checks out an Visual SourceSafe database item
   * 
   * @param sLocalPath specifies the name of the VSSItem in the local system. Note that this
   *          argument must be a local path specification. If this value is left empty, the local
   *          working directory for the project in the VSSItem object is used.
   * @param sComment not more than 256 characters
   * @return true if success else false
   */
  public boolean checkOut( String sLocalPath,
                           String sComment ) throws COMException {
    // The checked-out flag is not updated here; isCheckedOut() keeps the value read at
    // construction.
    if (_item != null && isFile()) {
      _item.Checkout( sComment, sLocalPath, 0 );
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks in a file to the Visual SourceSafe database
   * 
   * @param sLocalPath specifies the name of the VSSItem in the local system. Note that this
   *          argument must be a local path specification
   * @param sComment not more than 256 characters
   * @return true if success else false
   */
  public boolean checkIn( String sLocalPath,
                          String sComment ) throws COMException {
    if (_item != null && isFile()) {
      _item.Checkin( sComment, sLocalPath, 0 );
      return true;
    } else {
      return false;
    }
  }

  /**
   * Determines if the VSSItem object is different from the specified file.
   * 
   * @param sLocalPath specifies the name of the VSSItem in the local system. Note that this
   *          argument must be a local path specification
   * @return true if both are different
   */
  public boolean isDifferent( String sLocalPath ) throws COMException {
    // Projects and closed items always report no difference.
    if (_item != null && isFile()) {
      return _item.getIsDifferent( sLocalPath );
    } else {
      return false;
    }
  }

  /**
   * Removes the checkout status of a VSSItem and overwrites the working copy with the copy in the
   * database. This method will NOT remove the working copy unless it is different from the latest
   * version of the checked out file.
   * 
   * @param sLocalPath local path of the working copy
   */
  public void unCheckOut( String sLocalPath ) throws COMException {
    if (_item != null && isFile()) {
      // Does nothing for projects or closed items, and keeps the cached checked-out flag
      // unchanged.
      _item.UndoCheckout( sLocalPath, 0 );
    }
  }

  public IVSSItem getItem() {
    return _item;
  }
}
