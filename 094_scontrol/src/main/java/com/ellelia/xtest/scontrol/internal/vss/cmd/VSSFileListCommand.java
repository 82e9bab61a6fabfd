package com.ellelia.xtest.scontrol.internal.vss.cmd;

import com.ellelia.xtest.scontrol.internal.vss.VSSUtil;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItems;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jawin.COMException;

/**
 * 
 *         Returns a list of files and/or directories that may reside within the project path stored
 *         in the base class. The options/filters applied depend on the values set at construction
 *         time or using the <code>setFileOptions</code> method.
 * 
 */
public class VSSFileListCommand extends AbstractVSSCommand
{
  private List                 _itemList            = null;

  /**
   * Keeps every item collection opened during the visit, so clearResults can release them later.
   */
  private List                 _itemCollectionsRef  = null;

  private boolean              _bIncludeDeleted;

  private final boolean        _bRecursive;

  private boolean              _bIncludeProject;

  private boolean              _bIncludeFile;

  private IListFilter          _filter              = null;

  /**
   * Definitions of filters and options to implement when gathering repository files
   * 
   */
  public interface IListOptions
  {
    /**
     * Special case to completely skip going through items
     */
    int SKIP_ALL        = 0x00;

    /**
     * The flags combine with bitwise OR, e.g. PROJECT | FILE = 0x06 lists both projects and files.
     */
    int INCLUDE_DELETED = 0x01; // 00000001
    int PROJECT         = 0x02; // 00000010
    int FILE            = 0x04; // 00000100

  }

  /**
   * Filter deciding which repository items are collected and whether the visit continues
   */
  public interface IListFilter
  {
    int CONTINUE          = 0x00;
    /**
     * ACCEPT and CONTINUE are both zero, so a filter result is a bit set: REJECT and BREAK are
     * tested apart, and ACCEPT_BREAK equals BREAK.
     */
    int ACCEPT            = CONTINUE;
    int REJECT            = 0x01;
    int BREAK             = 0x02;

    int ACCEPT_CONTINUE   = ACCEPT | CONTINUE;
    int ACCEPT_BREAK      = ACCEPT | BREAK;
    int REJECT_CONTINUE   = REJECT | CONTINUE;

    /**
     * Determine whether a project file must be excluded from operated list
     * 
     * @param projectItem a IVSSItem wrapper instance, from the COM subsystem, containing data that
     *          must be accepted or not
     * @return On of the ACCEPT|REJECT|CONTINUE|BREAK values
     */
    int accept( IVSSItem projectItem );
  }

  /**
   * Creates the command with the given list options
   * 
   * @param option a non null server wrapper with information to connect to the VSS database
   * @param fileOptions One of IListOptions values
   * @param bRecursive is true if must dig in nested projects
   */
  public VSSFileListCommand( VSSServerOption option, int fileOptions, boolean bRecursive )
  {
    super( option );
    this._bRecursive = bRecursive;
    _filter = null;

    // Each flag is read on its own; SKIP_ALL clears all three, so no item is ever included.
    setFileOptions( fileOptions );
  }

  /**
   * Set private filter member
   * 
   * @param filter a non null IListFilter, null resets previous filters set
   */
  public void setFilter( IListFilter filter )
  {
    this._filter = filter;
  }

  /**
   * Alters default (construction time) stored file options
   * 
   * @param fileOptions One of IListOptions values
   */
  protected void setFileOptions( int fileOptions )
  {
    _bIncludeDeleted = (fileOptions & IListOptions.INCLUDE_DELETED) != 0;
    _bIncludeProject = (fileOptions & IListOptions.PROJECT) != 0;
    _bIncludeFile = (fileOptions & IListOptions.FILE) != 0;
  }

  /**
   * Assumes that the base class contains items hierarchy if any
   */
  @Override
  public boolean runOLECommand()
  {
    // A repeat run first releases the COM references held from the previous run.
    if( _itemList != null ) {
      // ensure to clear results if executing more than once
      clearResults();
    }
    _itemList = new ArrayList();
    _itemCollectionsRef = new ArrayList();

    String sProjectPath = getProjectPath();
    if( sProjectPath == null ) {
      // Returns false after the lists are reset, so getFileList gives an empty list, not null.
      return false;
    }
    IVSSItem item = null;
    try {
      VSSDatabase db = VSSDatabase.getInstance( getOption() );
      // The root item passed to visitItem is never released here; it stays open only if it is
      // added to the result.
      item = db.getItem( sProjectPath, false );
      visitItem( item, _bRecursive );
    } catch( COMException come ) {
      setLastError( come );
      Logger.getLogger().warn( "COM exception:" + getLastErrorMessage() );
      return false;
    }
    return true;
  }

  /**
   * Implements project items filter. Items not accepted are closed.
   * 
   * @param projectItem a COM object instance used to filter which items to include
   * @param bInclude Just define if item in process must be included or not, but still must be
   *          accepted by a filter
   * @return accepted flag if item passes the filter
   * @throws COMException for subsystem errors
   */
  private int addItemToResult( IVSSItem projectItem, boolean bInclude ) throws COMException
  {
    int result = IListFilter.REJECT;
    // A deleted item is rejected unless deleted items were requested, even when a filter is set.
    if( bInclude && (!projectItem.getDeleted() || _bIncludeDeleted) ) {
      if( _filter != null ) {
        result = _filter.accept( projectItem );
      } else {
        result = IListFilter.ACCEPT;
      }
    }
    // Only the REJECT bit decides ownership: rejected items are closed here, and accepted ones
    // pass to the VSSItem wrapper and close with clearResults.
    if( (IListFilter.REJECT & result) != 0 ) {
      projectItem.close();
    } else {
      _itemList.add( new VSSItem( projectItem ) );
    }
    return result;
  }

  /**
   * Navigates through names and check whether each project is to be appended or is new file
   * 
   * @param item a not-null VSS database base init object, either a file or a container
   * @param bRecursive true if nested projects must be visited too
   * @return IListFilter.BREAK if the visit must stop, otherwise IListFilter.CONTINUE or the filter
   *         result for a file item
   */
  private int visitItem( IVSSItem item, boolean bRecursive ) throws COMException
  {
    // item type 1 is a file
    if( item.getType() == 1 ) {
      return addItemToResult( item, _bIncludeFile );
    }
    IVSSItems items = null;
    try {
      // retrieve project item collection
      items = item.getItems( _bIncludeDeleted );
      // iterate over each element of the project
      Collection files = items.getCollection();
      Iterator i = files.iterator();
      while( i.hasNext() ) {
        IVSSItem subItem = (IVSSItem)i.next();
        if( subItem.getType() == 1 ) {
          // BREAK returned by the filter for a file is ignored here; only project results can stop
          // the visit.
          addItemToResult( subItem, _bIncludeFile );
        } else {
          // Nested projects are visited before the project itself is offered to the filter, so
          // children come before their parent in the list.
          if( bRecursive ) {
            int result = visitItem( subItem, bRecursive );
            if( (result & IListFilter.BREAK) != 0 ) {
              return IListFilter.BREAK;
            }
          }
          int result = addItemToResult( subItem, _bIncludeProject );
          if( (result & IListFilter.BREAK) != 0 ) {
            return IListFilter.BREAK;
          }
        }
      }
      return IListFilter.CONTINUE;
    } finally {
      // Recorded in finally, so collections are still released by clearResults when the visit
      // throws or stops early; the value can be null if getItems threw.
      _itemCollectionsRef.add( items );
    }
  }

  /**
   * Would return a non null list of items, after successfully invoking <code>runOLECommand</code>
   * 
   * @return a List instance, null if the command was not run
   */
  public List getFileList()
  {
    return _itemList;
  }

  /**
   * Resolves COM references of items inside this command
   */
  public void clearResults()
  {
    // Calling this again, or before any run, does nothing.
    if( _itemList == null ) {
      return;
    }
    Iterator i = _itemList.iterator();
    while( i.hasNext() ) {
      VSSItem item = (VSSItem)i.next();
      VSSUtil.closeWrappedItem( item );
    }
    i = _itemCollectionsRef.iterator();
    while( i.hasNext() ) {
      VSSUtil.closeDispatchPtr( (IVSSItems)i.next() );
    }
    // destroy wrappers
    _itemList.clear();
    // After clearing, getFileList returns null until the next run.
    _itemList = null;
    _itemCollectionsRef.clear();
    _itemCollectionsRef = null;
  }

}
