package com.ellelia.xtest.scontrol.internal.vss.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.vss.VSSException;
import com.ellelia.xtest.scontrol.internal.vss.VSSUtil;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSVersion;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSVersions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jawin.COMException;

/**
 * 
 *         This command class extract a list of VSSVersion instances from repository history.
 * 
 */
public final class VSSFileHistoryCommand extends AbstractVSSCommand
{
  /**
   * Null until a run gets as far as building the list; a run that fails leaves the previous value.
   */
  private List _versions = null;

  public VSSFileHistoryCommand( VSSServerOption opt )
  {
    super( opt );
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.vss.cmd.AbstractVSSCommand#runOLECommand()
   */
  @Override
  public boolean runOLECommand() throws VSSException
  {
    String sTarget = getProjectPath();
    // Only absolute VSS paths such as "$/proj/a.c" are accepted; anything else fails without
    // touching COM.
    if( null == sTarget || !sTarget.startsWith( "$/" ) ) {
      return false;
    }

    IVSSItem item = null;
    IVSSVersions versions = null;

    try {
      VSSDatabase db = VSSDatabase.getInstance( getOption() );
      item = db.getItem( sTarget, false );
      String sRepositoryPath = item.getSpec();
      versions = item.getVersions( 0 );
      // load max number of versions and exclude all the labels
      _versions = new ArrayList( 100 );
      // Asks for one more than the current version number, so every version fits in a single
      // batch.
      Iterator it = versions.getNext( item.getVersionNumber() + 1 ).iterator();
      while( it.hasNext() ) {
        IVSSVersion ver = (IVSSVersion)it.next();
        // Labelled entries are not real revisions; they are released at once and left out of the
        // list.
        if( UString.isNonEmpty( ver.getLabel() ) ) {
          VSSUtil.closeDispatchPtr( ver );
        } else {
          VSSVersion vItem = new VSSVersion( sRepositoryPath );
          vItem.setDate( ver.getDate() );
          vItem.setComments( ver.getComment() );
          vItem.setUserName( ver.getUsername() );
          vItem.setVersion( ver.getVersionNumber() );
          _versions.add( vItem );
        }
      }
    } catch( COMException come ) {
      setLastError( come );
      Logger.getLogger().warn( getLastErrorMessage() );
      throw new VSSException( getLastErrorMessage(), false );
    } finally {
      // Versions are released before their item; each release is in finally, so it runs on success
      // and on failure.
      VSSUtil.closeDispatchPtr( versions );
      VSSUtil.closeDispatchPtr( item );
    }
    return true;
  }

  /**
   * Gets the generated version list for the repository path.
   * 
   * @return a non null list of VSSVersion or null if the command was not run
   */
  public List getVersionList()
  {
    return _versions;
  }

}
