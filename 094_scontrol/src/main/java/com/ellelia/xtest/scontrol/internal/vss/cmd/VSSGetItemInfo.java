package com.ellelia.xtest.scontrol.internal.vss.cmd;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.scontrol.internal.vss.Messages;
import com.ellelia.xtest.scontrol.internal.vss.VSSException;
import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.vss.VSSStringUtil;
import com.ellelia.xtest.scontrol.internal.vss.VSSUtil;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItems;

import java.util.Iterator;

import org.jawin.COMException;

/**
 * 
 *         Retrieves one item information from the full project path. Item name is specified by the
 *         generic path set with {@link #setRepositoryPath(String)}
 * 
 */
public final class VSSGetItemInfo extends AbstractVSSCommand
{

  private VSSItem _item = null;

  public VSSGetItemInfo( final VSSRepositoryProperties props, final VSSRepositoryCredentials creds )
  {
    super( new VSSServerOption( props, creds ) );
  }

  /**
   * Looks up the item at the repository path and stores its wrapper
   */
  @Override
  public boolean runOLECommand() throws VSSException
  {
    String sTarget = getProjectPath();
    if( sTarget == null ) {
      return false;
    }

    IVSSItem item = null;
    try {
      VSSDatabase db = VSSDatabase.getInstance( getOption() );
      // The root "$/" and names not starting with '.' are looked up directly; dot-names go through
      // the parent's item list.
      if( "$/".equals( sTarget ) || !VSSStringUtil.getName( sTarget ).startsWith( "." ) ) {
        item = db.getItem( sTarget, false );
        // The item is not released here, because the wrapper keeps using it.
        _item = new VSSItem( item );
        // do not close item on go, otherwise states of wrapped instance gets lost
      } else {
        // items whose name starts with '.' are looked up by scanning the items of the parent
        // project and matching each item spec
        IVSSItem listItem = null;
        try {
          listItem = db.getItem( VSSStringUtil.getParent( sTarget ), false );
          IVSSItems items = listItem.getItems( false );
          Iterator files = items.getCollection().iterator();
          while( files.hasNext() ) {
            IVSSItem subItem = (IVSSItem)files.next();
            // The spec comparison ignores case.
            if( subItem.getSpec().equalsIgnoreCase( sTarget ) ) {
              _item = new VSSItem( subItem );
              // A matching sub item stays open inside the wrapper; the other sub items and the
              // collection are not released here.
              return true;
            }
          }
          // No match leaves _item null, so getItem will throw VSS_ITEM_NOT_FOUND.
          return false;
        } finally {
          VSSUtil.closeDispatchPtr( listItem );
        }
      }
    } catch( COMException e ) {
      setLastError( e );
      throw new VSSException( "Access to " + sTarget + " failed with COM error: " + getLastErrorMessage(), false );
    }
    return true;
  }

  /**
   * Gets the command result.
   * 
   * @return a non null native item parasoft wrapper object
   * @throws VSSException in case of commands failure exception
   */
  public VSSItem getItem() throws VSSException
  {
    // Thrown both when no run was made and when the run found nothing; the message includes the
    // last COM error if there is one.
    if( _item == null ) {
      throw new VSSException( NLS
        .getFormatted( Messages.VSS_ITEM_NOT_FOUND, new Object[] { getProjectPath(), getLastErrorMessage() != null ? getLastErrorMessage()
          : "" } ), false );
    }
    return _item;
  }

}
