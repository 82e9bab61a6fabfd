/*
 * Looks up one item in the shared database by the command's project path and keeps it as a VSSItem
 * for getItem to return. runOLECommand must run first, because getItem throws until a lookup has
 * succeeded. Items whose last path segment starts with a dot are found by scanning the parent
 * project's children instead of by a direct lookup. COM failures are recorded as the last error
 * and then rethrown as VSSException.
 */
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
 * It's used to retrieve item info to check if its deleted
 */
public final class VSSGetItemInfo extends AbstractVSSCommand {

  private VSSItem _item = null;

  /**
   * Constructor
   * 
   * @param repositoryProperties
   * @param repositoryCredentials
   */
  public VSSGetItemInfo( VSSRepositoryProperties repositoryProperties,
                         VSSRepositoryCredentials repositoryCredentials ) {
    super( new VSSServerOption( repositoryProperties, repositoryCredentials ) );
  }

  @Override
  public boolean runOLECommand() throws VSSException {
    String sTarget = getProjectPath();
    // A missing path reports not found rather than throwing.
    if (sTarget == null) {
      return false;
    }

    IVSSItem item = null;
    try {

      VSSDatabase db = VSSDatabase.getInstance(getOption());
      // items whose name starts with '.' are looked up by scanning the
      // children of the parent project
      if (!"$/".equals(sTarget) && VSSStringUtil.getName(sTarget).startsWith(".")) { //$NON-NLS-1$ //$NON-NLS-2$
        IVSSItem parentItem = null;
        try {
          parentItem = db.getItem(VSSStringUtil.getParent(sTarget), false);
          IVSSItems items = parentItem.getItems(false);
          for (Iterator files = items.getCollection().iterator(); files.hasNext();) {
            IVSSItem subItem = (IVSSItem)files.next();
            if (subItem.getSpec().equalsIgnoreCase(sTarget)) {
              _item = new VSSItem(subItem);
              return true;
            }
          }
          // No child matched, so the result is false and _item stays unset.
          return false;
        } finally {
          // Runs on every exit from the scan, including the early return, and releases the
          // parent's COM reference; the matched child stays inside the new VSSItem.
          VSSUtil.closeDispatchPtr(parentItem);
        }
      } else {
        item = db.getItem(sTarget, false);
        _item = new VSSItem(item);
        return true;
      }
    } catch (COMException e) {
      setLastError( e );
      throw new VSSException( "Access to " + sTarget + " failed with COM error: " + getLastErrorMessage(), false ); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  public VSSItem getItem() throws VSSException {
    if (_item == null) {
      // The message falls back to an empty string when no COM error was recorded.
      throw new VSSException( NLS.getFormatted( Messages.VSS_ITEM_NOT_FOUND, getProjectPath(),
                                                getLastErrorMessage() != null
                                                                              ? getLastErrorMessage()
                                                                              : "" ), //$NON-NLS-1$
                              false );
    }
    return _item;
  }

}
