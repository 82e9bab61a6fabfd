package com.ellelia.xtest.share.api.util;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.share.api.ISharingRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns the first enabled repository among the repositories provided by the services.
 * <p>
 * Disabled repositories skipped before the chosen one are listened to; when one of them
 * shuts down, the container is cleared and the repository is chosen again.
 *
 * @see StateAwareRepositoryContainer
 */
public class FirstEnabledRepositoryContainer extends StateAwareRepositoryContainer {

  /**
   * Context data key marking which disabled-repositories message has already gone to the console.
   */
  private static final String DISABLED_WARNING_MSG_SHOWN= FirstEnabledRepositoryContainer.class.getName()+".warn.repos.disabled";

  /** Repositories with greater priority (placed before the found one). They're stored to save proper order. */
  private final List<ISharingRepository> _greaterPriorityRepos;

  /**
   * Creates container
   * @param context repository context
   */
  public FirstEnabledRepositoryContainer( IParasoftServiceContext context ) {
    super( context );
    _greaterPriorityRepos= new ArrayList<ISharingRepository>();
  }

  /**
   * When one of disabled repositories with higher priority is shut down, the container
   * is cleared so the repository is chosen again on next request.
   * <p>
   * Otherwise base class implementation is used.
   * @see StateAwareRepositoryContainer#repositoryShutDown(ISharingRepository)
   */
  @Override
  public synchronized void repositoryShutDown( ISharingRepository repository ) {
    // Shutdown of a skipped repository may change which one comes first, so the choice is made
    // again. The chosen repository itself goes to the base class.
    if( _greaterPriorityRepos.contains( repository ) ){
      clearInstance();
      return;
    }
    super.repositoryShutDown( repository );
  }

  /**
   * Returns path separator of the chosen repository or local file separator if there is none.
   * @see ISharingRepository#getPathSeparator()
   */
  public String getSeparator() {
    ISharingRepository repository= getRepository();
    if( repository == null ) {
      // With no enabled repository, the local file separator is used as the fallback.
      return File.separator;
    }
    return repository.getPathSeparator();
  }

  /**
   * Finds the first enabled repository, remembering the disabled ones found before it.
   *
   * @return first enabled repository
   */
  protected synchronized ISharingRepository createRepository(){
    // Stale listeners and skipped entries from an earlier pass must go, or they would pile up
    // across re-detections.
    clearGreaterOnes();

    ISharingRepository result= null;

    List<ISharingRepository> services= ServiceUtil.getServices( ISharingRepository.class, _context );
    for( ISharingRepository repository : services ) {
      // The check is synchronous and done in service order, so an earlier enabled repository wins.
      // Disabled ones before it are kept in the same order.
      AsyncBoolResult enabled= repository.isEnabled( AsyncParams.SYNCH );
      if( enabled.booleanValue() ) {
        result=repository;
        break;
      }else{
        // Only disabled repositories found before the match are watched. Those after it are never
        // checked or subscribed.
        repository.addRepositoryStateListener( this );
        _greaterPriorityRepos.add( repository );
      }
    }

    // Nothing is reported when the first repository is enabled. When none is enabled, result stays
    // null and every one is listed.
    if( _greaterPriorityRepos.isEmpty() == false ) {
      reportDisabledRepositories( result );
    }
    return result;
  }

  /**
   * @param chosenRepository enabled chosen repository
   */
  private void reportDisabledRepositories( ISharingRepository chosenRepository ) {
    StringBuilder sb= new StringBuilder();

    // 1. chosen info
    if( chosenRepository != null ){
      sb.append( "Choosing repository: " ).append( chosenRepository.getClass().getSimpleName() ).append( " after skipping disabled types: " );
    }else{
      sb.append( "Skipping disabled repository types: " );
    }

    // Each name is followed by ", ", so the message ends with a trailing separator.
    for( ISharingRepository skipped : _greaterPriorityRepos ) {
      sb.append( skipped.getClass().getSimpleName() ).append( ", " );
    }

    // 3. log
    String sThisMsg= sb.toString();
    Logger.getLogger().info( sThisMsg );

    // 4. report disabled repositories only once
    String sShownMsg= (String)ServiceContextLocalData.getContextData( _context, DISABLED_WARNING_MSG_SHOWN );
    // The console gets a message once per context, unless its text changes. The log gets it on
    // every pass.
    if( sThisMsg.equals( sShownMsg ) ){
      return;
    }

    // 2. remember message displayed in console and log
    ServiceContextLocalData.addContextData( _context, DISABLED_WARNING_MSG_SHOWN, sThisMsg );

    // 5. console
    IConsole console= ConsoleServiceUtil.getConsoleSafe( _context );
    console.writeln( sThisMsg, MessageSeverity.LOW );
  }

  /**
   * <b>This method is internally synchronized - concurrency is safe</b>.
   * <p>
   * Clear old repository state. New detection of first enabled repository will be fired with next
   * getRepository() invocation.
   *
   * Children can clear or dispose used resources before reinitialization.
   * @see com.ellelia.xtest.share.api.util.StateAwareRepositoryContainer#clearInstance()
   */
  @Override
  protected synchronized void clearInstance() {
    // Skipped repositories are unsubscribed before the base state is reset, so no late shutdown
    // callback triggers a further clear.
    clearGreaterOnes();
    super.clearInstance();
  }

  /**
   * Clear greater priority repositories list and stop listening to them.
   * <p>
   * <b>This method is internally synchronized - concurrency is safe</b>.
   */
  synchronized private void clearGreaterOnes(){
    for( ISharingRepository repo : _greaterPriorityRepos ) {
      repo.removeRepositoryStateListener( this );
    }
    _greaterPriorityRepos.clear();
  }
}
