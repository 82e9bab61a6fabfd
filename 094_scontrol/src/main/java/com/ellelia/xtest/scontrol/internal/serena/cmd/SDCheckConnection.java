/*
 * Checks that the client can connect with the repository settings by running only the
 * CheckConnection operation, with no further arguments. checkConnection returns normally on a zero
 * exit status and otherwise throws the SourceControlException raised by
 * AbstractSDCommand.executeCommand.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.api9.ISerenaConstants;

public class SDCheckConnection extends AbstractSDCommand
{
  public SDCheckConnection( RepositoryDescription desc, IScmPreferences prefs )
  {
    super( desc, prefs );
  }


  public void checkConnection() throws SourceControlException
  {
    super.executeCommand();
  }


  @Override
  protected String[] getAction() throws SourceControlException
  {
    return new String[]{ISerenaConstants.OP_CHECK_CONNECTION};
  }


  @Override
  protected String getId()
  {
    return ISerenaConstants.OP_CHECK_CONNECTION;
  }
}
