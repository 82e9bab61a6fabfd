package com.ellelia.xtest.results.progress;

/**
 * Handles progress information resources.
 */
public interface IProgressInfoHandler
{
  /**
   * Saves the progress information, to be picked up by the current owner.
   * 
   * @param aInfo The progress information resource.
   */
  public abstract void setProgressInfo( IProgressInfo aInfo );
  
  /**
   * Returns the current progress information resource for the specified owner. Only an owner
   * can claim progress information for itself.
   * 
   * @param sOwnerId The owner id.
   */
  public abstract IProgressInfo getProgressInfo( String sOwnerId );
  
  /**
   * Notify the client of a progress info related change.
   * 
   * @param sOwnerId The owner whose progress info has changed.
   */
  public abstract void progressInfoChanged( String sOwnerId );
}
