/*
 * Stores goal settings for each analyzer as a goals.xml file in a share of the first enabled
 * sharing repository, and tells an optional listener when that repository becomes available or
 * goes away. write turns a GlobalGoalsInfo into XML and stores its UTF-8 bytes. load reads the
 * file back and falls back to an empty goal set with the global flag on. Both get the share
 * through the inner repository container, which returns null while no repository is available;
 * then write does nothing and load returns null. The use-global-goals flag is fixed to true and
 * cannot be changed.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.results.goals.Goal;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.util.FirstEnabledRepositoryContainer;
import com.ellelia.xtest.share.api.util.PrefixedShare;

import java.io.IOException;

/**
 * Shared goals storage.
 */
public class SharedGoalsStorage implements IGoalsStorage {

  /** Goals storage file. */
  private static final String GOALS_STORAGE_FILE_NAME = "goals.xml";
  private static final String DIRECTORY_NAME = "goals";
  private final RepositoryContainerImpl _repository;
  /**
   * Optional listener; each repository callback checks it for null before notifying it.
   */
  private IGoalsStorageListener _listener = null;

  /**
   * Constructor.
   * 
   * @param context Parasoft services context.
   */
  public SharedGoalsStorage( IParasoftServiceContext context ) {
    _repository = new RepositoryContainerImpl( context );
  }
  
  public void setGoalsStorageListener( IGoalsStorageListener listener ) {
    _listener = listener;
  }

  public void write( String sAnalyzerId, GlobalGoalsInfo goalsInfo ) {
    try {
      PrefixedShare share = _repository.getShare( sAnalyzerId );
      if( share == null ) {
        // Without a repository the write is skipped silently, so the caller gets no signal that
        // nothing was stored.
        return;
      }
      String sGoalsInfoXml = GoalsXmlUtil.toXml( goalsInfo );
      // A null XML result writes nothing and leaves any existing file as it was.
      if( sGoalsInfoXml != null ) {
        byte[] ab = sGoalsInfoXml.getBytes( "UTF-8" );
        share.putFile( GOALS_STORAGE_FILE_NAME, ab );
      }
    }
    catch( ShareAccessException e ) {
      Logger.getLogger().error( e );
    }
    catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    }
  }

  public GlobalGoalsInfo load( String sAnalyzerId ) {
    GlobalGoalsInfo result = null;

    try {
    PrefixedShare share = _repository.getShare( sAnalyzerId ); 
    if( share == null )
    {
      // Null here means no repository, unlike the empty default returned below when the file is
      // missing.
      return null;
    }

    byte[] abGoalsInfoXml = share.getFile( GOALS_STORAGE_FILE_NAME );
    if( (abGoalsInfoXml != null) && (abGoalsInfoXml.length > 0) ) {
      GoalsXmlReader reader = GoalsXmlUtil.readGoals(sAnalyzerId, abGoalsInfoXml );
      if( reader != null ) {
        result = reader.getReadGoals();
      }
    }
    if( result == null ) {
      // A missing, empty or unreadable file yields a default with the global flag set, no goals
      // and no strings.
      return new GlobalGoalsInfo( true, new Goal[ 0 ], new String[ 0 ] );
    }
    else {
      return result;
    }
  } catch( ShareAccessException e ) {
    Logger.getLogger().error( e );
  }
  // Reached only after a ShareAccessException, so callers must handle null as well as the default.
  return null;
  }

  public boolean loadUseGlobalGoals() {
    // Always true; the matching writer below only logs and stores nothing.
    return true;
  }

  public void writeUseGlobalGoals( boolean bUseGlobalGoals ) {
    Logger.getLogger().info( "Global goals always enabled in this impl of storage." );
  }

  /**
   * Passes each repository event to the base container first, then notifies the listener: true on
   * available, false on not available or shut down.
   */
  private final class RepositoryContainerImpl extends FirstEnabledRepositoryContainer
  {
    public RepositoryContainerImpl( IParasoftServiceContext context )
    {
      super( context );
    }
    
    @Override
    public void repositoryAvailable(ISharingRepository repository) {
      super.repositoryAvailable( repository );
      if ( _listener != null ) {
        _listener.goalsStructureChanged( true );
      }
    }

    @Override
    public void repositoryNotAvailable( ISharingRepository repository )
    {
      super.repositoryNotAvailable( repository );
      if ( _listener != null ) {
        _listener.goalsStructureChanged( false );
      }
    }

    @Override
    public synchronized void repositoryShutDown( ISharingRepository repository ) {
      super.repositoryShutDown( repository );
      if ( _listener != null ) {
        _listener.goalsStructureChanged( false );
      }
    }

    PrefixedShare getShare( String sAnalyzerId ) throws ShareAccessException 
    {
      ISharingRepository repository = getRepository();
      if ( repository == null ) {
        return null;
      }
      // The share is built from the current repository, the analyzer id and the goals directory
      // name, so the file location depends on the analyzer id.
      return PrefixedShare.newShareForPath( repository, sAnalyzerId, DIRECTORY_NAME );
    }
      
  }

}
