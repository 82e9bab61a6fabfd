/*
 * Answers two questions for this source-control type: whether the command-line client can be run,
 * and which configured repository a path belongs to. recognizeRepository passes the path to
 * lookupInPreferences. That method walks the repository descriptions stored under the service key
 * and tests each connection. It then asks a shared workset cache for the path's workset. A file
 * matches once a workset is found, but a directory must also be listed by a workset-directory
 * query. Connection results live in a static map shared by every recognizer, and resetCache clears
 * it together with both workset caches.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.UnrecoverableSourceControlException;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.serena.cmd.AbstractSDCommand;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDCheckConnection;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDListWorksetDirs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SDRepositoryRecognizer extends AbstractRepositoryRecognizer {

  /**
   * Connection result per description, guarded by its own lock in checkConnection. A cached FALSE
   * makes later lookups skip that description without retrying until resetCache runs.
   */
  private static final Map<RepositoryDescription,Boolean> CheckedConnections = new HashMap<RepositoryDescription,Boolean>();

  SDRepositoryRecognizer(IScmPreferences prefs) {
    super(prefs);
  }

  static void resetCache() {
    SDWorksetCache.resetCaches();
    SDWorksetDirsCache.resetCaches();
    CheckedConnections.clear();
  }

  /**
   * Returns null when the client is usable, otherwise a user-facing message explaining why not.
   */
  public synchronized String checkAvailability() {
    String sResultMessage = null;
    try {

      final IScmPreferences prefs = getPreferences();
      final File exePath = SDUtil.getClientExe(prefs);
      if(!exePath.exists()) {
        sResultMessage = Messages.PLATFORM_NOT_SUPPORTED;
        return sResultMessage;
      }

      final VCMCommand cmd = new VCMCommand() {

        @Override
        protected String[] getCommand() throws SourceControlException {
          return new String[]{exePath.getAbsolutePath(), "-"};
        }

        @Override
        protected IScmPreferences getPreferences() {
          return prefs;
        }

        @Override
        protected String getId() {
          return exePath.getName();
        }

        @Override
        protected String[] getEnvironment() {
          return AbstractSDCommand.prepareEnvironment(getPreferences());
        }
      };
      // Only an exit code of exactly 10 counts as available; any other code yields the not-found
      // message plus text extracted from stderr.
      sResultMessage = (10 == cmd.executeCommand()) ? null
          : Messages.CLIENT_NOT_FOUND + ' ' + SDUtil.extractMessage(cmd.getStdErr());
    }
    catch(SourceControlException sce) {
      // This message is returned as is, without the not-found prefix used for other failures.
      return sce.getMessage();
    }
    catch(Throwable e) {
      sResultMessage = Messages.CLIENT_NOT_FOUND + ' ' + e.getMessage();
    }
    return sResultMessage;
  }

  @Override
  protected RepositoryDescription recognizeRepository(String sPath) throws SourceControlException {
    RepositoryDescription description = null;
    try {
      description = lookupInPreferences(sPath);
    }
    catch(final SourceControlException e) {
      // A failed connection check or workset lookup surfaces here as unrecoverable; the finally
      // block still logs, with a null description.
      throw new UnrecoverableSourceControlException(e.getMessage(), e);
    }
    finally {
      Logger.getLogger().debug("recognizeSerenaRepository(" + sPath + "): " + description);
    }
    return description;

  }

  private RepositoryDescription lookupInPreferences(String sPath) throws SourceControlException {
    final RepositoryDescription[] aDescriptions = getPreferences().getRepositoryDescriptions(SDSourceControlService.KEY);
    final File file = new File(sPath);
    // Descriptions are tried in stored order and the first match wins, so overlapping worksets
    // resolve to the earlier entry.
    for(final RepositoryDescription desc : aDescriptions) {
      // The first failed check throws out of the loop; later lookups see the cached false and skip
      // this description.
      if(checkConnection(desc, getPreferences())) {
        try {
          final SDWorksetCache cache = SDWorksetCache.getInstance(desc, getPreferences());
          final SDWorkset workset = cache.getWorkset(sPath);
          if(workset == null) {
            // No workset covers this path under this repository, so the next description is tried.
            continue;
          }
          else if(file.isFile() || isControlledDir(desc, workset, file)) {
            return desc;
          }
        }
        catch(SourceControlException e) {
          Logger.getLogger().warn(e);
          // The properties are assumed to be this type's own class, so the host can be named in
          // the message.
          final String sServer = ((SDRepositoryProperties)desc.getRepositoryProperties()).getHost();
          final String sMessage = NLS.getFormatted(Messages.UNABLE_TO_CONNECT_TO_SERENA, new Object[]{sServer});
          throw new ExplainedSourceControlException(sMessage, e);
        }
      }
    }
    return null;
  }

  /**
   * Any listing error is swallowed and treated as not controlled, so the description simply does
   * not match.
   */
  private boolean isControlledDir(RepositoryDescription desc, SDWorkset workset, File dir) {

    try {
      final SDListWorksetDirs listDirs = new SDListWorksetDirs(desc, getPreferences(), workset, dir, false);
      final SDListWorksetDirs.WSDir wsDir = listDirs.getWSDir();
      if(wsDir != null) {
        return true;
      }
      else {
        return false;
      }
    }
    catch(SourceControlException e) {
      return false;
    }
  }

  /**
   * Holding the map lock across the check means concurrent callers wait rather than probe the same
   * server twice.
   */
  private static boolean checkConnection(RepositoryDescription desc, IScmPreferences prefs) throws SourceControlException {
    synchronized(CheckedConnections) {
      final Boolean connected = CheckedConnections.get(desc);
      if(connected != null) {
        return connected.booleanValue();
      }

      try {
        final SDCheckConnection checkConnection = new SDCheckConnection(desc, prefs);
        checkConnection.checkConnection();
        CheckedConnections.put(desc, Boolean.TRUE);
        return true;
      }
      catch(SourceControlException e) {
        // The failure is recorded before rethrowing, so only the first caller sees the exception.
        CheckedConnections.put(desc, Boolean.FALSE);
        throw e;
      }
    }
  }

}
