/*
 * Finds which configured Serena repository, if any, holds a local path, and checks that the Serena
 * client can run. recognizeRepository delegates to lookupInPreferences, which walks the "serena"
 * repository descriptions in order. Descriptions whose connection check failed are skipped, and
 * the workset caches are asked whether the path belongs to a workset. A process-wide map keeps
 * each connection result until resetCache clears it together with the workset caches.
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

/**
 * SDRepositoryRecognizer - recognizes local path within Serena.
 */
public class SDRepositoryRecognizer extends AbstractRepositoryRecognizer
{
  
  /**
   * Shared by all recognizers. TRUE is stored after a successful check and FALSE after a failed
   * one, so a failing repository throws once and is then skipped silently.
   */
  private final static Map<RepositoryDescription,Boolean> CheckedConnections = new HashMap<RepositoryDescription,Boolean>();

  
  /**
   * Initialize source control recognizer.
   * 
   * @param preferences end-user preferences
   */
  SDRepositoryRecognizer( IScmPreferences preferences )
  {
    super( preferences );
  }

  
  /**
   * Clears every static cache the lookup depends on, so the next lookup repeats connection checks
   * and workset queries.
   */
  static void resetCache()
  {
    SDWorksetCache.resetCaches();
    SDWorksetDirsCache.resetCaches();
    CheckedConnections.clear();
  }
  
  /**
   * Returns null if Serena client is really installed in system.
   * 
   * @return If Serena client is installed then null is returned; otherwise error message is returned instead.
   */
  public synchronized String checkAvailability()
  {
    String sResultMessage;

    try {
      final IScmPreferences prefs = getPreferences();
      final File exePath = SDUtil.getClientExe(prefs);
      // A missing executable returns PLATFORM_NOT_SUPPORTED without running anything.
      if (!exePath.exists()){
        sResultMessage = Messages.PLATFORM_NOT_SUPPORTED;
        return sResultMessage;
      }
      
      VCMCommand cmd = new VCMCommand() {
        @Override
        protected String[] getCommand() throws SourceControlException
        {
          return new String[] {
            exePath.getAbsolutePath(), "-" //$NON-NLS-1$
          };
        }

        @Override
        protected IScmPreferences getPreferences()
        {
          return prefs;
        }

        @Override
        protected String getId()
        {
          return exePath.getName();
        }

        @Override
        protected String[] getEnvironment()
        {
          return AbstractSDCommand.prepareEnvironment(getPreferences());
        }
      };
      int exitCode = cmd.executeCommand();
      // Only exit code 0x0A counts as available and yields null. Any other code gives
      // CLIENT_NOT_FOUND followed by the message extracted from stderr.
      sResultMessage = 0x0A == exitCode ? null : Messages.CLIENT_NOT_FOUND + ' ' + SDUtil.extractMessage(cmd
        .getStdErr()); 
      return sResultMessage;
    } catch (SourceControlException sce) {
      return sce.getMessage();
    } catch (Throwable e) {
      sResultMessage = Messages.CLIENT_NOT_FOUND + ' ' + e.getMessage(); 
      return sResultMessage;
    }

  }

  //////////////////////////////////////////////////////////////////////
  // AbstractRepositoryRecognizer method
  //////////////////////////////////////////////////////////////////////

  /**
   * Returns name and connection descriptor of server in which file is located.
   * Method will return null if file is not found on any server.
   *
   * @param sPath local path to file
   * @return RepositoryDescription for specified file
   * @throws SourceControlException if access to local file failed
   */
  @Override
  protected RepositoryDescription recognizeRepository( String sPath )
    throws SourceControlException
  {
    RepositoryDescription description = null;

    try {
        description = lookupInPreferences( sPath );
    } catch( SourceControlException e ) {
      // Any SourceControlException from the lookup is wrapped as unrecoverable, including a first
      // failed connection check.
      throw new UnrecoverableSourceControlException( e.getMessage(), e );
    } finally {
      Logger.getLogger().debug( "recognizeSerenaRepository(" + //$NON-NLS-1$
                                        sPath +
                                        "): " + description ); //$NON-NLS-1$
    }
    return( description );
  }


  private RepositoryDescription lookupInPreferences( String sPath )
    throws SourceControlException {
    
    final RepositoryDescription[] aDescriptions =
      getPreferences().getRepositoryDescriptions( "serena" ); //$NON-NLS-1$
    final File file = new File( sPath );
    // The first description that passes every check wins, so the order from preferences decides
    // between overlapping repositories.
    for( final RepositoryDescription desc : aDescriptions ) {
      // Called outside the try, so a failing first check goes straight to recognizeRepository
      // instead of becoming the "unable to connect" message.
      if (checkConnection(desc, getPreferences())) {
        try {
          final SDWorksetCache cache = SDWorksetCache.getInstance( desc, getPreferences() );
          final SDWorkset workset = cache.getWorkset( sPath );
          if( workset != null ) {
            // An existing file inside a workset matches at once. A directory, or a path that is
            // not an existing file, must also be listed as a controlled workset directory.
            if( file.isFile() || 
                isControlledDir( desc, workset, file )) { 
              return( desc );
            }
          }
        } catch( SourceControlException e ) {
          Logger.getLogger().warn(e);
          String sServer =
            ((SDRepositoryProperties)desc.getRepositoryProperties()).getHost();
          String sMessage = NLS.getFormatted( Messages.UNABLE_TO_CONNECT_TO_SERENA, sServer );
          throw new ExplainedSourceControlException( sMessage, e );
        }
      }
    }
    return( null );
  }


  /**
   * Checks whether the given directory is a controlled directory of the workset.
   */
  private boolean isControlledDir( final RepositoryDescription desc,
                                   final SDWorkset workset,
                                   final File dir )
  {
    // Any listing error counts as not controlled, so the lookup moves on to the next description
    // instead of failing.
    try {
      final SDListWorksetDirs listDirs =
        new SDListWorksetDirs( desc, getPreferences(), workset, dir, false ); 
      final SDListWorksetDirs.WSDir wsDir = listDirs.getWSDir();
      if( wsDir != null ) {
        return( true );
      }
    } catch( SourceControlException e ) {
      // ignore
    }
    return( false );
  }
  
  
  private static boolean checkConnection(RepositoryDescription desc, IScmPreferences prefs) throws SourceControlException
  {
    // The check runs while the map's lock is held, so concurrent callers wait, and a stored result
    // is reused until resetCache.
    synchronized (CheckedConnections) {
      Boolean connected = CheckedConnections.get(desc);
      if (connected != null) {
        return connected;
      }
    
      try {
        SDCheckConnection checkConnection = new SDCheckConnection(desc, prefs);
        checkConnection.checkConnection();
        CheckedConnections.put(desc, Boolean.TRUE);
        return true;
      } catch (SourceControlException e) {
        // FALSE is stored before rethrowing, so later lookups skip this repository without
        // contacting it again.
        CheckedConnections.put(desc, Boolean.FALSE);
        throw e;
      }
    }
  }

} // class SDRepositoryRecognizer
